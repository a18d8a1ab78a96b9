/*
 * Names the HTTP headers and fixed values that the SDK's network layer sends and reads: gateway
 * app identity, request time and nonce, data encryption and digest, file MD5 checks, session
 * cookie and trace id. Most are protected, so only this package and subclasses reach them; the
 * sign-version pair is public. BNBPlutoOpenHttpNetUtil sets X-GW-APP-ID, X-GW-OPEN-SDK-VERSION
 * (with VERSION), X-GW-NONCE, X-GW-TIME, X-GW-TIME-OFFSET and X-GW-SIGN-SDK-VERSION on every
 * request.
 */
package cn.com.pelvitia.pluto.open.sdk.net;

/**
 * Http请求服务常量工具
 */
public class BNBPlutoOpenHttpNetConst {
    /**
     * SDK当前版本
     */
    protected final static String VERSION = "1.0.0";
    // GW APP相关的HEAD参数
    protected final static String X_GW_APP_MAIN_ID = "X-GW-APP-MAIN-ID";
    protected final static String X_GW_APP_ID = "X-GW-APP-ID";
    protected final static String X_GW_APP_AUTH_TOKEN = "X-GW-APP-AUTH-TOKEN";

    // GW时间相关
    protected final static String X_GW_TIME = "X-GW-TIME";
    protected final static String X_GW_TIME_OFFSET = "X-GW-TIME-OFFSET";
    protected final static String X_GW_NONCE = "X-GW-NONCE";

    //GW HEAD加密相关的参数
    protected final static String X_GW_DATA_ENCRYPT_VERSION = "X-GW-DATA-ENCRYPT-VERSION";
    protected final static String X_GW_DATA_ENCRYPT_ID = "X-GW-DATA-ENCRYPT-ID";
    protected final static String X_GW_DATA_ENCRYPT_TOKEN = "X-GW-DATA-ENCRYPT-TOKEN";
    protected final static String X_GW_DATA_DIGEST = "X-GW-DATA-DIGEST";


    // GW 新增两个header参数
    protected final static String X_GW_BACK_HTTP_METHOD = "X-GW-BACK-HTTP-METHOD";
    protected final static String X_GW_API_VERSION = "X-GW-API-VERSION";

    // GW OPEN 新增的sdk版本号
    protected final static String X_GW_OPEN_SDK_VERSION = "X-GW-OPEN-SDK-VERSION";

    // GW CHANNEL，内外网上传端号
    protected final static String X_GW_DEVICE_NO = "X-GW-DEVICE-NO";
    // GW 文件下载时校验MD5的header
    protected final static String X_GW_FILE_MD5 = "X-GW-FILE-MD5";
    /**
     * download copies these two, X-B3-TraceId, Content-Type and Content-Disposition from the
     * response. Its filter compares names with equals, so the letter case written here must match
     * what the server sends.
     */
    protected final static String X_GW_FILE_MD5_SIGN = "X-GW-FILE-MD5-SIGN";

    //HTTP 内容类型
    protected final static String HTTP_CONTENT_TYPE = "Content-Type";
    //HTTP USER AGENT
    protected final static String HTTP_USER_AGENT = "User-Agent";

    //GW 新增的签名方式
    public final static String SIGN_SDK_VERSION = "V2";
    //GW 新增的签名方式的标志
    public final static String X_GW_SIGN_SDK_VERSION = "X-GW-SIGN-SDK-VERSION";

    // 会话Cookie及报文链路追踪id
    protected final static String HTTP_SET_COOKIE = "Set-Cookie";
    /**
     * Sent as "GW_SESSION=<id>" once a session id has been saved from a Set-Cookie response
     * header.
     */
    protected final static String HTTP_COOKIE = "Cookie";
    protected final static String X_B3_TRACEID = "X-B3-TraceId";
    protected final static String GW_SESSION = "GW_SESSION";

    /**
     * download reads this header and keeps its filename= part as the file name.
     */
    protected final static String CONTENT_DISPOSITION = "Content-Disposition";
}
