package sw.programme.endecloud.type;

/**
 * The enum type to store the information of enrollment method.
 */
public enum EnrollmentMethod {

    /**
     * Type value
     */
    UNKNOWN,
    /**
     * Ordinals follow declaration order with UNKNOWN at 0.
     */
    AGENT,
    INTENT
}
