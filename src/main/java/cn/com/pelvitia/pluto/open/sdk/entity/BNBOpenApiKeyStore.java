/*
 * Holds one key pair in two forms: each key as a Base64 string and as a java.security key object.
 * The four setters are independent, so nothing keeps the string and object forms in step. A caller
 * that changes one form must set the other itself, or the two can describe different keys.
 */
package cn.com.pelvitia.pluto.open.sdk.entity;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 *  密钥信息基础存储类
 */
public class BNBOpenApiKeyStore {
	/**
	 * 开放平台私钥字符串
	 */
	private String privateKeyBase64;
	/**
	 * 开放平台私钥实体
	 */
	private PrivateKey privateKeyVo;
	/**
	 * 开放平台公钥字符串
	 */
	private String publicKeyBase64;
	/**
	 * 开放平台公钥实体
	 */
	private PublicKey publicKeyVo;

	public String getPrivateKeyBase64() {
		return privateKeyBase64;
	}

	public void setPrivateKeyBase64(String privateKeyBase64) {
		this.privateKeyBase64 = privateKeyBase64;
	}

	public PrivateKey getPrivateKeyVo() {
		return privateKeyVo;
	}

	public void setPrivateKeyVo(PrivateKey privateKeyVo) {
		this.privateKeyVo = privateKeyVo;
	}

	public String getPublicKeyBase64() {
		return publicKeyBase64;
	}

	public void setPublicKeyBase64(String publicKeyBase64) {
		this.publicKeyBase64 = publicKeyBase64;
	}

	public PublicKey getPublicKeyVo() {
		return publicKeyVo;
	}

	public void setPublicKeyVo(PublicKey publicKeyVo) {
		this.publicKeyVo = publicKeyVo;
	}
}
