/*
 * Shared literals: charset name, the only handled sign type and open type.
 */
package cn.com.pelvitia.pluto.open.sdk;

public class BNBPlutoOpenSdkConst {
    public static final String UTF_8 = "UTF-8";

    public static final String SIGN_TYPE_RSA2 = "RSA2";

    public static final String SECRET_TYPE_O2 = "O2";
}
