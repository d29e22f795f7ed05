package www.vscomm.net.common;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS#5 padding) with the 16-byte md5 session key of the camera link. The data
 * starts at offset; null is returned when it cannot be encrypted or decrypted.
 */
public class AesUtils {
    private static byte[] aes(int mode, byte[] data, int offset, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] aesEncrypt(byte[] data, int offset, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, offset, key);
    }

    public static byte[] aesDecrypt(byte[] data, int offset, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, offset, key);
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
