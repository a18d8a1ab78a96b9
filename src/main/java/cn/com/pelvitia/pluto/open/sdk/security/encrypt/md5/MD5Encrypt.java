/*
 * Delegates to Commons Codec's md5Hex, so the result is always 32 characters.
 */
package cn.com.pelvitia.pluto.open.sdk.security.encrypt.md5;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Encrypt {

    /**
     * 计算字节的MD5, 返回小写十六进制字符串
     */
    public static String getMD5(byte[] bytes) {
        return DigestUtils.md5Hex(bytes);
    }
}
