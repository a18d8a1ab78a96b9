/*
 * Sends an encrypted, signed request for the O2 open type and returns the decrypted reply on an
 * ApiEntity. A fresh random key encrypts the request, the encrypted body is signed, and the same
 * key later decrypts the gateway response, so it is held in a local for the whole call. Error
 * handling mirrors BNBPaySdk.sendPayMessage: known SDKException codes land in entity fields and
 * each stage's values are recorded in finally.
 */
package cn.com.pelvitia.pluto.open.sdk;

import cn.com.pelvitia.pluto.open.sdk.entity.ApiEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;
import cn.com.pelvitia.pluto.open.sdk.net.BNBPlutoOpenHttpNetUtil;
import cn.com.pelvitia.pluto.open.sdk.security.GeneratesSecretKeyTools;

import com.alibaba.fastjson.JSONObject;

public class BNBPlutoOpenSdk {


    /**
     * 统一请求Api
     *
     * @param app    商户信息
     * @param apiUrl 接口地址
     * @param data   请求参数
     * @return 统一响应信息
     */
    public static ApiEntity sendMessage(BNBOpenAppBean app, String apiUrl, String data) throws Exception {
        ApiEntity apiEntity = new ApiEntity();
        String secretKey = null;
        String reqBody = null;
        String reqSignMsg = null;
        String rspHead = null;
        String rspBody = null;
        String rspSignMsg = null;
        String decryptBody = null;

        try {
            // checkApiApp adds the O2 open-type requirement on top of the pay checks; any other
            // open type yields BNB_API_01003.
            Utils.checkApiApp(app);

            Utils.checkApiUrl(apiUrl);

            Utils.checkApiData(data);

            /*
             * 1. 生成密钥
             */
            secretKey = GeneratesSecretKeyTools.generatesSecretKey();

            /*
             * 2. 使用随机密钥对请求体进行加密
             */
            reqBody = Utils.encrypt(app, secretKey, data);

            /*
             * 3. 生成签名
             */
            reqSignMsg = Utils.sign(app, reqBody);

            /*
             * 4. 生成请求体信息
             */
            String body = Utils.buildApiReqBody(reqBody, reqSignMsg);

            /*
             * 5. 请求服务器
             */
            String result = BNBPlutoOpenHttpNetUtil.httpPost(app.getAppId(), apiUrl, body, apiEntity);

            /*
             * 6. 验证响应信息
             */
            JSONObject resultJson = JSONObject.parseObject(result);

            // Body and signature are read before the head check so they are recorded even when
            // head is missing and BNB_API_03005 is raised.
            JSONObject head = resultJson.getJSONObject(Utils.JSON_HEAD);
            rspBody = resultJson.getString(Utils.JSON_BODY);
            rspSignMsg = resultJson.getString(Utils.JSON_SIGN_MSG);
            if (head == null) {
                throw new SDKException("BNB_API_03005", result);
            }
            rspHead = JSONObject.toJSONString(head);
            apiEntity.setTraceId(head.getString(Utils.X_B3_TRACEID));
            if (Utils.checkApiRspError(head, rspBody, rspSignMsg)) {
                Utils.checkGwRspHead(head, apiEntity);
            } else {
                // The signature is verified over the still-encrypted body, and only after it
                // passes is the body decrypted with the key generated for this request.
                Utils.validate(app, rspBody, rspSignMsg);

                /*
                 * 7. 业务层请求成功后解密
                 */
                decryptBody = Utils.decrypt(app, secretKey, rspBody);

                /*
                 * 8. Body判空
                 */
                Utils.checkApiRspBodyEmpty(head, decryptBody, apiEntity);
            }
        } catch (SDKException e) {
            Utils.checkSdkException(e, apiEntity);
        } catch (Exception e) {
            throw e;
        } finally {
            apiEntity.setApiUrl(apiUrl);

            // The plain per-request key is kept on the entity next to the encrypted request and
            // response.
            apiEntity.setEncryptSecretKey(secretKey);

            apiEntity.setReqBody(data);
            apiEntity.setReqEncryptBody(reqBody);
            apiEntity.setReqSignMsg(reqSignMsg);

            // rspBody receives the decrypted text and stays null unless decryption ran; the raw
            // gateway body goes to rspEncryptBody.
            apiEntity.setRspBody(decryptBody);
            apiEntity.setRspEncryptBody(rspBody);
            apiEntity.setRspSignMsg(rspSignMsg);

            apiEntity.setRspHead(rspHead);
        }

        return apiEntity;
    }


}
