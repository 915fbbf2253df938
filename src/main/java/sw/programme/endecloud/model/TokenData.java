/*
 * Holds the access token from the server's token answer; Gson fills the field from the
 * "accessToken" key through the annotation.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

/**
 * The data of the token answer: {"accessToken": ...}.
 */
public class TokenData {
    @SerializedName("accessToken")
    private final String accessToken;

    public TokenData(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
