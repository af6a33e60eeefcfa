/*
 * URL-encodes and decodes strings with java.net.URLEncoder and URLDecoder, defaulting to UTF-8; a
 * null or empty source or charset, and any failure, all yield "", so callers never get null or an
 * exception.
 */
package com.ixtavio.ad.overseas.base.cmn.crypt;

import com.ixtavio.ad.overseas.base.cmn.ext.StringTool;
import com.ixtavio.ad.overseas.base.utils.CmnLogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL 字符串编解码
 */
public final class UrlCoderTool {
    private static final String TAG = "UrlCoderTool";

    /** 编码*/
    public static String encode(String input) {
        return encode(input, "UTF-8");
    }

    /** 编码*/
    public static String encode(String source, String charset) {
        if (StringTool.isNullOrEmpty(source) || StringTool.isNullOrEmpty(charset))
            return "";

        String encodeStr = "";

        try {
            // Form encoding turns spaces into "+" and reserved bytes into %XX, so "a b&c" encodes
            // to "a+b%26c".
            encodeStr = URLEncoder.encode(source, charset);
        } catch (Exception e) {
            CmnLogUtils.w(TAG, "encode", e);
            encodeStr = "";
        }

        return encodeStr;
    }

    /** 解码 */
    public static String decode(String input) {
        return decode(input, "UTF-8");
    }

    /** 解码 */
    public static String decode(String source, String charset) {
        if (StringTool.isNullOrEmpty(source) || StringTool.isNullOrEmpty(charset))
            return "";

        String decodeStr = "";

        try {
            // An unknown charset or a malformed escape such as "%G1" throws; the catch logs it and
            // returns "".
            decodeStr = URLDecoder.decode(source, charset);
        } catch (Exception e) {
            CmnLogUtils.w(TAG, "decode", e);
            decodeStr = "";
        }

        return decodeStr;
    }
}
