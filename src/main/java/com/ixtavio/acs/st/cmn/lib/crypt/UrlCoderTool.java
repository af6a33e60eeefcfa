/*
 * Converts strings to and from application/x-www-form-urlencoded form with java.net.URLEncoder and
 * URLDecoder. The one-argument overloads pass "UTF-8" to the two-argument ones, which do the work.
 * Every failure path returns "" rather than null or an exception, so callers cannot tell a failed
 * conversion from empty input.
 */
package com.ixtavio.acs.st.cmn.lib.crypt;

import com.ixtavio.acs.st.cmn.an.logan.LogTool;
import com.ixtavio.acs.st.cmn.lib.ext.StringTool;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL转码工具类
 */
public final class UrlCoderTool {

    private static final String TAG = "UrlCoderTool";

    /**
     * 默认使用UTF-8字符集按照x-www-form-urlencoded规则对字符串进行URL转码
     *
     * @param str 字符串
     * @return 字符串
     */
    public static String encode(final String str) {
        return encode(str, "UTF-8");
    }

    /**
     * 使用指定的字符集按照x-www-form-urlencoded规则对字符串进行URL转码
     *
     * @param str     字符串
     * @param charset 指定的字符集
     * @return 字符串
     */
    public static String encode(final String str, final String charset) {
        // A null or empty string or charset returns "" before the encoder runs.
        if (StringTool.isNullOrEmpty(str) || StringTool.isNullOrEmpty(charset)) {
            return "";
        }
        try {
            // Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(str, charset);
        } catch (Exception e) {
            // An unsupported charset name throws, is logged as a warning, and yields "".
            LogTool.w(TAG, "encode", e);
            return "";
        }
    }

    /**
     * 使用默认UTF-8字符集按照x-www-form-urlencoded规则对字符串进行解码
     *
     * @param str 字符串
     * @return 字符串
     */
    public static String decode(final String str) {
        return decode(str, "UTF-8");
    }

    /**
     * 按照指定的字符集按照x-www-form-urlencoded规则对字符串进行解码
     *
     * @param str     字符串
     * @param charset 指定的字符集
     * @return 字符串
     */
    public static String decode(final String str, final String charset) {
        if (StringTool.isNullOrEmpty(str) || StringTool.isNullOrEmpty(charset)) {
            return "";
        }
        try {
            // "+" decodes back to a space, and a malformed escape such as "%G1" throws and is
            // caught below.
            return URLDecoder.decode(str, charset);
        } catch (Exception e) {
            LogTool.w(TAG, "decode", e);
            return "";
        }
    }
}
