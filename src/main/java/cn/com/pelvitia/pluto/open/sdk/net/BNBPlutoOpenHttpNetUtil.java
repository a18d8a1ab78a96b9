/*
 * Sends JSON POST requests to the open-platform gateway over HttpURLConnection. httpPost returns
 * the response text, and download returns the response bytes with selected headers. Both follow
 * the same order: setHttpConnection applies the method, timeouts, gateway headers, the stored
 * session cookie and, for https, the socket factory; caller headers are layered on top; the body
 * is written; then the status is read. A 500 status becomes an SDKException whose code depends on
 * the JSON message field. After a successful read, saveSessionId updates the static gwSessionId,
 * which all later requests in the JVM send as a cookie.
 */
package cn.com.pelvitia.pluto.open.sdk.net;

import cn.com.pelvitia.pluto.open.sdk.Utils;
import cn.com.pelvitia.pluto.open.sdk.entity.AbstractEntity;
import cn.com.pelvitia.pluto.open.sdk.entity.FileEntity;
import cn.com.pelvitia.pluto.open.sdk.exception.SDKException;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Http请求服务工具
 */
public class BNBPlutoOpenHttpNetUtil {

    /**
     * 请求会话Id
     * 目前为静态的全局配置
     */
    private static String gwSessionId = "";
    /**
     * 单位：毫秒 默认10秒
     */
    private static int CONNECT_TIMEOUT = 10000;
    /**
     * 单位：毫秒 默认90秒
     */
    private static int READ_TIMEOUT = 90000;
    /**
     * 请求方式
     */
    private static String METHOD_POST = "POST";
    /**
     * 媒体类型
     */
    private static String CONTENT_TYPE = "Content-Type";
    /**
     * 链接
     */
    private static String CONNECTION = "Connection";
    /**
     * 接收语言
     */
    private static String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * 接收
     */
    private static String ACCEPT = "Accept";
    /**
     * 用户代理
     */
    private static String USER_AGENT = "User-Agent";
    /**
     * 协议类型
     */
    private static String HTTPS = "https";

