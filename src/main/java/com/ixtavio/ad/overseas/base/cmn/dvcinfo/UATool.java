/*
 * Supplies user-agent strings: the JVM http.agent property, and a WebView user agent cached in a
 * static field. The cached value comes from SharePrefsUtil, or from WebSettings when nothing is
 * stored. One background thread per process then saves the current WebSettings value, so later
 * starts read it from storage.
 */
package com.ixtavio.ad.overseas.base.cmn.dvcinfo;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.ixtavio.ad.overseas.base.cmn.dvcinfo.utils.SharePrefsUtil;
import com.ixtavio.ad.overseas.base.utils.CmnLogUtils;

/**
 * UA相关工具类
 */
public class UATool {
    private static final String TAG = "UATool";

    /**获取系统UA*/
    public static String getSysUA() {
        try {
            // System.getProperty returns null when http.agent is unset; only an exception is
            // turned into "".
            return System.getProperty("http.agent");
        } catch (Exception e) {
            CmnLogUtils.w(TAG, "getUA", e);
            return "";
        }
    }

    /**WEB浏览器标识 */
    private static volatile boolean sWebUAUpdated = false;
    private static volatile String sWebUA = "";
    private static final byte[] GET_WEB_UA_LOCK = new byte[0];

    /**
     * 获取WEB浏览器标识,优先使用缓存值,并在后台线程中刷新缓存
     */
    public static String getWebUA(final Context context) {
        System.currentTimeMillis();
        if (null != context) {
            try {
                // Only the application context is kept, because the background thread captures it.
                final Context appContext = context.getApplicationContext();
                if (TextUtils.isEmpty(sWebUA)) {
                    // Double-checked locking: the volatile read above skips the lock once a value
                    // is cached, and the recheck stops two threads from both loading it.
                    synchronized (GET_WEB_UA_LOCK) {
                        if (TextUtils.isEmpty(sWebUA)) {
                            sWebUA = SharePrefsUtil.getWebUA(appContext);
                            if (TextUtils.isEmpty(sWebUA)) {
                                sWebUA = WebSettings.getDefaultUserAgent(appContext);
                            }
                            // 更新
                            if (!sWebUAUpdated) {
                                sWebUAUpdated = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String webUA = WebSettings
                                                    .getDefaultUserAgent(appContext);
                                            if (!TextUtils.isEmpty(webUA)) {
                                                SharePrefsUtil.setWebUA(appContext, webUA);
                                            }
                                        } catch (Exception e) {
                                            CmnLogUtils.w(TAG, "getWebUA", e);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                CmnLogUtils.w(TAG, "getWebUA", e);
            }
        }
        // Covers a null context on first use and a null value loaded above, so the method never
        // returns null.
        if (null == sWebUA) {
            sWebUA = "";
        }
        return sWebUA;
    }
}
