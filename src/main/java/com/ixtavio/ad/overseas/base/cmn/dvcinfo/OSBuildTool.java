/*
 * Reads device and OS identifiers from the static android.os.Build fields, putting "" in place of
 * any null string field so callers can use the values without null checks.
 */
package com.ixtavio.ad.overseas.base.cmn.dvcinfo;

import android.content.Context;
import android.os.Build;

/**
 * android build 类搜集
 */
public final class OSBuildTool {

    private static final String TAG = "OSBuildTool";

    /**
     * 获取机器型号
     */
    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /**
     * 获取android版本号
     */
    public static int getAnVerCode() {
        // SDK_INT is a primitive int, so unlike the string getters it needs no null fallback.
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取android版本名
     */
    public static String getAnVerName() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    /**
     * 获取系统品牌名
     */
    public static String getBrand() {
        return Build.BRAND != null ? Build.BRAND : "";
    }

    /**
     * 获取制造商
     */
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    }

    /**
     * 获取内部版本编号
     */
    public static String getDisplay() {
        return Build.DISPLAY != null ? Build.DISPLAY : "";
    }

    /**
     * 获取内部版本ID
     */
    public static String getId() {
        return Build.ID != null ? Build.ID : "";
    }

    /**
     * 不获取序列号,始终返回空串
     */
    public static String getSerial(Context ctx) {
        // The context is not used and no identifier is read, so the result is always empty.
        return "";
    }
}
