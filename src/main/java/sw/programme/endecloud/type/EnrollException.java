package sw.programme.endecloud.type;

/**
 * The exception thrown when a device cannot be enrolled, carrying the code of an {@link ErrorCode}.
 */
public class EnrollException extends Exception {
    /**
     * The code of the error.
     */
    private final int errorCode;

    /**
     * Constructor
     * @param message The error message.
     * @param errorCode The code of the error.
     */
    public EnrollException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Getter method for the error code.
     * @return The code value
     */
    public int getErrorCode() {
        return errorCode;
    }
}
