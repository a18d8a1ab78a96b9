/*
 * Adds three strings to AbstractEntity's per-call record: an encryption key, plus the encrypted
 * forms of the request and response bodies, which sit beside the plain bodies the base class
 * keeps. It only stores values; nothing here encrypts or decrypts.
 */
package cn.com.pelvitia.pluto.open.sdk.entity;

/**
 *  api实体类
 */
public class ApiEntity extends AbstractEntity {
	/**
	 * 加密密钥
	 */
    private String encryptSecretKey;
	/**
	 * 请求加密信息体
	 */
	private String reqEncryptBody;
	/**
	 * 响应加密信息体
	 */
	private String rspEncryptBody;

    public String getEncryptSecretKey() {
        return encryptSecretKey;
    }

    public void setEncryptSecretKey(String encryptSecretKey) {
        this.encryptSecretKey = encryptSecretKey;
    }

	public String getReqEncryptBody() {
		return reqEncryptBody;
	}

	public void setReqEncryptBody(String reqEncryptBody) {
		this.reqEncryptBody = reqEncryptBody;
	}

	public String getRspEncryptBody() {
		return rspEncryptBody;
	}

	public void setRspEncryptBody(String rspEncryptBody) {
		this.rspEncryptBody = rspEncryptBody;
	}
}
