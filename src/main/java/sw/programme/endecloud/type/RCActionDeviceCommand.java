package sw.programme.endecloud.type;

/**
 * The class to store the definition for the device command type.
 */
public final class RCActionDeviceCommand {

    /**
     * Private constructor
     */
    private RCActionDeviceCommand() {
    }

    /**
     * Command type
     */
    public static final int ACTION_NAV_RECENTS = 1;
    /**
     * These are plain int constants rather than an enum, so each value must stay unique and match
     * what the peer sends.
     */
    public static final int ACTION_NAV_HOME = 2;
    public static final int ACTION_NAV_BACK = 3;
    public static final int ACTION_TAP_DOWN = 4;
    public static final int ACTION_TAP_MOVE = 5;
    public static final int ACTION_TAP_UP = 6;
    public static final int ACTION_KEY_EVENT = 7;
}
