/*
 * Collects the checks, crypto dispatch and error mapping that both SDK entry classes call in
 * sequence: validate the app bean, URL and data, sign or encrypt the request, wrap it as
 * body/signMsg JSON, then judge the gateway head and verify its signature. Failures are raised as
 * SDKException with BNB_API codes, and checkSdkException turns known codes into error fields on
 * the shared AbstractEntity. Only the RSA2 sign type and the O2 open type are handled; anything
 * else raises BNB_API_01004 or BNB_API_01003.
 */
package cn.com.pelvitia.pluto.open.sdk;

import cn.com.pelvitia.pluto.open.sdk.entity.AbstractEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.entity.FileEntity;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;
import cn.com.pelvitia.pluto.open.sdk.security.encrypt.aes.BNBPlutoOpenAESCryptoUtils;
import cn.com.pelvitia.pluto.open.sdk.security.encrypt.rsa.BNBPlutoOpenRSACryptoUtils;
import cn.com.pelvitia.pluto.open.sdk.security.sign.rsa.BNBPlutoOpenSign4RSAUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

public class Utils {
    /**
     * 响应状态码，成功码
     */
    public final static String H_STATUS_SUCCESS = "000000";

    /**
     * 请求公共参数值
     */
    protected final static String GW_PUBLIC_APP_ID = "BNBOpenApiGateway";

    /**
     * Top-level keys of the JSON exchanged with the gateway; requests built here carry only body
     * and signMsg.
     */
    public final static String JSON_HEAD = "head";
    protected final static String JSON_BODY = "body";
    protected final static String JSON_SIGN_MSG = "signMsg";

    /**
     * Keys read from the head object for the status code and its message.
     */
    protected final static String H_STATUS = "H_STATUS";
    protected final static String H_MSG = "H_MSG";

    /**
     * Head key whose value is copied to the entity as its trace id.
     */
    protected final static String X_B3_TRACEID = "X-B3-TraceId";

