/*
 * Static helpers that draw random digits, letters and numbers from one shared SecureRandom.
 */
package sw.programme.endecloud.util;

import java.security.SecureRandom;

public final class RandomUtil {

    private static final String NUMERIC = "0123456789";
    private static final String ALPHABET_NUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {}

    public static String getRandomNumericString(int length) {
        return getRandomString(NUMERIC, length);
    }

    public static String getRandomAlphabetNumericString(int length) {
        return getRandomString(ALPHABET_NUMERIC, length);
    }

    /**
     * Returns a number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        // Both ends are included: for min 1 and max 6, nextInt(6) yields 0 to 5, which shifts to 1
        // to 6.
        return min + RANDOM.nextInt(max - min + 1);
    }

    private static String getRandomString(String characters, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked independently and uniformly from the given set; a length of
            // 0 returns an empty string.
            sb.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return sb.toString();
    }
}
