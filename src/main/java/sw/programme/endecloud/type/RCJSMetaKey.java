package sw.programme.endecloud.type;

/**
 * The class to store the definition for the remote control meta key value.
 */
public final class RCJSMetaKey {

    /**
     * Private constructor
     */
    private RCJSMetaKey() {
    }

    /**
     * Meta key type
     */
    public static final int SHIFT_KEY_PRESSED = 1;
    /**
     * The flags are powers of two so they combine by bitwise OR; for example, Shift plus Ctrl is
     * 3.
     */
    public static final int CTRL_KEY_PRESSED = 2;
    public static final int ALT_KEY_PRESSED = 4;
    public static final int CAPS_LOCK_ON = 8;
}
