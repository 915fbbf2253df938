/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. Each call builds a fresh key spec, IV spec and Cipher, and the two
 * methods share no state. decrypt reverses encrypt only when it gets the same key and IV strings.
 */
package sw.programme.endecloud.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESUtil {

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";

    private AESUtil() {}

    public static String encrypt(String input, String secretKey, String ivparameter)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        // The key is the raw bytes of the string in the platform default charset. AES accepts only
        // 16, 24 or 32 bytes, and cipher.init throws InvalidKeyException for any other length.
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), KEY_ALGORITHM);
        // CBC needs a 16-byte IV, so the IV string must encode to exactly 16 bytes or init throws
        // InvalidAlgorithmParameterException.
        IvParameterSpec ivSpec = new IvParameterSpec(ivparameter.getBytes());

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // Padding always rounds up to the next full block. A 5-byte input gives 16 bytes of
        // ciphertext, which is 24 Base64 characters, and a 16-byte input gives 32 bytes.
        byte[] encrypted = cipher.doFinal(input.getBytes());
        return new String(Base64.encodeBase64(encrypted));
    }

    public static String decrypt(String cipherText, String secretKey, String ivparameter)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), KEY_ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(ivparameter.getBytes());

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // The Base64 layer is removed before decryption. A wrong key usually fails here with
        // BadPaddingException, while a wrong IV only garbles the first 16 bytes of the plaintext.
        byte[] decrypted = cipher.doFinal(Base64.decodeBase64(cipherText.getBytes()));
        return new String(decrypted);
    }
}
