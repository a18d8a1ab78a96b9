/*
 * Stand-in for the payment and open-API gateway, a server that can't be had here. It is not the
 * gateway: a plain HTTP/1.1 server on a loopback port that knows one merchant and does the
 * protocol work for real (SHA256withRSA signatures both ways, the O2 RSA + AES body, signed file
 * downloads, form posts), so that the SDK's calls run on this machine. Tests and the README's
 * example start it; it is no part of the SDK.
 */
package gateway;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStandIn {

    /**
     * PKCS12 keystore for TLS (CN and subjectAltName localhost and 127.0.0.1); callers trust it
     * through javax.net.ssl.trustStore.
     */
    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static final String SPLIT_CHAR = "\u001D";

    private final String appId;
    private final PublicKey merchantKey;
    private final File folder;
    private final KeyPair keyPair;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean lastSessionIssued;

    /**
     * Starts serving on a loopback port (0 for any free one), plain or TLS, for one merchant, with
     * the files of folder to download.
     */
    public GatewayStandIn(int port, boolean tls, String appId, String merchantPublicKeyBase64, File folder)
            throws Exception {
        this.appId = appId;
        this.merchantKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(merchantPublicKeyBase64)));
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (tls) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            this.server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            this.server = new ServerSocket(port, 50, loopback);
        }
        Thread acceptor = new Thread(this::accept, "gateway-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The stand-in's public key, Base64 X.509: the merchant's publicKeyBase64, and the key that
     * encrypts O2 secret keys.
     */
    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * Signs text with the stand-in's key, as the gateway signs a notification to a merchant.
     */
    public String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Whether the last request sent back, whole, a GW_SESSION cookie that this stand-in set.
     */
    public boolean lastSessionIssued() {
        return lastSessionIssued;
    }

    public void stop() throws Exception {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket)).start();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] content = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < content.length; ) {
                int n = in.read(content, read, content.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String[] methodPath = requestLine.split(" ");
            String path = methodPath[1];
            String session = session(headers.get("cookie"));
            lastSessionIssued = session != null && sessions.contains(session);
            Reply reply = route(methodPath[0], path, headers, new String(content, StandardCharsets.UTF_8));
            System.out.println("gateway stand-in: " + path + " app=" + headers.get("x-gw-app-id")
                    + " " + reply.outcome + " GW_SESSION=" + session);
            reply.write(s.getOutputStream());
        } catch (Exception e) {
            System.out.println("gateway stand-in: " + e);
        }
    }

    private Reply route(String method, String path, Map<String, String> headers, String text) throws Exception {
        if (!"POST".equals(method)) {
            return new Reply(404, new byte[0], method + " not served");
        }
        if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            return form(text);
        }
        JSONObject request = JSONObject.parseObject(text);
        String body = request.getString("body");
        if (!appId.equals(headers.get("x-gw-app-id"))) {
            JSONObject head = new JSONObject();
            head.put("H_STATUS", "gw.app.unkown");
            head.put("H_MSG", "unknown app");
            JSONObject reply = new JSONObject();
            reply.put("head", head);
            return Reply.json(200, reply.toJSONString(), "gw.app.unkown");
        }
        if (!verify(body, request.getString("signMsg"))) {
            return Reply.json(500, "{\"message\":\"pay.validate.sign.error\"}", "pay.validate.sign.error");
        }
        if (path.endsWith("/download")) {
            return download(JSONObject.parseObject(body).getString("fileName"));
        }
        String replyBody = body;
        int split = body.indexOf(SPLIT_CHAR);
        if (split > -1) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] secretKey = rsa.doFinal(Base64.getDecoder().decode(body.substring(0, split)));
            byte[] data = aes(Cipher.DECRYPT_MODE, secretKey, Base64.getDecoder().decode(body.substring(split + 1)));
            replyBody = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, secretKey, data));
        }
        JSONObject head = new JSONObject();
        head.put("H_STATUS", "000000");
        head.put("H_MSG", "success");
        head.put("X-B3-TraceId", UUID.randomUUID().toString().replace("-", ""));
        JSONObject reply = new JSONObject();
        reply.put("head", head);
        reply.put("body", replyBody);
        reply.put("signMsg", sign(replyBody));
        byte[] sessionBytes = new byte[10];
        random.nextBytes(sessionBytes);
        String session = Base64.getEncoder().encodeToString(sessionBytes);
        sessions.add(session);
        Reply ok = Reply.json(200, reply.toJSONString(), split > -1 ? "000000 O2" : "000000");
        ok.headers.put("Set-Cookie", "GW_SESSION=" + session + "; Path=/; HttpOnly");
        return ok;
    }

    private Reply download(String fileName) throws Exception {
        File file = new File(folder, fileName);
        if (!file.isFile()) {
            return new Reply(200, new byte[0], "no file " + fileName);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        Reply reply = new Reply(200, bytes, "file " + fileName);
        reply.headers.put("Content-Type", "application/octet-stream");
        reply.headers.put("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        reply.headers.put("X-GW-FILE-MD5", md5.toString());
        reply.headers.put("X-GW-FILE-MD5-SIGN", sign(md5.toString()));
        reply.headers.put("X-B3-TraceId", UUID.randomUUID().toString().replace("-", ""));
        return reply;
    }

    private Reply form(String text) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String body = fields.get("body");
        if (!appId.equals(fields.get("appId")) || !verify(body, fields.get("signMsg"))) {
            return Reply.json(500, "{\"message\":\"pay.validate.sign.error\"}", "form pay.validate.sign.error");
        }
        String page = "<html><head><meta charset=\"UTF-8\"/></head><body><h1>Order accepted</h1><pre>"
                + body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body></html>";
        Reply reply = new Reply(200, page.getBytes(StandardCharsets.UTF_8), "form accepted for " + fields.get("appId"));
        reply.headers.put("Content-Type", "text/html;charset=UTF-8");
        return reply;
    }

    private boolean verify(String text, String signMsg) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(merchantKey);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signMsg));
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] aes(int mode, byte[] secretKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secretKey, "AES"),
                new IvParameterSpec(("BNBBNB" + appId).getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    private static String session(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] nameValue = part.trim().split("=", 2);
            if ("GW_SESSION".equals(nameValue[0]) && nameValue.length > 1) {
                return nameValue[1];
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * One response; header names go out in exactly the case given.
     */
    private static class Reply {
        final int code;
        final byte[] body;
        final String outcome;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int code, byte[] body, String outcome) {
            this.code = code;
            this.body = body;
            this.outcome = outcome;
        }

        static Reply json(int code, String json, String outcome) {
            Reply reply = new Reply(code, json.getBytes(StandardCharsets.UTF_8), outcome);
            reply.headers.put("Content-Type", "application/json;charset=UTF-8");
            return reply;
        }

        void write(OutputStream out) throws Exception {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Internal Server Error") + "\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
    }
}
