package sw.programme.endecloud.type;

/**
 * The enum class list to classify the enrollment results returned from the server.
 */
public enum DeviceEnrollmentResult {
    /**
     * Success
     */
    SUCCESS,

    /**
     * Fail
     */
    FAIL
}
