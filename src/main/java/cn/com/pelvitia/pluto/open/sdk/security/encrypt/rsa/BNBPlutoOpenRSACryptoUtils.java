/*
 * Encrypts strings with an RSA public key and PKCS#1 v1.5 padding through the Bouncy Castle
 * provider, which is registered when the class loads. The UTF-8 input is cut into chunks of at
 * most 245 bytes, each chunk is encrypted on its own, and the joined cipher blocks come back as
 * one Base64 string. The overload without a key takes a key from a system property when that is
 * set, and otherwise from an embedded Base64 X.509 key that is parsed once and cached.
 */
package cn.com.pelvitia.pluto.open.sdk.security.encrypt.rsa;

import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BNBPlutoOpenRSACryptoUtils {

    private static final String PADDING = "RSA/ECB/PKCS1Padding";

    private static final String PROVIDER = "BC";

    private static final String RSA_ALGORITHM = "RSA";

    private static final String UTF_8 = "UTF-8";

    /**
     * 245 is the 256-byte block of a 2048-bit key minus the 11 bytes that PKCS#1 v1.5 padding
     * takes; larger keys still get 245-byte chunks.
     */
    private static final int MAX_ENCRYPT_BLOCK_2048 = 245;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final String defaultPublicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiqkwM4uZMm/MexFYAQld+DmBjoJJNJMuMZV4AJFV7jT/nQsZKuZqwkeZN4zDZZJck45m6noDTDzOMEcVn0uuA5zcUBpsF96rfOAQ/xmm18+cFHYSrT5tUM0eIYZy1QkNe4PGQFLaJlxH3NGIKY2hD/OeFiGU9wCD0mAhdi3T6LrEONkZGeBd4XDYv465+hlGavozWF66lhPn7hy6ihE3HhaardHvVE3WxUONYaMedlZuZeUnIhpc5YdajGIF301IxkbPbtjo0oNAKm+cyvSr7sKU8zIoEwSnBShqRMkLyB6lX0NCT3bdaPYYnWTVnht0VzmrLSBE0QFphiNZqkSLAwIDAQAB";

    /**
     * Filled lazily by getDefaultPublicKey the first time no property is set.
     */
    private static PublicKey defaultPublicKey;

    /**
     * Expects Base64 of a DER X.509 key; bad Base64 or a non-RSA key throws here.
     */
    private static PublicKey getPublicKey(String publicKeyStr) throws Exception {

        byte[] keyBytes = Base64.decodeBase64(publicKeyStr.getBytes(UTF_8));

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 设置后替代固定的网关加密公钥(Base64 X.509)
     */
    public static final String PUBLIC_KEY_PROPERTY = "pluto.open.sdk.rsa.publicKey";

    private static PublicKey getDefaultPublicKey() throws Exception {
        // Read on every call, and parsed fresh each time without caching, so a value set at
        // runtime takes effect on the next call.
        String publicKeyStr = System.getProperty(PUBLIC_KEY_PROPERTY);
        if (publicKeyStr != null) {
            return getPublicKey(publicKeyStr);
        }
        if (defaultPublicKey != null) {
            return defaultPublicKey;
        }
        defaultPublicKey = getPublicKey(defaultPublicKeyStr);
        return defaultPublicKey;
    }

    public static String encrypt(PublicKey publicKey, String data) throws Exception {

        ByteArrayOutputStream out = null;

        byte[] encryptedData = null;

        try {
            Cipher cipher = Cipher.getInstance(PADDING, PROVIDER);

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] dataBytes = data.getBytes(UTF_8);

            int inputLen = dataBytes.length;

            int offSet = 0;

            byte[] cache;

            int i = 0;

            out = new ByteArrayOutputStream();

            // Example: 500 bytes give chunks 0–244, 245–489 and 490–499, so three doFinal calls
            // and three 256-byte blocks for a 2048-bit key. Empty data skips the loop and yields
            // an empty Base64 string.
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK_2048) {
                    cache = cipher.doFinal(dataBytes, offSet, MAX_ENCRYPT_BLOCK_2048);
                } else {
                    cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
                }

                out.write(cache, 0, cache.length);

                offSet = (++i) * MAX_ENCRYPT_BLOCK_2048;
            }

            encryptedData = out.toByteArray();
        } catch (Exception e) {
            throw new SDKException("BNB_API_02003", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return Base64.encodeBase64String(encryptedData);
    }

    public static String encrypt(String data) throws Exception {
        // A malformed property value throws a raw exception here, outside encrypt's SDKException
        // wrapping.
        PublicKey publicKey = getDefaultPublicKey();
        return encrypt(publicKey, data);
    }
}
