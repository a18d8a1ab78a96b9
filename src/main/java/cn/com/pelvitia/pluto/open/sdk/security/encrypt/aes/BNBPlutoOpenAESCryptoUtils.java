/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding. The key is the UTF-8 bytes of a shared
 * secret, and the IV is a fixed prefix plus the app id. Both directions build the same key and IV,
 * so decrypt reverses encrypt only with the same appId and secretKey. Ciphertext travels as
 * Base64, and any failure becomes an SDKException with a code for each direction.
 */
package cn.com.pelvitia.pluto.open.sdk.security.encrypt.aes;

import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class BNBPlutoOpenAESCryptoUtils {

    private static final String KEY_ALGORITHM = "AES";

    private static final String UTF_8 = "UTF-8";

    private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final String IV_PREFIX = "BNBBNB";

    private static Key toKey(String key) throws Exception {
        // The raw UTF-8 bytes are the key, so they must total 16, 24 or 32 bytes or cipher init
        // fails.
        return new SecretKeySpec(key.getBytes(UTF_8), KEY_ALGORITHM);
    }

    private static String getAppIv(String appId) {
        // AES-CBC needs a 16-byte IV, so after the six-byte prefix appId must supply exactly ten
        // UTF-8 bytes.
        return IV_PREFIX + appId;
    }

    public static String encrypt(String appId, String secretKey, String data) throws Exception {
        try {

            Key k = toKey(secretKey);

            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

            String iv = getAppIv(appId);
            cipher.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv.getBytes(UTF_8)));

            byte[] encryptData = cipher.doFinal(data.getBytes(UTF_8));

            return Base64.encodeBase64String(encryptData);

        } catch (Exception e) {
            throw new SDKException("BNB_API_02001", e);
        }
    }

    public static String decrypt(String appId, String secretKey, String data) throws Exception {
        try {
            Key k = toKey(secretKey);

            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

            String iv = getAppIv(appId);
            cipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv.getBytes(UTF_8)));

            byte[] encryptData = Base64.decodeBase64(data.getBytes(UTF_8));

            byte[] decryptData = cipher.doFinal(encryptData);

            return new String(decryptData, UTF_8);
        } catch (Exception e) {
            throw new SDKException("BNB_API_02002", e);
        }
    }

}
