/*
 * Static identifier lookups that return fixed values: every ID getter returns an empty string and
 * both support checks return false, whatever context is passed.
 */
package com.ixtavio.ad.overseas.base.cmn.logan.utils;

import android.content.Context;

/**
 * Open ID工具类
 */
public class OpenIdUtil {
    private static final String TAG = "OpenIdUtil";

    /**
     * Set to true by checkInit on its first call and never reset.
     */
    private static boolean hasInit = false;

    public static String getGUID(Context context) {
        return "";
    }

    public static String getOUID(Context context) {
        return "";
    }

    public static String getDUID(Context context) {
        return "";
    }

    public static String getAUID(Context context) {
        return "";
    }

    public static String getAPID(Context context) {
        return "";
    }

    public static boolean getOUIDStatus(Context context) {
        return false;
    }

    private static void checkInit(Context context) {
        if(!hasInit){
            hasInit = true;
        }
    }

    public static boolean isSupportedOpenId(Context context) {
        return false;
    }
}
