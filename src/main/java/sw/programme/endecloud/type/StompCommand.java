package sw.programme.endecloud.type;

/**
 * The STOMP Commands
 */
public enum StompCommand {
    /**
     * StompFrame.parse uses valueOf on the first frame line, so the names must match the command
     * text exactly.
     */
    CONNECTED,
    RECEIPT,
    MESSAGE,
    ERROR
}
