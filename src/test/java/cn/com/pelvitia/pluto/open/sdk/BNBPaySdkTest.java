/*
 * Runs BNBPaySdk and BNBPlutoOpenSdk with no server. A static block makes two RSA pairs once, the
 * merchant's and the gateway's, and app() builds a fresh bean from them per use so a test may
 * change one field alone. Error cases are read from the returned entity, except a bad
 * notification, which throws.
 */
package cn.com.pelvitia.pluto.open.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The two calls that need no gateway, and the input checks every call makes before the network.
 */
public class BNBPaySdkTest {

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Stores the merchant's private key as Base64 of its PKCS#8 encoding, which RSA getEncoded
     * gives, and takes the gateway's public key already Base64 encoded.
     */
    static BNBOpenAppBean newApp(String appId, KeyPair merchant, String gatewayPublicKeyBase64) {
        BNBOpenAppBean app = new BNBOpenAppBean();
        app.setAppId(appId);
        app.setSignType("RSA2");
        app.setOpenType("O2");
        app.setPrivateKeyBase64(Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded()));
        app.setPublicKeyBase64(gatewayPublicKeyBase64);
        return app;
    }

    private static final KeyPair MERCHANT;
    private static final KeyPair GATEWAY;

    static {
        try {
            MERCHANT = newKeyPair();
            GATEWAY = newKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BNBOpenAppBean app() {
        return newApp("1000000001", MERCHANT, Base64.getEncoder().encodeToString(GATEWAY.getPublic().getEncoded()));
    }

    /**
     * The pattern needs name, then id, with one space between, and the value may use either quote
     * but contain neither, so quotes in a value must arrive as entities. &amp; is undone last:
     * &amp;lt; becomes &lt;, not <.
     */
    private static String hiddenField(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" id=\"" + name + "\" value=[\"']([^\"']*)[\"']").matcher(html);
        assertTrue(name, m.find());
        return m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test
    public void formPageCarriesSignedDataAndSubmitsItself() throws Exception {
        // Holds <, >, &, both quote kinds and a number, so the round trip through hiddenField
        // proves each is escaped in the page and restored to the exact signed text.
        String data = "{\"orderNo\":\"A<1>&'x'\",\"amount\":100}";
        String html = BNBPaySdk.createAutoFormSubmitHtml(app(), "https://127.0.0.1/pay?a=1&b=2", data);

        assertTrue(html.contains("action=\"https://127.0.0.1/pay?a=1&amp;b=2\""));
        assertEquals("1000000001", hiddenField(html, "appId"));
        assertEquals("{\"X-GW-SIGN-SDK-VERSION\":\"V2\"}", hiddenField(html, "header"));
        assertEquals(data, hiddenField(html, "body"));
        // Verified with the merchant's public key over the UTF-8 body as given, not over its
        // HTML-escaped form.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(MERCHANT.getPublic());
        verifier.update(data.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.getDecoder().decode(hiddenField(html, "signMsg"))));
        assertTrue(html.contains("document.all.pay_form.submit();"));
    }

    @Test
    public void notificationSignedByGatewayIsValidAndAlteredBodyIsRejected() throws Exception {
        String body = "{\"orderNo\":\"N1\",\"status\":\"PAID\"}";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(GATEWAY.getPrivate());
        signer.update(body.getBytes("UTF-8"));
        String signMsg = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(BNBPaySdk.validateNotic(app(), body, signMsg));
        try {
            // A changed body is expected to throw SDKException with 02006, not to return false.
            BNBPaySdk.validateNotic(app(), body.replace("PAID", "FAIL"), signMsg);
            fail("altered body accepted");
        } catch (SDKException e) {
            assertEquals("BNB_API_02006", e.getErrorCode());
        }
    }

    /**
     * These failures are expected as the returned entity's code, not as a thrown exception.
     */
    private static void assertPayError(String code, BNBOpenAppBean app, String url, String data) throws Exception {
        assertEquals(code, BNBPaySdk.sendPayMessage(app, url, data).getApiErrCode());
    }

    @Test
    public void inputChecksFailBeforeTheNetwork() throws Exception {
        // Port 1 on loopback: every case below is expected to fail a check before connecting.
        String url = "http://127.0.0.1:1/api";
        String data = "{\"a\":1}";
        assertPayError("BNB_API_01001", null, url, data);
        BNBOpenAppBean shortId = app();
        shortId.setAppId("123456789");
        assertPayError("BNB_API_01002", shortId, url, data);
        BNBOpenAppBean md5 = app();
        md5.setSignType("MD5");
        assertPayError("BNB_API_01004", md5, url, data);
        assertPayError("BNB_API_01007", app(), "ftp://127.0.0.1/api", data);
        // Valid JSON, but an array, not an object.
        assertPayError("BNB_API_01008", app(), url, "[1,2]");

        BNBOpenAppBean o1 = app();
        // O1 instead of O2 is refused by the encrypted call.
        o1.setOpenType("O1");
        assertEquals("BNB_API_01003", BNBPlutoOpenSdk.sendMessage(o1, url, data).getApiErrCode());
    }
}
