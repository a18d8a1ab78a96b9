/*
 * Checked exception that keeps its code apart from the message, so callers can branch on
 * getErrorCode. With a detail string the message reads "code: detail", e.g. "BNB_API_03999: raw
 * reply". The one-argument and cause constructors use the bare code as the message and leave
 * getErrorMessage null.
 */
package cn.com.pelvitia.pluto.open.sdk.exception;

/**
 * SDK异常, 携带错误码(BNB_API_xxxxx)
 */
public class SDKException extends Exception {
    /**
     * 错误码
     */
    private final String errorCode;
    /**
     * 错误信息, 如网关返回的原始报文
     */
    private final String errorMessage;

    public SDKException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
        this.errorMessage = null;
    }

    public SDKException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public SDKException(String errorCode, Throwable cause) {
        super(errorCode, cause);
        this.errorCode = errorCode;
        this.errorMessage = null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
