/*
 * Gson-mapped response with "status", "message" and "data" keys. The "data" object is read into an
 * EnrollInfo, and all three values are kept exactly as received.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public class EnrollResponseResult {
    @SerializedName("status")
    private final int status;

    @SerializedName("message")
    private final String message;

    @SerializedName("data")
    private final EnrollInfo enrollInfo;

    public EnrollResponseResult(int status, String message, EnrollInfo enrollInfo) {
        this.status = status;
        this.message = message;
        this.enrollInfo = enrollInfo;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public EnrollInfo getEnrollInfo() {
        return enrollInfo;
    }
}
