package sw.programme.endecloud.type;

/**
 * The class to store the definition for the remote control action type.
 */
public final class RCActionType {

    /**
     * Private constructor
     */
    private RCActionType() {
    }

    /**
     * Action type
     */
    public static final int ACTION_PING = 1;
    /**
     * Types are compared as plain ints from 1 to 8, so a new type needs an unused number.
     */
    public static final int ACTION_PONG = 2;
    public static final int ACTION_DEVICE_COMMAND = 3;
    public static final int ACTION_IDENTIFICATION = 4;
    public static final int ACTION_STATUS = 5;
    public static final int ACTION_RC_READY_CHECKING = 6;
    public static final int ACTION_START_RC = 7;
    public static final int ACTION_START_RC_READY = 8;
}
