/*
 * Immutable pair of EnrollInfo and an integer error code. Both are stored as given, so either may
 * come without the other.
 */
package sw.programme.endecloud.model;

public class EnrollResult {
    private final EnrollInfo enrollInfo;
    private final int errorCode;

    public EnrollResult(EnrollInfo enrollInfo, int errorCode) {
        this.enrollInfo = enrollInfo;
        this.errorCode = errorCode;
    }

    public EnrollInfo getEnrollInfo() {
        return enrollInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
