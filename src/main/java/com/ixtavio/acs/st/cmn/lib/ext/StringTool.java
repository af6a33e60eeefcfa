/*
 * Only null or length zero counts as empty. A string of spaces is not empty here.
 */
package com.ixtavio.acs.st.cmn.lib.ext;

/**
 * 字符串工具类
 */
public final class StringTool {

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.length() == 0;
    }
}
