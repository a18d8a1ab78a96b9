/*
 * Example: a merchant's program making the SDK's five calls once each, against the stand-in
 * gateway in stubs/ (the real gateway can't be had here). Run it with the command in README.md.
 */
package merchant;

import cn.com.pelvitia.pluto.open.sdk.BNBPaySdk;
import cn.com.pelvitia.pluto.open.sdk.BNBPlutoOpenSdk;
import cn.com.pelvitia.pluto.open.sdk.entity.ApiEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.entity.FileEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.PayEntity;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import gateway.GatewayStandIn;

public class MerchantExample {

    public static void main(String[] args) throws Exception {
        // Autoflush and an explicit UTF-8 encoding, so the printed lines appear at once and in the
        // same bytes whatever the platform's default charset is.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");

        // The merchant's key pair: the private half signs requests, the public half is the gateway's.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();

        // The stand-in gateway on a free loopback port, with one file to download.
        File folder = Files.createTempDirectory("pluto-example").toFile();
        Files.write(new File(folder, "statement.csv").toPath(),
                "date,orderNo,amount\n2026-12-12,P20261212001,12.50\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 takes any free port, and false serves plain HTTP. This appId must equal the one
        // set on the app below, or every call gets the unknown-app reply. The gateway checks the
        // merchant's signatures with this public key.
        GatewayStandIn gateway = new GatewayStandIn(0, false, "1000000001",
                Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded()), folder);
        // The gateway decrypts O2 secret keys with the private half of this key, so the property
        // must be set before step 5.
        System.setProperty("pluto.open.sdk.rsa.publicKey", gateway.getPublicKeyBase64());
        String gatewayUrl = "http://127.0.0.1:" + gateway.getPort();

        BNBOpenAppBean app = new BNBOpenAppBean();
        app.setAppId("1000000001");
        // Only RSA2 is accepted. MD5, for example, fails with BNB_API_01004 before any request is
        // sent.
        app.setSignType("RSA2");
        // sendMessage needs O2. O1 fails with BNB_API_01003.
        app.setOpenType("O2");
        app.setPrivateKeyBase64(Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded()));
        // This key checks the gateway's replies and notifications. A different gateway's key gives
        // BNB_API_02006.
        app.setPublicKeyBase64(gateway.getPublicKeyBase64());

        String order = "{\"orderNo\":\"P20261212001\",\"amount\":\"12.50\"}";

        // 1. A page that posts the signed order to the gateway when a browser opens it.
        File page = new File(folder, "pay.html");
        Files.write(page.toPath(), BNBPaySdk.createAutoFormSubmitHtml(app, gatewayUrl + "/api/pay/page", order)
                .getBytes(StandardCharsets.UTF_8));
        out.println("1. createAutoFormSubmitHtml: " + page);

        // 2. A notification that the gateway signed.
        String notice = "{\"orderNo\":\"P20261212001\",\"status\":\"PAID\"}";
        // Prints true. An altered notice throws SDKException BNB_API_02006 rather than returning
        // false.
        out.println("2. validateNotic: " + BNBPaySdk.validateNotic(app, notice, gateway.sign(notice)));

        // 3. A signed call, then one with data that is not a JSON object.
        PayEntity pay = BNBPaySdk.sendPayMessage(app, gatewayUrl + "/api/pay/order", order);
        out.println("3. sendPayMessage: " + pay.getApiErrCode() + " traceId=" + pay.getTraceId()
                + " rspBody=" + pay.getRspBody());
        // Data that is not a JSON object comes back as BNB_API_01008 on the entity, not as an
        // exception, and no request is sent.
        PayEntity notJson = BNBPaySdk.sendPayMessage(app, gatewayUrl + "/api/pay/order", "orderNo=P20261212001");
        out.println("   not a JSON object: " + notJson.getApiErrCode() + " " + notJson.getApiErrMsg());

        // 4. A signed download.
        FileEntity file = BNBPaySdk.downloadFile(app, gatewayUrl + "/api/file/download", "{\"fileName\":\"statement.csv\"}");
        out.println("4. downloadFile: " + file.getFileName() + " " + file.getBytes().length + " bytes md5=" + file.getMd5());

        // 5. The encrypted call.
        ApiEntity api = BNBPlutoOpenSdk.sendMessage(app, gatewayUrl + "/api/open/query", order);
        out.println("5. sendMessage: " + api.getApiErrCode() + " rspBody=" + api.getRspBody());

        gateway.stop();
    }
}
