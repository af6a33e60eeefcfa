package com.ixtavio.acs.st.cmn.lib.crypt;

import android.util.Base64;

import com.ixtavio.acs.st.cmn.lib.ext.StringTool;

/**
 * Base64加解密工具类
 */
public final class Base64Tool {
    private static final String TAG = "Base64Tool";

    /**
     * 字节数组进行base64编码的方法
     *
     * @param src 字节数组
     * @return Base64后的字符串
     */
    public static String encodeToString(final byte[] src) {
        // NO_WRAP keeps output on one line with no trailing newline. Null input gives "", not
        // null.
        return src != null ? Base64.encodeToString(src, Base64.NO_WRAP) : "";
    }

    /**
     * 字符串进行base64编码的方法
     *
     * @param src 字符串
     * @return Base64后的字符串
     */
    public static String encodeToString(final String src) {
        // Text becomes bytes in the platform default charset, so decoding must use the same
        // charset to round-trip.
        return !StringTool.isNullOrEmpty(src) ? encodeToString(src.getBytes()) : "";
    }

    /**
     * 字节数组进行base64解码的方法
     *
     * @param src 字节数组
     * @return Base64解码后的字符串
     */
    public static String decodeToString(final byte[] src) {
        // Malformed Base64 is not caught here. The IllegalArgumentException from Base64.decode
        // reaches the caller.
        return src != null ? new String(Base64.decode(src, Base64.NO_WRAP)) : "";
    }

    /**
     * 字符串进行base64解码的方法
     *
     * @param src 字符串
     * @return Base64解码后的字符串
     */
    public static String decodeToString(final String src) {
        return !StringTool.isNullOrEmpty(src) ? decodeToString(src.getBytes()) : "";
    }

    /**
     * 字节数组进行base64编码的方法
     *
     * @param src 字节数组
     * @return Base64编码后的字节数组
     */
    public static byte[] encode(final byte[] src) {
        // Byte-array variants map null to null.
        return src != null ? Base64.encode(src, Base64.NO_WRAP) : null;
    }

    /**
     * 字节数组进行base64解码的方法
     *
     * @param src 字节数组
     * @return Base64解码后的字节数组
     */
    public static byte[] decode(final byte[] src) {
        return src != null ? Base64.decode(src, Base64.NO_WRAP) : null;
    }
}
