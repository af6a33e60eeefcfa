/*
 * Stores the web UA string in the private prefs file ad_overseas_dvcinfo. Reading returns an empty
 * string when nothing was saved, and saving with apply updates memory at once while the disk write
 * happens in the background.
 */
package com.ixtavio.ad.overseas.base.cmn.dvcinfo.utils;

import android.content.Context;

/**
 * 设备信息的本地缓存
 */
public final class SharePrefsUtil {
    private static final String PREFS_NAME = "ad_overseas_dvcinfo";
    private static final String KEY_WEB_UA = "web_ua";

    public static String getWebUA(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_WEB_UA, "");
    }

    public static void setWebUA(Context context, String webUA) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_WEB_UA, webUA).apply();
    }
}
