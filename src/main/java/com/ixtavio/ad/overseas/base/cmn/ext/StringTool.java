/*
 * Only null or length zero counts as empty. Whitespace does not.
 */
package com.ixtavio.ad.overseas.base.cmn.ext;

/**
 * 字符串工具
 */
public final class StringTool {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
