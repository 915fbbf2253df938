/*
 * The rules of the native library edcag-dtm (src/main/cpp/edcag-dtm.c) as its peers, the
 * management server and the Agility Intelligence app, compute them: they share its secret, AES
 * key and IV.
 */
package sw.programme.endecloud.host;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sw.programme.endecloud.util.AESUtil;

public final class AgentRules {
    private static final String SECRET = "edcag-dtm:5f1c9a7e2b8d4036a1e7c3b9d2f64a80";
    private static final String AES_KEY = "q7Lr2Xv9Tb4Nc8Wd";
    private static final String AES_IV = "M3k8Zp1Qs6Hy0Ja5";

    private AgentRules() {
    }

    /** HMAC-SHA256 of the rule name and the values joined by '|', in hex. */
    public static String checksum(String rule, Object... values) {
        StringBuilder message = new StringBuilder(rule);
        for (Object value : values) message.append('|').append(value == null ? "" : value);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the library's decryptData reads back. */
    public static String encrypt(String data) {
        try {
            return AESUtil.encrypt("edc1:" + data, AES_KEY, AES_IV);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
