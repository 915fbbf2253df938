package sw.programme.endecloud.type;

/**
 * The enum type to store the information of the remote control actions.
 */
public enum RemoteControlAction {

    /**
     * Data type
     */
    UNKNOWN,
    /**
     * UNKNOWN is first, so its ordinal is 0.
     */
    START,
    STOP
}