    /**
     * ASCII group separator placed between the encrypted key and the encrypted data in an O2
     * request body.
     */
    private static final String SPLIT_CHAR = "\u001D";

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String src) {
        // Whitespace-only strings count as empty because of the trim, and so does the exact text
        // null; a padded " null " passes the last test untrimmed and is not empty.
        return null == src || "".equals(src.trim()) || "null".equals(src);
    }


    /**
     * 生成签名
     *
     * @param app 业务参数
     * @param src 待加签字符串
     */
    protected static String sign(BNBOpenAppBean app, String src) throws Exception {
        // Signs with the app's private key under its own appId; any sign type other than RSA2
        // raises BNB_API_01004.
        if (BNBPlutoOpenSdkConst.SIGN_TYPE_RSA2.equals(app.getSignType())) {
            return BNBPlutoOpenSign4RSAUtil.signByRSA2(app.getAppId(), app.getPrivateKeyBase64(), src, BNBPlutoOpenSdkConst.UTF_8);
        } else {
            throw new SDKException("BNB_API_01004");
        }
    }

    /**
     * 验证签名
     *
     * @param app  业务参数
     * @param msg  明文msg
     * @param sign 签名msg
     */
    protected static boolean validate(BNBOpenAppBean app, String msg, String sign) throws Exception {
        if (BNBPlutoOpenSdkConst.SIGN_TYPE_RSA2.equals(app.getSignType())) {
            // Verification uses the fixed gateway id and the app's configured public key, with
            // sign passed before msg; a mismatch throws BNB_API_02006, so callers never receive
            // false.
            boolean valid = BNBPlutoOpenSign4RSAUtil.validateByRSA2(GW_PUBLIC_APP_ID, app.getPublicKeyBase64(), sign, msg, BNBPlutoOpenSdkConst.UTF_8);
            if (valid) {
                return true;
            } else {
                throw new SDKException("BNB_API_02006");
            }
        } else {
            throw new SDKException("BNB_API_01004");
        }
    }

    /**
     * 生成请求体信息
     */
    protected static String buildApiReqBody(String body, String signMsg) {
        // For data {"a":1} and signature S this yields {"body":"{\"a\":1}","signMsg":"S"}, the
        // body travelling as an escaped string rather than a nested object.
        JSONObject reqJson = new JSONObject();
        reqJson.put(JSON_BODY, body);
        reqJson.put(JSON_SIGN_MSG, signMsg);
        return reqJson.toJSONString();
    }

    /**
     * 校验接口请求必要参数
     */
    protected static void checkPayApp(BNBOpenAppBean app) throws Exception {
        // Checks stop at the first failure in a fixed order: missing bean, bad appId, sign type,
        // private key, then public key.
        if (app == null) {
            throw new SDKException("BNB_API_01001");
        } else if (isEmpty(app.getAppId()) || !Pattern.matches("\\d{10}", app.getAppId())) {
            // The appId must be exactly ten digits: 1234567890 passes, while 123456789 or
            // 12345abcde gives BNB_API_01002.
            throw new SDKException("BNB_API_01002");
        } else if (BNBPlutoOpenSdkConst.SIGN_TYPE_RSA2.equals(app.getSignType())) {

            // Both keys are required here even for calls that only sign or only verify.
            if (isEmpty(app.getPrivateKeyBase64())) {
                throw new SDKException("BNB_API_01005");
            }

            if (isEmpty(app.getPublicKeyBase64())) {
                throw new SDKException("BNB_API_01006");
            }
        } else {
            throw new SDKException("BNB_API_01004");
        }
    }

    /**
     * 校验O2接口请求必要参数
     */
    public static void checkApiApp(BNBOpenAppBean app) throws Exception {
        // checkPayApp runs first, so its codes take precedence over BNB_API_01003.
        checkPayApp(app);
        if (BNBPlutoOpenSdkConst.SECRET_TYPE_O2.equals(app.getOpenType())) {
            return;
        }
        throw new SDKException("BNB_API_01003");
    }

    /**
     * 校验接口请求必要参数 - Url
     */
    protected static void checkApiUrl(String url) throws Exception {
        if (!isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        throw new SDKException("BNB_API_01007");
    }

    /**
     * 校验接口请求必要参数 - Data
     */
    protected static void checkApiData(String data) throws Exception {
        // Only the trimmed outline is checked, not full JSON syntax: {x} passes here while [1] or
        // a bare string fails with BNB_API_01008.
        if (!isEmpty(data) && data.trim().startsWith("{") && data.trim().endsWith("}")) {
            return;
        }
        throw new SDKException("BNB_API_01008");
    }

    /**
     * 验证网关响应头是否正常
     */
    protected static void checkGwRspHead(JSONObject head, AbstractEntity abstractEntity) throws Exception {
        // A missing head or a 000000 status does nothing; four status groups throw specific codes,
        // and any other status is stored as apiErrCode and apiErrMsg without an exception.
        if (head != null) {
            if (!Utils.H_STATUS_SUCCESS.equals(head.getString(H_STATUS))) {
                if ("gw.app.no.access".equals(head.getString(H_STATUS)) ||
                        "pay.invalid.merid".equals(head.getString(H_STATUS)) ||
                        "gw.app.unkown".equals(head.getString(H_STATUS)) ||
                        "gw.app.id.empty".equals(head.getString(H_STATUS))) {
                    //非法的商户或商户已停用
                    throw new SDKException("BNB_API_03001");
                } else if ("gw.route.not.match".equals(head.getString(H_STATUS)) ||
                        "gw.api.no.access".equals(head.getString(H_STATUS))) {
                    //路由不匹配或接口无权限
                    throw new SDKException("BNB_API_03004");
                } else if ("pay.validate.sign.error".equals(head.getString(H_STATUS))) {
                    //网关验证签名异常
                    throw new SDKException("BNB_API_03002");
                } else if ("pay.sign.fail".equals(head.getString(H_STATUS))) {
                    //网关签名异常
                    throw new SDKException("BNB_API_03003");
                }
                // Reached only for statuses outside the listed ones, including a head with no
                // H_STATUS, whose null code is stored as is.
                abstractEntity.setApiErrCode(head.getString(H_STATUS));
                abstractEntity.setApiErrMsg(head.getString(H_MSG));
            }
        }
    }

    /**
     * 验证返回码
     */
    protected static void checkSdkException(SDKException sdkException, AbstractEntity abstractEntity) throws Exception {
        // Codes fall into three families: BNB_API_01 codes set only code and message, BNB_API_02
        // codes also keep the underlying cause, and BNB_API_03 codes also keep the exception's
        // error message as the response error body.
        if ("BNB_API_01001".equals(sdkException.getErrorCode())) {
            //商户未配置
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未配置商户信息");
        } else if ("BNB_API_01002".equals(sdkException.getErrorCode())) {
            //商户号未配置或格式错误
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未配置商户号或商户号格式错误");
        } else if ("BNB_API_01003".equals(sdkException.getErrorCode())) {
            //未知的报文加密算法
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未知的报文加密算法");
        } else if ("BNB_API_01004".equals(sdkException.getErrorCode())) {
            //未知的报文签名算法
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未知的报文签名算法");
        } else if ("BNB_API_01005".equals(sdkException.getErrorCode())) {
            //签名私钥未配置
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未配置签名私钥或签名私钥错误");
        } else if ("BNB_API_01006".equals(sdkException.getErrorCode())) {
            //验签公钥未配置
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-未配置验签公钥或验签公钥错误");
        } else if ("BNB_API_01007".equals(sdkException.getErrorCode())) {
            //商户请求地址格式错误
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-格式错误的api请求地址");
        } else if ("BNB_API_01008".equals(sdkException.getErrorCode())) {
            //商户业务参数格式错误
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-请求业务参数格式错误");
        } else if ("BNB_API_02001".equals(sdkException.getErrorCode()) ||
                "BNB_API_02003".equals(sdkException.getErrorCode())) {
            //报文加密异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-商户端报文加密异常");
            abstractEntity.setThrowable(sdkException.getCause());
        } else if ("BNB_API_02002".equals(sdkException.getErrorCode()) ||
                "BNB_API_02004".equals(sdkException.getErrorCode())) {
            //报文解密异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-商户端报文解密异常");
            abstractEntity.setThrowable(sdkException.getCause());
        } else if ("BNB_API_02005".equals(sdkException.getErrorCode())) {
            //商户签名异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-商户端签名异常");
            abstractEntity.setThrowable(sdkException.getCause());
        } else if ("BNB_API_02006".equals(sdkException.getErrorCode())) {
            //商户验签异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-商户端验签异常");
            abstractEntity.setThrowable(sdkException.getCause());
        } else if ("BNB_API_03001".equals(sdkException.getErrorCode())) {
            //非法的商户或商户已停用
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-非法的商户或商户已停用");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03002".equals(sdkException.getErrorCode())) {
            //支付网关验签异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-支付网关验签异常");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03003".equals(sdkException.getErrorCode())) {
            //支付网关签名异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-支付网关签名异常");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03004".equals(sdkException.getErrorCode())) {
            //非法的商户请求
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-非法的商户请求");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03005".equals(sdkException.getErrorCode())) {
            //网关未响应Head参数
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-网关未响应Head参数，非标准的响应参数");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03006".equals(sdkException.getErrorCode())) {
            //文件不存在
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-文件不存在");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else if ("BNB_API_03007".equals(sdkException.getErrorCode())) {
            //下载文件异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-下载文件异常");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());

        } else if ("BNB_API_03999".equals(sdkException.getErrorCode())) {
            //系统未知异常
            abstractEntity.setApiErrCode(sdkException.getErrorCode());
            abstractEntity.setApiErrMsg("BNB-系统未知异常");
            abstractEntity.setRspErrorBody(sdkException.getErrorMessage());
        } else {
            // Unlisted codes are rethrown from within the callers' SDKException catch, so they
            // leave the entry methods as exceptions.
            throw sdkException;
        }
    }

    /**
     * 验证返回码，状态非成功且报文为空或验签名为空时视为请求失败。
     */
    protected static boolean checkApiRspError(JSONObject head, String rspBody, String rspSignMsg) {
        // A success status never counts as an error, even with an empty body.
        if (!H_STATUS_SUCCESS.equals(head.getString(H_STATUS)) &&
                (isEmpty(rspSignMsg) || isEmpty(rspBody))) {
            // Example: status gw.app.unkown with an empty body returns true, while the same status
            // with body and signature both present returns false and goes on to signature
            // verification.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 验证返回报文为空
     */
    protected static void checkApiRspBodyEmpty(JSONObject head, String decryptBody, AbstractEntity abstractEntity) throws Exception {
        // Applies only when the status is not 000000 and the body is exactly {}; a body with inner
        // whitespace or any field skips this mapping.
        if (!H_STATUS_SUCCESS.equals(head.getString(H_STATUS)) && "{}".equals(decryptBody)) {
            // Reuses the head mapping so an empty but signed reply reports the same codes as a
            // bare gateway refusal.
            checkGwRspHead(head, abstractEntity);
        }
    }

    /**
     * 使用随机密钥对请求体进行加密, 并使用RSA加密密钥
     */
    protected static String encrypt(BNBOpenAppBean app, String secretKey, String data) throws Exception {
        if (BNBPlutoOpenSdkConst.SECRET_TYPE_O2.equals(app.getOpenType())) {
            // The resulting request body is the RSA-encrypted key, then the separator, then the
            // AES ciphertext of the data made with the plain key.
            String encryptData = BNBPlutoOpenAESCryptoUtils.encrypt(app.getAppId(), secretKey, data);
            String encryptSecretKey = BNBPlutoOpenRSACryptoUtils.encrypt(secretKey);
            return encryptSecretKey + SPLIT_CHAR + encryptData;
        } else {
            throw new SDKException("BNB_API_01003");
        }
    }

    /**
     * 使用随机密钥对请求体进行解密
     */
    protected static String decrypt(BNBOpenAppBean app, String secretKey, String data) throws Exception {
        if (BNBPlutoOpenSdkConst.SECRET_TYPE_O2.equals(app.getOpenType())) {
            // Decrypts with the same plain key generated for the request; the whole response body
            // is treated as ciphertext, with no key segment split off.
            return BNBPlutoOpenAESCryptoUtils.decrypt(app.getAppId(), secretKey, data);
        } else {
            throw new SDKException("BNB_API_01003");
        }
    }

    /**
     * 验证下载文件响应
     */
    protected static void checkDownloadFile(FileEntity fileEntity, FileEntity rspFileEntity) throws Exception {
        byte[] bytes = fileEntity.getBytes();
        // A null or zero-length download is reported as BNB_API_03006 before any metadata is
        // examined.
        if (bytes == null || bytes.length < 1) {
            throw new SDKException("BNB_API_03006");
        } else {
            // Any missing md5, md5Sign or file name makes the download an error; its message is
            // the body text when the content type is JSON, otherwise null.
            if (isEmpty(fileEntity.getMd5()) || isEmpty(fileEntity.getMd5Sign()) || isEmpty(fileEntity.getFileName())) {
                String errorMessage = loadRspErrorDownloadFile(fileEntity, rspFileEntity);
                throw new SDKException("BNB_API_03007", errorMessage);
            }
        }
    }

    private static String loadRspErrorDownloadFile(FileEntity fileEntity, FileEntity rspFileEntity) {
        String errorMessage = null;
        try {

            // Only a content type containing application/json is decoded as UTF-8 text; any other
            // type leaves the message null.
            if (!isEmpty(fileEntity.getContentType()) && fileEntity.getContentType().indexOf("application/json") > -1) {
                errorMessage = new String(fileEntity.getBytes(), BNBPlutoOpenSdkConst.UTF_8);
            }
        } catch (Exception e) {
            // A decoding failure is printed and swallowed so the caller still throws
            // BNB_API_03007, just without a message.
            e.printStackTrace();
        }
        return errorMessage;

    }
}
