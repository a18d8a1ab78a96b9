/*
 * Starts two GatewayStandIn servers in start(), one plain and one TLS, sharing the merchant key
 * and a temporary folder holding report.csv. It also points the JVM trust store at the keystore so
 * HTTPS calls accept the server certificate. stop() closes both servers and clears the gateway-key
 * property that the encrypted-call test sets. Each server makes its own RSA pair, so a bean built
 * for one fails signature checks against the other. rawReply adds one-shot sockets for malformed
 * replies, and mappedCode drives the status mapping in Utils directly.
 */
package cn.com.pelvitia.pluto.open.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.pelvitia.pluto.open.sdk.entity.ApiEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.entity.FileEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.PayEntity;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;
import cn.com.pelvitia.pluto.open.sdk.security.encrypt.rsa.BNBPlutoOpenRSACryptoUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;

import gateway.GatewayStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three calls that reach the gateway, against the stand-in in stubs/.
 */
public class GatewayCallsTest {

    @ClassRule
    public static final TemporaryFolder FILES = new TemporaryFolder();

    private static final String APP_ID = "1000000001";
    private static final String DATA = "{\"orderNo\":\"P20261212001\",\"amount\":\"12.50\"}";
    private static final byte[] REPORT = "id,amount\n1,12.50\n".getBytes();

    private static KeyPair merchant;
    private static GatewayStandIn http;
    private static GatewayStandIn https;

    @BeforeClass
    public static void start() throws Exception {
        merchant = BNBPaySdkTest.newKeyPair();
        File folder = FILES.newFolder();
        Files.write(new File(folder, "report.csv").toPath(), REPORT);
        String merchantPublicKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
        http = new GatewayStandIn(0, false, APP_ID, merchantPublicKey, folder);
        https = new GatewayStandIn(0, true, APP_ID, merchantPublicKey, folder);
        // These properties stay set for the rest of the JVM run, since stop() does not clear them.
        System.setProperty("javax.net.ssl.trustStore", GatewayStandIn.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", GatewayStandIn.KEYSTORE_PASSWORD);
    }

    @AfterClass
    public static void stop() throws Exception {
        http.stop();
        https.stop();
        // Otherwise the http server's key set in the encrypted-call test would remain for later
        // test classes in the same JVM.
        System.clearProperty(BNBPlutoOpenRSACryptoUtils.PUBLIC_KEY_PROPERTY);
    }

    private static BNBOpenAppBean app(GatewayStandIn gateway) {
        return BNBPaySdkTest.newApp(APP_ID, merchant, gateway.getPublicKeyBase64());
    }

    private static String url(GatewayStandIn gateway, String host, String path) {
        return (gateway == https ? "https://" : "http://") + host + ":" + gateway.getPort() + path;
    }

    /**
     * Answers one request with a fixed raw reply, for what the stand-in never sends: a 500 without
     * a body, or a body cut short.
     */
    private static String rawReply(String reply) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                int length = 0;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:", e.g. "Content-Length: 42" gives
                        // 42 after trim.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // ISO-8859-1 maps each byte to one char, so skipping the Content-Length count of
                // chars skips the request body counted in bytes before the reply is written.
                in.skip(length);
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/api";
    }

    private static final String EMPTY_500 = "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n";

    @Test
    public void sendPayMessageVerifiesTheReplyAndMapsGatewayErrors() throws Exception {
        String url = url(http, "127.0.0.1", "/api/pay/order");
        PayEntity ok = BNBPaySdk.sendPayMessage(app(http), url, DATA);
        assertEquals("000000", ok.getApiErrCode());
        // The server echoes a body that is not O2-encrypted, so equality shows the signed reply
        // came back intact.
        assertEquals(DATA, ok.getRspBody());
        assertNotNull(ok.getTraceId());
        assertEquals(200, ok.getHttpCode());
        // the GW_SESSION cookie of the reply, = padding and all, goes back on the next call
        BNBPaySdk.sendPayMessage(app(http), url, DATA);
        // The server issues 10 random bytes in Base64, 16 characters ending in ==. The flag
        // reflects only the latest request to http, so it is read right after the second call,
        // since the first carried no cookie.
        assertTrue(http.lastSessionIssued());

        BNBOpenAppBean unknownApp = app(http);
        // Ten digits pass the format check, but the server knows only APP_ID and answers 200 with
        // H_STATUS gw.app.unkown.
        unknownApp.setAppId("1000000002");
        assertEquals("BNB_API_03001", BNBPaySdk.sendPayMessage(unknownApp, url, DATA).getApiErrCode());

        // Signed with a key the server was not given, so it replies 500 with
        // pay.validate.sign.error, expected as 03002 with the HTTP code kept.
        BNBOpenAppBean unknownMerchantKey = BNBPaySdkTest.newApp(APP_ID, BNBPaySdkTest.newKeyPair(), http.getPublicKeyBase64());
        PayEntity badSign = BNBPaySdk.sendPayMessage(unknownMerchantKey, url, DATA);
        assertEquals("BNB_API_03002", badSign.getApiErrCode());
        assertEquals(500, badSign.getHttpCode());

        // Signed correctly, but the bean holds the https server's public key, so the http reply's
        // signature fails on the SDK side with the same 02006 as a forged notification.
        BNBOpenAppBean otherGatewayKey = app(https);
        assertEquals("BNB_API_02006", BNBPaySdk.sendPayMessage(otherGatewayKey, url, DATA).getApiErrCode());

        PayEntity empty500 = BNBPaySdk.sendPayMessage(app(http), rawReply(EMPTY_500), DATA);
        assertEquals("BNB_API_03999", empty500.getApiErrCode());
        assertEquals(500, empty500.getHttpCode());
    }

