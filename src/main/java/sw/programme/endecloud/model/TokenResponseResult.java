/*
 * Gson model of a token reply. The JSON keys status and message map to same-named fields, while
 * the data key is read into tokenData, so the JSON key must stay data even though the field name
 * differs.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponseResult {
    @SerializedName("status")
    private final int status;

    @SerializedName("message")
    private final String message;

    @SerializedName("data")
    private final TokenData tokenData;

    public TokenResponseResult(int status, String message, TokenData tokenData) {
        this.status = status;
        this.message = message;
        this.tokenData = tokenData;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public TokenData getTokenData() {
        return tokenData;
    }
}
