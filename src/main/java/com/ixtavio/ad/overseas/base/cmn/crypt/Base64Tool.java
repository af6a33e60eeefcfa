/*
 * Base64 helpers over android.util.Base64, always with NO_WRAP so the output has no line breaks.
 * The string overloads turn text into bytes and hand it to the byte overloads; null or empty input
 * gives "", while the byte-array methods return null for null input.
 */
package com.ixtavio.ad.overseas.base.cmn.crypt;

import android.util.Base64;

import com.ixtavio.ad.overseas.base.cmn.ext.StringTool;

/**
 * Base64编解码
 */
public final class Base64Tool{

    private static final String TAG="Base64Tool";

    /**
     * Base64编码
     */
    public static String encodeToString(byte[] bytes) {
        if (null != bytes)
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        else
            return "";
    }

    /**
     * Base64编码
     */
    public static String encodeToString(String str) {
        if(!StringTool.isNullOrEmpty(str)) {
            // getBytes uses the platform default charset, so "hi" becomes bytes 0x68 0x69 and
            // encodes to "aGk=".
            return encodeToString(str.getBytes());
        } else {
            return "";
        }
    }

    /**
     * Base64解码
     */
    public static String decodeToString(byte[] bytes) {
        if(null != bytes) {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here; the decoded bytes are read back with the default charset.
            return new String(Base64.decode(bytes, Base64.NO_WRAP));
        } else {
            return "";
        }
    }

    /**
     * Base64解码
     */
    public static String decodeToString(String str) {
        if(!StringTool.isNullOrEmpty(str)) {
            return decodeToString(str.getBytes());
        } else {
            return "";
        }
    }

    /**
     * Base64Bytes编码
     */
    public static byte[] encode(byte[] input) {
        if(null != input)
            return Base64.encode(input, Base64.NO_WRAP);
        else
            return null;
    }

    /**
     * Base64Bytes解码
     */
    public static byte[] decode(byte[] input) {
        if(null != input)
            return Base64.decode(input, Base64.NO_WRAP);
        else
            return null;
    }
}
