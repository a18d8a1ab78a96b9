/*
 * Plain holder for one merchant app's settings, beside the key material it inherits from
 * BNBOpenApiKeyStore. Each setter stores its value unchecked, including null or a wrong length, so
 * validation is left to the code that reads the bean.
 */
package cn.com.pelvitia.pluto.open.sdk.entity;

/**
 *  商户应用信息, 签名私钥与验签公钥沿用 {@link BNBOpenApiKeyStore}
 */
public class BNBOpenAppBean extends BNBOpenApiKeyStore {
	/**
	 * 商户应用id, 10位数字
	 */
	private String appId;
	/**
	 * 签名算法, 目前仅支持RSA2
	 */
	private String signType;
	/**
	 * 报文加密算法, 加密接口为O2
	 */
	private String openType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}
}
