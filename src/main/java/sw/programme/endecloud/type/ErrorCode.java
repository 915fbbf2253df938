package sw.programme.endecloud.type;

/**
 * The enum type to store the information of the code for the error messages sent from the server.
 */
public enum ErrorCode {

    /**
     * Data type
     */
    SYSTEM_ERROR(1000),
    /**
     * The codes are grouped by thousands, and unlisted codes such as 1005 to 1014 fall back to
     * SYSTEM_ERROR.
     */
    INVALID_REQUEST_PARAMETER(1001),
    MAX_DEVICE_ALLOWED_LIMIT(1002),
    DEVICE_ALREADY_ENROLLED(1003),
    DEVICE_NOT_FOUND(1004),

    LICENSE_EXPIRED(1015),

    DEPLOY_BUSY(2001),
    DEPLOY_QUERY_NOT_FOUND(2002),
    DEPLOY_DOWNLOAD_FAIL(2003),

    CONNECT_ERROR(3001),
    INVALID_ENROLL_DATA(3002),
    INVALID_REQUEST_DATA(4001);



    /**
     * The code of the errors.
     */
    private final int code;


    /**
     * Constructor
     * @param code The code of the errors.
     */
    ErrorCode(int code) {
        this.code = code;
    }


    /**
     * Getter method for the error code.
     * @return The code value
     */
    public int getCode() {
        return code;
    }


    /**
     * Method to get the error code by the code value.
     * @param code The code of the error.
     * @return The matched error code.
     */
    public static ErrorCode valueOf(int code) {
        for(ErrorCode status : ErrorCode.values()) {
            if (status.code == code) {
                return status;
            }
        }

        // Unrecognised codes map to SYSTEM_ERROR, so the original numeric value is lost.
        return SYSTEM_ERROR;
    }
}