    @Test
    public void sendPayMessageOverHttps() throws Exception {
        PayEntity ok = BNBPaySdk.sendPayMessage(app(https), url(https, "localhost", "/api/pay/order"), DATA);
        assertEquals("000000", ok.getApiErrCode());
        assertEquals(DATA, ok.getRspBody());
    }

    @Test
    public void downloadFileVerifiesTheSignedMd5() throws Exception {
        String url = url(http, "127.0.0.1", "/api/file/download");
        FileEntity file = BNBPaySdk.downloadFile(app(http), url, "{\"fileName\":\"report.csv\"}");
        assertEquals("000000", file.getApiErrCode());
        assertArrayEquals(REPORT, file.getBytes());
        assertEquals("report.csv", file.getFileName());
        // Recomputed here as two lowercase hex digits per byte, 32 in all, so getMd5 is checked
        // against the content itself.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(REPORT)) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), file.getMd5());

        // For a missing file the server answers 200 with an empty body and no MD5 headers.
        assertEquals("BNB_API_03006",
                BNBPaySdk.downloadFile(app(http), url, "{\"fileName\":\"missing.csv\"}").getApiErrCode());

        // a JSON error in place of a file is kept as the error body
        BNBOpenAppBean unknownApp = app(http);
        unknownApp.setAppId("1000000002");
        FileEntity error = BNBPaySdk.downloadFile(unknownApp, url, "{\"fileName\":\"report.csv\"}");
        // The same unknown-app reply that sendPayMessage reports as 03001 comes back from the
        // download call as 03007.
        assertEquals("BNB_API_03007", error.getApiErrCode());
        assertTrue(error.getRspErrorBody().contains("gw.app.unkown"));

        // DATA is not a fileName request, but rawReply ignores the body, so only the empty 500
        // matters.
        assertEquals("BNB_API_03999", BNBPaySdk.downloadFile(app(http), rawReply(EMPTY_500), DATA).getApiErrCode());
        // a body cut short is a failed download, not a missing file
        String cutShort = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nid,amount\n";
        // The chunk header 64 announces 0x64 = 100 bytes, but only the 10 of "id,amount\n" follow
        // before the socket closes. The failure is expected to leave downloadFile as an
        // IOException.
        try {
            BNBPaySdk.downloadFile(app(http), rawReply(cutShort), DATA);
            fail("a download cut short passed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sendMessageEncryptsTheBodyAndDecryptsTheVerifiedReply() throws Exception {
        // The server decrypts the O2 secret key with its own private key, so this must be the http
        // server's public key.
        System.setProperty(BNBPlutoOpenRSACryptoUtils.PUBLIC_KEY_PROPERTY, http.getPublicKeyBase64());
        ApiEntity reply = BNBPlutoOpenSdk.sendMessage(app(http), url(http, "127.0.0.1", "/api/open/query"), DATA);
        assertEquals("000000", reply.getApiErrCode());
        // The server re-encrypts the decrypted data under the same secret key, so equality with
        // DATA shows the SDK decrypted the reply.
        assertEquals(DATA, reply.getRspBody());
        assertFalse(reply.getRspEncryptBody().contains("orderNo"));
        assertFalse(reply.getReqEncryptBody().contains("orderNo"));
    }

    /**
     * A status the SDK maps is expected to throw, and its code is returned; any other status is
     * copied onto the entity and comes back as "code/message".
     */
    private static String mappedCode(String status) throws Exception {
        JSONObject head = new JSONObject();
        head.put("H_STATUS", status);
        head.put("H_MSG", "message of " + status);
        PayEntity entity = new PayEntity();
        try {
            Utils.checkGwRspHead(head, entity);
        } catch (SDKException e) {
            return e.getErrorCode();
        }
        return entity.getApiErrCode() + "/" + entity.getApiErrMsg();
    }

    @Test
    public void gatewayStatusesMapToSdkCodes() throws Exception {
        assertEquals("BNB_API_03001", mappedCode("pay.invalid.merid"));
        assertEquals("BNB_API_03002", mappedCode("pay.validate.sign.error"));
        assertEquals("BNB_API_03003", mappedCode("pay.sign.fail"));
        assertEquals("BNB_API_03004", mappedCode("gw.route.not.match"));
        assertEquals("000000/null", mappedCode("000000"));
        assertEquals("biz.order.exists/message of biz.order.exists", mappedCode("biz.order.exists"));
        try {
            // A code with no mapping is expected to be rethrown, not stored on the entity.
            Utils.checkSdkException(new SDKException("BNB_API_09999"), new PayEntity());
            fail("unknown code kept");
        } catch (SDKException e) {
            assertEquals("BNB_API_09999", e.getErrorCode());
        }
    }
}
