package sw.programme.endecloud.type;

/**
 * The class to store the definition for the remote control status
 */
public final class RCActionStatus {

    /**
     * Private constructor
     */
    private RCActionStatus() {
    }

    /**
     * Status type
     */
    public static final int STATUS_OK = 1;
}
