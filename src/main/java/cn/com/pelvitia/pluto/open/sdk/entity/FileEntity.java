/*
 * Carries one download result: the content with its MD5 hex, the gateway's signature over that
 * MD5, the file name and the content type. The status fields, such as getApiErrCode, are inherited
 * from AbstractEntity. getBytes and setBytes pass the array itself, not a copy, so changing it
 * later changes the entity.
 */
package cn.com.pelvitia.pluto.open.sdk.entity;

/**
 *  文件下载实体类
 */
public class FileEntity extends AbstractEntity {
	/**
	 * 文件内容
	 */
	private byte[] bytes;
	/**
	 * 文件MD5
	 */
	private String md5;
	/**
	 * 网关对文件MD5的签名
	 */
	private String md5Sign;
	/**
	 * 文件名
	 */
	private String fileName;
	/**
	 * 响应内容类型
	 */
	private String contentType;

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMd5Sign() {
		return md5Sign;
	}

	public void setMd5Sign(String md5Sign) {
		this.md5Sign = md5Sign;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
