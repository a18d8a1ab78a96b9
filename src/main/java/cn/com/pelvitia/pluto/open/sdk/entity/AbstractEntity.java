/*
 * Mutable record of one open-platform call: the HTTP status and URL, the trace id, the API error
 * code and message, any caught Throwable, and the raw request, signature and response strings,
 * including an error body. Subclasses add call-specific fields. Every member here is a getter or
 * setter with no checks or conversion, so whatever a caller stores, null included, comes back
 * unchanged. BNBPlutoOpenHttpNetUtil.httpPost fills in the status when it is handed an entity.
 */
package cn.com.pelvitia.pluto.open.sdk.entity;

/**
 *  抽象实体类
 */
public abstract class AbstractEntity {
    /**
     * http 返回状态码
     */
    private int httpCode;
    /**
     * 接口地址
     */
    private String apiUrl;
    /**
     * 接口返回的traceId
     */
    private String traceId;
    /**
     * 接口返回的错误码 {@link cn.com.pelvitia.pluto.open.sdk.exception.ErrorCode}
     */
    private String apiErrCode = "000000";
    /**
     * 接口返回的错误信息
     */
    private String apiErrMsg;
    /**
     * 异常信息对象
     */
    private Throwable throwable;

    /**
     * 请求信息体
     */
    private String reqBody; 
	/**
	 * 请求额外的签名信息
	 */
	private String reqSignMsg; 
	/**
	 * 响应头部信息
	 */
	private String rspHead; 
	/**
	 * 响应信息体
	 */
	private String rspBody; 
	/**
	 * 响应额外的签名信息
	 */
	private String rspSignMsg;

    /**
     * 响应错误信息体
     */
	private String rspErrorBody;

	public String getRspErrorBody() {
		return rspErrorBody;
	}

	public void setRspErrorBody(String rspErrorBody) {
		this.rspErrorBody = rspErrorBody;
	}

	/**
	 * Is 0 until set. httpPost records 0 when the call fails before any status is read, and
	 * otherwise the real status, such as 500.
	 */
	public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Reads "000000" until setApiErrCode is called, so a new entity does not start with a null
     * code.
     */
    public String getApiErrCode() {
        return apiErrCode;
    }

    public void setApiErrCode(String apiErrCode) {
        this.apiErrCode = apiErrCode;
    }

    public String getApiErrMsg() {
        return apiErrMsg;
    }

    public void setApiErrMsg(String apiErrMsg) {
        this.apiErrMsg = apiErrMsg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
    
    public String getReqBody() {
		return reqBody;
	}
	public void setReqBody(String reqBody) {
		this.reqBody = reqBody;
	}
	public String getReqSignMsg() {
		return reqSignMsg;
	}
	public void setReqSignMsg(String reqSignMsg) {
		this.reqSignMsg = reqSignMsg;
	}
	public String getRspHead() {
		return rspHead;
	}
	public void setRspHead(String rspHead) {
		this.rspHead = rspHead;
	}
	public String getRspBody() {
		return rspBody;
	}
	public void setRspBody(String rspBody) {
		this.rspBody = rspBody;
	}
	public String getRspSignMsg() {
		return rspSignMsg;
	}
	public void setRspSignMsg(String rspSignMsg) {
		this.rspSignMsg = rspSignMsg;
	}
}