    /**
     * 设置httpConn的Post请求参数。
     *
     * @param appId    应用id
     * @param httpConn http请求连接
     * @throws ProtocolException 协议异常
     */
    private static void setHttpConnection(String appId, HttpURLConnection httpConn) throws ProtocolException {
        //发送方式为Post
        httpConn.setRequestMethod(METHOD_POST);
        //连接超时时间（默认为10秒）
        httpConn.setConnectTimeout(CONNECT_TIMEOUT);
        //读取超时（默认为90秒）
        httpConn.setReadTimeout(READ_TIMEOUT);
        //设置开放平台的头网关
        setGwHeader(appId, httpConn);
        //连接
        httpConn.setRequestProperty(CONNECTION, "keep-alive");
        //接收语言
        httpConn.setRequestProperty(ACCEPT_LANGUAGE, "zh-CN,zh;q=0.8");
        //内容类型
        httpConn.setRequestProperty(CONTENT_TYPE, "application/json;charset=utf-8");
        //接受
        httpConn.setRequestProperty(ACCEPT, "application/json;charset=utf-8");
        //用户代理
        httpConn.setRequestProperty(USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; WOW64) " +
                "AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.803.0 Safari/535.1");
        //设置会话Id
        setSessionId(httpConn, gwSessionId);
        //设置输入输出形式为true
        httpConn.setDoInput(true);
        // Output must be enabled before httpPost and download call getOutputStream, because the
        // body is written on this same connection. Every setting above is a request property, and
        // HttpURLConnection accepts those only before it connects.
        httpConn.setDoOutput(true);
        //如果是https的协议，则对连接信息进行安全设置
        if (HTTPS.equalsIgnoreCase(httpConn.getURL().getProtocol())) {
            // The cast holds because an https URL opens an HttpsURLConnection. Each request gets a
            // new BNBPlutoOpenHttpSSLSocketFactory instance.
            HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
            httpsConn.setSSLSocketFactory(new BNBPlutoOpenHttpSSLSocketFactory());
            // The verifier looks up the JVM default hostname verifier at each check and returns
            // its answer, so a default installed later through setDefaultHostnameVerifier also
            // applies here.
            httpsConn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    //使用默认的主机名校验
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
        }
    }

    /**
     * 设置会话Id
     *
     * @param httpConn  连接请求
     * @param sessionId sessionId
     */
    private static void setSessionId(HttpURLConnection httpConn, String sessionId) {
        // Skipped when Utils.isEmpty reports the id empty, and gwSessionId starts as "", so such a
        // request carries no Cookie header. Otherwise the header reads, for example,
        // "GW_SESSION=abc123".
        if (!Utils.isEmpty(sessionId)) {
            httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.HTTP_COOKIE,
                    BNBPlutoOpenHttpNetConst.GW_SESSION + "=" + sessionId);
        }
    }

    /**
     * 设置GwHeader，头部中的参数。
     *
     * @param appId    应用id
     * @param httpConn 请求连接
     */
    private static void setGwHeader(String appId, HttpURLConnection httpConn) {
        //设置请求中的参数
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_APP_ID, appId);
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_OPEN_SDK_VERSION,
                BNBPlutoOpenHttpNetConst.VERSION);
        // Each request gets a new random UUID, and X-GW-TIME below is the epoch milliseconds read
        // while the headers are set. The offset is always "0" and the sign version always V2.
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_NONCE,  UUID.randomUUID().toString());
        //设置当前时间（毫秒）
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_TIME, System.currentTimeMillis() + "");
        //设置偏移量
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_TIME_OFFSET, "0");
        //签名版本固定为V2
        httpConn.setRequestProperty(BNBPlutoOpenHttpNetConst.X_GW_SIGN_SDK_VERSION, BNBPlutoOpenHttpNetConst.SIGN_SDK_VERSION);
    }

    /**
     * Http post 请求
     *
     * @param appId       应用id
     * @param url         请求的地址
     * @param header      http请求头
     * @param requestData 请求数据
     * @param encoding    编码
     * @param entity      记录http状态码的实体，可为null
     * @return 投递结果
     * @throws Exception 异常
     */
    private static String httpPost(String appId, String url, Map<String, String> header, String requestData,
                                   String encoding, AbstractEntity entity) throws Exception {
        // Stays 0 unless getResponseCode returns, so the finally block records 0 when the URL, the
        // connection or the write fails.
        int code = 0;
        URL urlClient;
        HttpURLConnection httpConn = null;
        OutputStream out = null;
        BufferedReader in = null;
        try {
            //构造请求地址
            urlClient = new URL(url);
            //通过连接器打开URL地址
            httpConn = (HttpURLConnection) urlClient.openConnection();
            //初始化连接内容，向HttpUrlConnection的Http头中塞入连接信息与GW网关有关的参数
            setHttpConnection(appId, httpConn);

            // Runs after setHttpConnection, so a caller header with the same name as a default,
            // such as Content-Type or X-GW-TIME, replaces it. A null or empty map adds nothing,
            // and the public overloads always pass an empty one.
            if (header != null && !header.isEmpty()) {
                Set<String> keys = header.keySet();
                for (String name : keys) {
                    String value = header.get(name);
                    httpConn.setRequestProperty(name, value);
                }
            }
            //将需要发送的数据交给http连接
            out = httpConn.getOutputStream();
            // requestData must not be null. It is encoded with the given charset name, and an
            // unknown name throws UnsupportedEncodingException before any body bytes are written.
            out.write(requestData.getBytes(encoding));
            out.flush();
            //获取http响应码和响应信息
            code = httpConn.getResponseCode();
            // Only status 500 is read from the error stream, which getErrorStream turns into an
            // empty stream when there is no body. Any other status reads the normal input stream,
            // and HttpURLConnection throws an IOException there for codes of 400 and above; code
            // stays set for the finally block.
            if (HttpURLConnection.HTTP_INTERNAL_ERROR == code) {
                //通过http连接器，拿到输入流，以BufferedReader的形式进行读取
                in = new BufferedReader(new InputStreamReader(getErrorStream(httpConn), encoding));
            } else {
                in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), encoding));
            }
            //接受响应信息
            StringBuffer sb = new StringBuffer();
            String line = null;
            // readLine drops line terminators and the loop rejoins lines with "\n". So a body of
            // "a\r\nb\n" comes back as "a\nb": carriage returns and a trailing newline are lost.
            boolean firstLine = true;
            //逐行读取，行间以换行符分隔
            while ((line = in.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    sb.append("\n");
                }
                sb.append(line);
            }
            if (HttpURLConnection.HTTP_INTERNAL_ERROR == code) {
                // fastjson throws on text that is not JSON, so such a 500 body surfaces as a parse
                // exception rather than an SDKException. A null result skips the specific checks
                // and reaches the fallback.
                JSONObject resultJson = JSONObject.parseObject(sb.toString());
                // The message field picks the code. "pay.invalid.merid" or "pay.forbidden.merid"
                // gives BNB_API_03001, "pay.validate.sign.error" gives 03002, "pay.sign.fail"
                // gives 03003, and any other 500 gives 03999. Each exception carries the raw body.
                if (resultJson != null && ("pay.invalid.merid".equals(resultJson.get("message")) ||
                        "pay.forbidden.merid".equals(resultJson.get("message")))) {
                    throw new SDKException("BNB_API_03001", sb.toString());
                }
                if (resultJson != null && "pay.validate.sign.error".equals(resultJson.get("message"))) {
                    throw new SDKException("BNB_API_03002", sb.toString());
                }
                if (resultJson != null && "pay.sign.fail".equals(resultJson.get("message"))) {
                    throw new SDKException("BNB_API_03003", sb.toString());
                }
                throw new SDKException("BNB_API_03999", sb.toString());
            }
            //更改会话Id
            saveSessionId(httpConn);
            // The session cookie is saved only on this success path, so a 500 response never
            // changes gwSessionId.
            return sb.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes both streams and ignores close errors. The connection is not disconnected
            // here.
            close(in);
            close(out);
            // Runs on both success and failure, so a caller's entity sees the status, such as 500,
            // even when an SDKException is thrown.
            if (entity != null) {
                entity.setHttpCode(code);
            }
        }
    }

    /**
     * Http post 请求
     *
     * @param appId       应用id
     * @param url         请求的地址
     * @param header      http请求头
     * @param requestData 请求数据
     * @param encoding    编码
     * @return 投递结果
     * @throws Exception 异常
     */
    private static String httpPost(String appId, String url, Map<String, String> header, String requestData,
                                   String encoding) throws Exception {
        // Passes a null entity, so no status is recorded.
        return httpPost(appId, url, header, requestData, encoding, null);
    }

    /**
     * Http post 请求（不附加额外请求头）.
     *
     * @param appId       应用id
     * @param url         请求的地址
     * @param requestData 请求数据
     * @return 投递的结果
     * @throws Exception 异常
     */
    public static String httpPost(String appId, String url, String requestData) throws Exception {
        // Fixes the charset to UTF-8 and adds no caller headers. The status code is not kept.
        return httpPost(appId, url, new HashMap<String, String>(), requestData, "UTF-8");
    }

    /**
     * Http post 请求（不附加额外请求头）.
     *
     * @param appId       应用id
     * @param url         请求的地址
     * @param requestData 请求数据
     * @param entity      记录http状态码的实体
     * @return 投递的结果
     * @throws Exception 异常
     */
    public static String httpPost(String appId, String url, String requestData, AbstractEntity entity) throws Exception {
        // Same as above, but the status is written into entity, even on failure.
        return httpPost(appId, url, new HashMap<String, String>(), requestData, "UTF-8", entity);
    }


    /**
     * Http post 下载调用
     *
     * @param appId       应用id
     * @param url         请求的地址
     * @param requestData 请求数据
     * @return 投递的结果
     * @throws Exception 异常
     */
    public static FileEntity download(String appId, String url, String requestData) throws Exception {
        // Uses UTF-8 and no extra headers.
        return download(appId, url, new HashMap<String, String>(), requestData, "UTF-8");
    }

    /**
     * Http post下载。
     *
     * @param appId       appId
     * @param url         请求路径
     * @param header      http请求头
     * @param requestData 请求数据
     * @param encoding    字节码编码
     * @return FileEntity
     * @throws Exception 异常
     */
    public static FileEntity download(String appId, String url, Map<String, String> header, String requestData,
                                      String encoding) throws Exception {
        // Created before the try so the finally block can stamp the status on it. On success the
        // caller receives this instance.
        FileEntity fileEntity = new FileEntity();
        int httpCode = 0;
        URL urlClient;
        HttpURLConnection httpConn = null;
        OutputStream out = null;
        BufferedReader in = null;
        try {
            //构造请求地址
            urlClient = new URL(url);
            //获取连接
            httpConn = (HttpURLConnection) urlClient.openConnection();
            //设置连接信息（需要修改其中与网关有关的参数）
            setHttpConnection(appId, httpConn);

            // Uses the same override order as httpPost: caller headers replace defaults of the
            // same name.
            if (header != null && !header.isEmpty()) {
                Set<String> keys = header.keySet();
                for (String name : keys) {
                    String value = header.get(name);
                    httpConn.setRequestProperty(name, value);
                }
            }
            //发送数据
            out = httpConn.getOutputStream();
            // The request body is text in the given charset; only the response is treated as
            // binary.
            out.write(requestData.getBytes(encoding));
            out.flush();
            //接受返回数据，获取http响应码和响应信息
            httpCode = httpConn.getResponseCode();
            //如果系统发生了内部错误，则该错误为服务器内部错误
            if (HttpURLConnection.HTTP_INTERNAL_ERROR == httpCode) {
                //转为JSONObject对象
                String result = new String(readBinary(getErrorStream(httpConn)), encoding);
                // The 500 body is read whole, decoded with the same charset and mapped to the same
                // BNB_API codes as in httpPost.
                JSONObject resultJson = JSONObject.parseObject(result);
                //异常校验
                if (resultJson != null && ("pay.invalid.merid".equals(resultJson.get("message")) ||
                        "pay.forbidden.merid".equals(resultJson.get("message")))) {
                    throw new SDKException("BNB_API_03001", result);
                }
                if (resultJson != null && "pay.validate.sign.error".equals(resultJson.get("message"))) {
                    throw new SDKException("BNB_API_03002", result);
                }
                if (resultJson != null && "pay.sign.fail".equals(resultJson.get("message"))) {
                    throw new SDKException("BNB_API_03003", result);
                }
                throw new SDKException("BNB_API_03999", result);
            }
            //获取字节码
            fileEntity.setBytes(readBinary(httpConn.getInputStream()));
            //获取开放平台文件的Md5信息
            Map<String, String> rspHeaders = getResponseHeaders(httpConn);
            // getResponseHeaders keeps only five names, matched in exact case, so any header that
            // is absent or differs in case yields null here.
            fileEntity.setMd5(rspHeaders.get(BNBPlutoOpenHttpNetConst.X_GW_FILE_MD5));
            fileEntity.setMd5Sign(rspHeaders.get(BNBPlutoOpenHttpNetConst.X_GW_FILE_MD5_SIGN));
            fileEntity.setTraceId(rspHeaders.get(BNBPlutoOpenHttpNetConst.X_B3_TRACEID));
            fileEntity.setContentType(rspHeaders.get(BNBPlutoOpenHttpNetConst.HTTP_CONTENT_TYPE));
            // Null when there is no Content-Disposition or it cannot be parsed.
            fileEntity.setFileName(getFileName(rspHeaders));
            // 更改会话Id
            saveSessionId(httpConn);
            return fileEntity;
        } catch (Exception e) {
            throw e;
        } finally {
            close(in);
            close(out);
            // Stamped even when an exception is thrown; 0 means no status was read.
            fileEntity.setHttpCode(httpCode);
        }
    }

    /**
     * 获取文件名。
     *
     * @param rspHeaders 响应头部
     * @return String
     */
    private static String getFileName(Map<String, String> rspHeaders) {
        // Any exception while parsing is caught and turned into a null name rather than failing
        // the download.
        try {
            //获取相应头部中的消息
            String disposition = rspHeaders.get(BNBPlutoOpenHttpNetConst.CONTENT_DISPOSITION);
            //如果为空，认为没有返回的内容
            if (Utils.isEmpty(disposition)) {
                return null;
            }
            //格式：Content-Disposition: inline; filename="logo.gif"，表示文件名为logo.gif
            int index = disposition.indexOf("filename=");
            // Worked example: 'attachment; filename="report.csv"' is cut here to
            // 'filename="report.csv"'. It has no ";" left, and it ends as report.csv once the
            // prefix and quotes are removed. A trailing part such as '; size=10' would be cut at
            // its ";".
            if (index > -1) {
                disposition = disposition.substring(index);
            }
            index = disposition.indexOf(";");
            if (index > -1) {
                disposition = disposition.substring(0, index);
            }
            // Every double quote is removed, including any inside the name itself.
            return disposition.trim().replaceFirst("filename=", "").replace("\"", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取响应头部消息Map<头部名,头部值>。
     *
     * @param httpConn 连接器
     * @return Map<头部名, 头部值>
     */
    public static Map<String, String> getResponseHeaders(HttpURLConnection httpConn) {
        //封装响应头部的Map
        Map<String, String> headers = new HashMap<String, String>();
        //头部有多个参数，Map<String, List<String>>的key为参数名
        Map<String, List<String>> headerFields = httpConn.getHeaderFields();
        // getHeaderFields lists the status line under a null key, which the equals checks below
        // never match.
        Set<String> keys = headerFields.keySet();
        for (String key : keys) {
            // Names are compared with equals, so a header that arrives as, for example,
            // "content-type" is not kept.
            if (BNBPlutoOpenHttpNetConst.X_GW_FILE_MD5.equals(key) ||
                    BNBPlutoOpenHttpNetConst.X_GW_FILE_MD5_SIGN.equals(key) ||
                    BNBPlutoOpenHttpNetConst.X_B3_TRACEID.equals(key) ||
                    BNBPlutoOpenHttpNetConst.CONTENT_DISPOSITION.equals(key) ||
                    BNBPlutoOpenHttpNetConst.HTTP_CONTENT_TYPE.equals(key)) {
                //参数值可能有多个，只取第一个
                List<String> values = headerFields.get(key);
                // Only the first value of a repeated header is kept; an empty value list adds no
                // entry.
                if (values != null && values.size() > 0) {
                    String value = values.get(0);
                    headers.put(key, value);
                }
            }
        }
        return headers;
    }

    /**
     * 获取错误响应流，没有响应体的错误响应按空消息读取。
     *
     * @param httpConn 连接器
     * @return InputStream
     */
    private static InputStream getErrorStream(HttpURLConnection httpConn) {
        InputStream errorStream = httpConn.getErrorStream();
        // Returns zero bytes instead of a null stream, so both the line reader and readBinary can
        // read the 500 body without a null check.
        return errorStream == null ? new ByteArrayInputStream(new byte[0]) : errorStream;
    }

    /**
     * 读取开放平台返回的文件流。
     *
     * @param streamIn 输入流
     * @return byte[]
     * @throws Exception 读取异常
     */
    private static byte[] readBinary(InputStream streamIn) throws Exception {
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new BufferedInputStream(streamIn);
            // Starts with a 10 KB buffer that grows as needed, so the whole response is held in
            // memory.
            out = new ByteArrayOutputStream(1024 * 10);
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Closing the buffered wrapper also closes the connection stream passed in.
            close(in);
            close(out);
        }
    }

    /**
     * 释放资源，关闭流对象并忽略关闭时的异常
     *
     * @param closeable 需要关闭的流对象
     */
    private static void close(Closeable closeable) {
        // Accepts null so callers can close streams that were never opened. Close failures are
        // swallowed so they do not replace the result or an exception already being thrown.
        if (closeable != null) {
            try {
                //因为InputStream , OutputStream 都实现了closeable接口
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 保存会话Id
     *
     * @param httpConn 连接
     */
    private static void saveSessionId(HttpURLConnection httpConn) {
        // getHeaderField returns the last Set-Cookie value when several are sent, and only that
        // one is examined.
        String cookies = httpConn.getHeaderField(BNBPlutoOpenHttpNetConst.HTTP_SET_COOKIE);
        if (cookies == null) {
            return;
        }
        //Cookie以";"分割，每项为name=value
        String[] cookieValues = cookies.split(";");
        // Items are not trimmed, so in "GW_SESSION=abc; Path=/" the second name is " Path".
        // GW_SESSION is matched when it starts the header or follows ";" with no space.
        for (String cookie : cookieValues) {
            // Splits on the first "=" only, so a value that contains "=" (Base64 padding) is kept whole.
            String[] array = cookie.split("=", 2);
            String name = "";
            String value = "";
            if (array.length > 1) {
                name = array[0];
                value = array[1];
            } else {
                // An item without "=" keeps an empty value and therefore never updates the
                // session.
                name = array[0];
            }
            //网关Session
            if (BNBPlutoOpenHttpNetConst.GW_SESSION.equals(name) && !Utils.isEmpty(value)) {
                // Replaces the static id for every later request from any caller. An empty value
                // leaves the previous id in place.
                gwSessionId = value;
            }
        }
    }
}
