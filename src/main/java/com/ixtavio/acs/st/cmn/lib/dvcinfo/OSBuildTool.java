/*
 * Reads the device model, brand, manufacturer, build strings and Android version from
 * android.os.Build. Each String getter returns "" in place of a null field, so callers never
 * receive null from these String getters.
 */
package com.ixtavio.acs.st.cmn.lib.dvcinfo;

import android.content.Context;
import android.os.Build;

/**
 * 系统Build信息工具类
 */
public final class OSBuildTool {
    private static final String TAG = "OSBuildTool";

    /**
     * 获取手机型号
     */
    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /**
     * 获取安卓版本
     */
    public static int getAnVerCode() {
        // SDK_INT is a primitive int, so it needs no null fallback; on Android 10, for example, it
        // is 29.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取安卓系统版本名称
     */
    public static String getAnVerName() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    /**
     * 手机品牌
     */
    public static String getBrand() {
        return Build.BRAND != null ? Build.BRAND : "";
    }

    /**
     * 制造厂商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    }

    /**
     * 获取设备显示的版本包（在系统设置中显示为版本号）
     */
    public static String getDisplay() {
        return Build.DISPLAY != null ? Build.DISPLAY : "";
    }

    /**
     * 设备版本号
     */
    public static String getId() {
        return Build.ID != null ? Build.ID : "";
    }

    /**
     * 手机序号，始终返回空字符串
     */
    public static String getSerial(final Context context) {
        // The context argument is not read, and no serial value is queried.
        return "";
    }

}
