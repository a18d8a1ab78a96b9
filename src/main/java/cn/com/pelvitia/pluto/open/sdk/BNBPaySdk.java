/*
 * Offers the pay-side entry points: building a self-submitting HTML form for pre-ordering,
 * verifying a notification signature, posting a signed request, and downloading a signed file.
 * Every path first runs the Utils checks on the app bean, then signs plain request data with RSA2;
 * the request path and the file path also check the URL and data, and none of them encrypts.
 * sendPayMessage and downloadFile turn known SDKException codes into error fields on the returned
 * entity through Utils.checkSdkException, and record request and response pieces in finally, so
 * callers inspect the entity instead of catching. The form builder and validateNotic let every
 * exception reach the caller.
 */
package cn.com.pelvitia.pluto.open.sdk;

import cn.com.pelvitia.pluto.open.sdk.entity.BNBOpenAppBean;
import cn.com.pelvitia.pluto.open.sdk.entity.FileEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.PayEntity;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;
import cn.com.pelvitia.pluto.open.sdk.net.BNBPlutoOpenHttpNetUtil;
import cn.com.pelvitia.pluto.open.sdk.security.encrypt.md5.MD5Encrypt;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BNBPaySdk {


    /**
     * Renders the map as a flat JSON object whose values are all quoted strings, skipping null or
     * empty values and following the map's own iteration order; for the single header built below
     * it yields {"X-GW-SIGN-SDK-VERSION":"V2"}.
     */
    private static String mapToJsonString(Map<String, String> header) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        if (header != null && !header.isEmpty()) {
            Set<String> keys = header.keySet();
            for (String name : keys) {
                String value = header.get(name);
                if (value != null && !value.isEmpty()) {
                    buffer.append("\"").append(name).append("\":").append("\"").append(value).append("\",");
                }
            }
            // Each kept entry leaves a trailing comma, so the last character is dropped once
            // anything follows the opening brace; if every value was skipped the length is still 1
            // and the result is {}.
            int len = buffer.length();
            if (len > 1) {
                buffer.deleteCharAt(len - 1);
            }
        }
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * 转义HTML属性值中的特殊字符
     */
    private static String escapeHtml(String value) {
        // Null passes through unchanged; otherwise the five characters that can open a tag or
        // close an attribute become entities, so a&b<c turns into a&amp;b&lt;c.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Each input character is examined once, so the & inside an entity produced here
                // is never escaped a second time.
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String createAutoFormSubmitHtml(String appId,
                                                   String reqUrl,
                                                   Map<String, String> header,
                                                   String body,
                                                   String signMsg,
                                                   String charsetName) {
        // Emits a page holding one POST form to reqUrl with four hidden fields (appId, header
        // JSON, body, signMsg) and a script that submits it as soon as the page loads, so handing
        // this string to a browser forwards the signed request.
        StringBuffer sf = new StringBuffer();
        String headerStr = mapToJsonString(header);

        sf.append("<html>");
        sf.append("<head>");
        // The caller's charset goes into the Content-Type meta tag so the browser encodes the
        // posted fields with it; the public overload passes UTF-8.
        sf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\"/>");
        sf.append("</head>");

        sf.append("<body>");
        sf.append("<form id = \"pay_form\" action=\"" + escapeHtml(reqUrl) + "\" method=\"post\">");
        sf.append("<input type=\"hidden\" name=\"appId\" id=\"appId\" value=\"" + escapeHtml(appId) + "\"/>");
        // Header and body use single-quoted attributes because both hold JSON with double quotes;
        // escapeHtml also turns single quotes into &#39; so the quoting cannot break.
        sf.append("<input type=\"hidden\" name=\"header\" id=\"header\" value='" + escapeHtml(headerStr) + "'/>");
        sf.append("<input type=\"hidden\" name=\"body\" id=\"body\" value='" + escapeHtml(body) + "'/>");
        sf.append("<input type=\"hidden\" name=\"signMsg\" id=\"signMsg\" value=\"" + escapeHtml(signMsg) + "\"/>");
        sf.append("</form>");
        sf.append("</body>");

        // The script finds the form by its pay_form id, so the id on the form tag and this script
        // must change together.
        sf.append("<script type=\"text/javascript\">");
        sf.append("document.all.pay_form.submit();");
        sf.append("</script>");

        sf.append("</html>");
        return sf.toString();
    }


    /**
     * 封装预下单接口请求并返回自动提交的form表单字符串
     *
     * @param app    商户信息
     * @param apiUrl 接口地址
     * @param data   请求参数
     * @return 自动提交的form表单字符串
     */
    public static String createAutoFormSubmitHtml(BNBOpenAppBean app, String apiUrl, String data) throws Exception {
        // Validation runs before any signing: an app that is not RSA2 with a ten-digit appId and
        // both keys, a URL without an http or https prefix, or data not wrapped in braces ends
        // here with an SDKException to the caller.
        Utils.checkPayApp(app);

        Utils.checkApiUrl(apiUrl);

        Utils.checkApiData(data);
        /*
         * 1. 生成签名
         */
        try {
            // The signature covers the raw data string exactly as it is placed in the body field,
            // so data must not be reformatted after this point.
            String signMsg = Utils.sign(app, data);

            /*
             * 2. 生成header、body信息
             */
            Map<String, String> header = new HashMap<String, String>();
            // The only header sent; mapToJsonString serializes it into the form's header field.
            header.put("X-GW-SIGN-SDK-VERSION", "V2");

            /*
             * 3. 生成表单信息
             */
            return createAutoFormSubmitHtml(app.getAppId(), apiUrl, header, data, signMsg, BNBPlutoOpenSdkConst.UTF_8);
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * 验证通知信息是否正常, 正常返回true, 异常抛出SDKException
     *
     * @param body    通知报文
     * @param signMsg 通知签名
     */
    public static boolean validateNotic(BNBOpenAppBean app, String body, String signMsg) throws Exception {
        Utils.checkPayApp(app);

        // Returns true or throws: checkPayApp rejects a non-RSA2 sign type with BNB_API_01004 and
        // Utils.validate raises BNB_API_02006 on a mismatch, so false never comes back.
        return Utils.validate(app, body, signMsg);
    }


    /**
     * 统一请求Api
     *
     * @param app    商户信息
     * @param apiUrl 接口地址
     * @param data   请求参数
     * @return 统一响应信息
     */
    public static PayEntity sendPayMessage(BNBOpenAppBean app, String apiUrl, String data) throws Exception {
        // Every tracked value starts as null so the finally block can copy whatever stage was
        // reached onto the entity, including partial data on failure.
        PayEntity payEntity = new PayEntity();
        String reqSignMsg = null;
        String rspHead = null;
        String rspBody = null;
        String rspSignMsg = null;
        try {
            Utils.checkPayApp(app);

            Utils.checkApiUrl(apiUrl);

            Utils.checkApiData(data);

            /*
             * 1. 生成签名
             */
            reqSignMsg = Utils.sign(app, data);

            /*
             * 2. 生成请求体信息
             */
            String body = Utils.buildApiReqBody(data, reqSignMsg);

            /*
             * 3. 请求服务器
             */
            String result = BNBPlutoOpenHttpNetUtil.httpPost(app.getAppId(), apiUrl, body, payEntity);
            /*
             * 4. 验证响应信息
             */
            JSONObject resultJson = JSONObject.parseObject(result);

            // The reply is read as an object with head, body and signMsg keys; body and signMsg
            // are taken before the head check so they are still recorded when head is missing.
            JSONObject head = resultJson.getJSONObject(Utils.JSON_HEAD);
            rspBody = resultJson.getString(Utils.JSON_BODY);
            rspSignMsg = resultJson.getString(Utils.JSON_SIGN_MSG);
            if (head == null) {
                // A reply without head is reported as BNB_API_03005 carrying the raw reply text,
                // which checkSdkException stores as the response error body.
                throw new SDKException("BNB_API_03005", result);
            }
            rspHead = JSONObject.toJSONString(head);
            // Set before any status handling so the trace id is on the entity even when a later
            // step fails.
            payEntity.setTraceId(head.getString(Utils.X_B3_TRACEID));
            // A non-success status with no body or no signature means the gateway refused the
            // call, so only its status is mapped; otherwise the body is verified against the app's
            // configured public key before the empty-body check.
            if (Utils.checkApiRspError(head, rspBody, rspSignMsg)) {
                Utils.checkGwRspHead(head, payEntity);
            } else {
                // A mismatch throws BNB_API_02006 and skips the empty-body step.
                Utils.validate(app, rspBody, rspSignMsg);

                /*
                 * 5. Body判空
                 */
                Utils.checkApiRspBodyEmpty(head, rspBody, payEntity);
            }
        } catch (SDKException e) {
            // Known SDK codes become apiErrCode and apiErrMsg on the entity and the method returns
            // normally; an unlisted code is rethrown from inside checkSdkException.
            Utils.checkSdkException(e, payEntity);
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every path, including when an exception escapes, filling in the URL, the
            // plain request data and its signature alongside whatever response parts were read.
            payEntity.setApiUrl(apiUrl);

            payEntity.setReqBody(data);
            payEntity.setReqSignMsg(reqSignMsg);

            payEntity.setRspHead(rspHead);
            payEntity.setRspBody(rspBody);
            payEntity.setRspSignMsg(rspSignMsg);
        }

        return payEntity;
    }

    /**
     * 统一下载文件Api
     *
     * @param app    商户信息
     * @param apiUrl 接口地址
     * @param data   请求参数
     * @return 统一响应信息
     */
    public static FileEntity downloadFile(BNBOpenAppBean app, String apiUrl, String data) throws Exception {
        // Locals start null so the finally block records only what the stages actually reached.
        FileEntity resultEntity = new FileEntity();
        String reqSignMsg = null;
        String rspHead = null;
        String md5 = null;
        String md5Sign = null;
        byte[] bytes = null;

        try {
            Utils.checkPayApp(app);

            Utils.checkApiUrl(apiUrl);

            Utils.checkApiData(data);

            /*
             * 1. 生成签名
             */
            reqSignMsg = Utils.sign(app, data);

            /*
             * 2. 生成请求体信息
             */
            String body = Utils.buildApiReqBody(data, reqSignMsg);

            /*
             * 3. 请求服务器
             */
            FileEntity fileEntity = BNBPlutoOpenHttpNetUtil.download(app.getAppId(), apiUrl, body);

            /*
             * 4. 验证响应信息
             */

            resultEntity.setTraceId(fileEntity.getTraceId());
            // Trace id and HTTP code are copied before the content check so they stay on the
            // entity even when that check throws.
            resultEntity.setHttpCode(fileEntity.getHttpCode());

            // Throws BNB_API_03006 for an empty file and BNB_API_03007 when md5, md5Sign or file
            // name is missing, the latter carrying the JSON error text if the server sent JSON.
            Utils.checkDownloadFile(fileEntity, resultEntity);

            resultEntity.setFileName(fileEntity.getFileName());
            bytes = fileEntity.getBytes();
            // The digest is recomputed from the received bytes rather than taken from the
            // response, so the signature check at the next step also covers the bytes themselves.
            md5 = MD5Encrypt.getMD5(bytes);
            md5Sign = fileEntity.getMd5Sign();
            // Verifies md5Sign over the locally computed digest; a mismatch throws BNB_API_02006,
            // which is mapped into the entity.
            Utils.validate(app, md5, md5Sign);

        } catch (SDKException e) {
            Utils.checkSdkException(e, resultEntity);
        } catch (Exception e) {
            throw e;
        } finally {
            resultEntity.setApiUrl(apiUrl);

            resultEntity.setReqBody(data);
            resultEntity.setReqSignMsg(reqSignMsg);

            resultEntity.setRspHead(rspHead);
            resultEntity.setMd5(md5);
            resultEntity.setMd5Sign(md5Sign);
            // Bytes are stored even when the signature check failed, so callers must look at
            // apiErrCode before using them.
            resultEntity.setBytes(bytes);
        }

        return resultEntity;
    }


}
