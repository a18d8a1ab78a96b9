/*
 * Signs and verifies string bodies with SHA256withRSA, taking Base64 PKCS#8 private keys and
 * Base64 X.509 public keys. The two public methods encode the body with the caller's charset,
 * fetch a parsed key, and hand off to the private sign or validate helper; signatures move as
 * Base64. Parsed keys are cached in a static concurrent map under appId plus "_RSA2", and a cached
 * key is reused only while the caller passes the identical Base64 text. Existing SDKExceptions
 * pass through unchanged, and other exceptions become an SDKException with a code for each
 * operation.
 */
package cn.com.pelvitia.pluto.open.sdk.security.sign.rsa;

import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenApiKeyStore;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

public class BNBPlutoOpenSign4RSAUtil {

    private static final String RSA_ALGORITHM = "RSA";
    private static final String SHA256_WITH_RSA = "SHA256withRSA";
    /**
     * One store per appId holds both that app's private and public key, each next to the Base64
     * text it was parsed from.
     */
    private static final Map<String, BNBOpenApiKeyStore> BNBKeyStoreMap = new ConcurrentHashMap<String, BNBOpenApiKeyStore>();

    public static String signByRSA2(String appId, String privateKeyBase64, String body, String charset)
            throws Exception {
        try {
            // The verifier must encode with the same charset, or the bytes and the signature no
            // longer match; an unknown charset name throws and gets the sign error code.
            byte[] data = body.getBytes(charset);
            PrivateKey privateKey = getRSA2PrivateKeyByCache(appId, privateKeyBase64);
            byte[] binaryData = sign(SHA256_WITH_RSA, privateKey, data);
            return Base64.encodeBase64String(binaryData);
        } catch (SDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SDKException("BNB_API_02005", e);
        }
    }

    public static boolean validateByRSA2(String appId, String publicKeyBase64, String signMsg, String body,
            String charset) throws Exception {
        try {
            // A signature that does not match makes validate return false rather than throw; a
            // malformed signature can throw and becomes an SDKException.
            byte[] signData = Base64.decodeBase64(signMsg);
            byte[] srcData = body.getBytes(charset);
            PublicKey publicKey = getRSA2PublicKeyByCache(appId, publicKeyBase64);
            return validate(SHA256_WITH_RSA, publicKey, signData, srcData);
        } catch (SDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SDKException("BNB_API_02006", e);
        }
    }

    private static boolean validate(String signType, PublicKey publicKey, byte[] signData, byte[] srcData)
            throws Exception {
        try {
            // A new Signature is made for each call because it holds per-operation state, unlike
            // the cached keys.
            Signature signature = Signature.getInstance(signType);
            signature.initVerify(publicKey);
            signature.update(srcData);
            return signature.verify(signData);
        } catch (Exception e) {
            throw new SDKException("BNB_API_02006", e);
        }
    }

    private static byte[] sign(String signType, PrivateKey privateKey, byte[] data) throws Exception {
        try {
            Signature signature = Signature.getInstance(signType);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new SDKException("BNB_API_02005", e);
        }
    }

    private static BNBOpenApiKeyStore getBNBKeyStoreByCache(String appId) throws Exception {
        BNBOpenApiKeyStore bnbKeyStore = null;
        // A new appId gets an empty store, which the key getters then fill; no entry is ever
        // removed here.
        if (BNBKeyStoreMap.containsKey(appId)) {
            bnbKeyStore = BNBKeyStoreMap.get(appId);
        } else {
            bnbKeyStore = new BNBOpenApiKeyStore();
            BNBKeyStoreMap.put(appId, bnbKeyStore);
        }

        return bnbKeyStore;
    }

    private static PrivateKey getRSA2PrivateKeyByCache(String appId, String privateKeyBase64) throws Exception {
        PrivateKey privateKeyVo = null;
        // A null, empty or whitespace-only key fails with BNB_API_01005 before the cache is
        // touched.
        if (null != privateKeyBase64 && !"".equals(privateKeyBase64.trim())) {
            String signType = "RSA2";
            BNBOpenApiKeyStore bnbKeyStore = getBNBKeyStoreByCache(appId + "_" + signType);
            // A cache hit needs both a parsed key and an exact match of the Base64 text, so
            // passing a new key for the same appId forces a reparse. That reparse overwrites the
            // stored pair.
            if ((bnbKeyStore.getPrivateKeyVo() != null) && (privateKeyBase64.equals(bnbKeyStore.getPrivateKeyBase64()))) {
                privateKeyVo = bnbKeyStore.getPrivateKeyVo();
            } else {
                byte[] keyBytes = Base64.decodeBase64(privateKeyBase64);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
                privateKeyVo = KeyFactory.getInstance(RSA_ALGORITHM).generatePrivate(keySpec);
                if (privateKeyVo == null) {
                    throw new SDKException("BNB_API_01005");
                }
                bnbKeyStore.setPrivateKeyVo(privateKeyVo);
                bnbKeyStore.setPrivateKeyBase64(privateKeyBase64);
            }
        } else {
            throw new SDKException("BNB_API_01005");
        }

        return privateKeyVo;
    }

    private static PublicKey getRSA2PublicKeyByCache(String appId, String publicKeyBase64) throws Exception {
        PublicKey publicKeyVo = null;
        // Mirrors the private-key getter, using X.509 parsing and BNB_API_01006 for a blank key.
        if (null != publicKeyBase64 && !"".equals(publicKeyBase64.trim())) {
            String signType = "RSA2";
            BNBOpenApiKeyStore bnbKeyStore = getBNBKeyStoreByCache(appId + "_" + signType);
            if (bnbKeyStore.getPublicKeyVo() != null && publicKeyBase64.equals(bnbKeyStore.getPublicKeyBase64())) {
                publicKeyVo = bnbKeyStore.getPublicKeyVo();
            } else {
                byte[] keyBytes = Base64.decodeBase64(publicKeyBase64);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                KeyFactory fact = KeyFactory.getInstance(RSA_ALGORITHM);
                publicKeyVo = fact.generatePublic(keySpec);
                if (publicKeyVo == null) {
                    throw new SDKException("BNB_API_01006");
                }
                bnbKeyStore.setPublicKeyVo(publicKeyVo);
                bnbKeyStore.setPublicKeyBase64(publicKeyBase64);
            }
        } else {
            throw new SDKException("BNB_API_01006");
        }

        return publicKeyVo;
    }

}
