/*
 * Builds each key from 16 independent draws over the 62 letters and digits of CHARS, using one
 * SecureRandom shared by all callers.
 */
package cn.com.pelvitia.pluto.open.sdk.security;

import java.security.SecureRandom;

public class GeneratesSecretKeyTools {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * 16位, UTF-8字节即AES-128密钥
     */
    private static final int KEY_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 每次调用生成新的随机密钥
     */
    public static String generatesSecretKey() {
        StringBuilder sb = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            // nextInt(62) returns 0 to 61, always a valid index into CHARS; SecureRandom allows
            // concurrent use.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
