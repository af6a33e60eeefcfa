/*
 * Holds one process-wide open-id provider and routes every identifier query through it. A caller
 * may install a provider once with setOpenIdProvider. Otherwise the first query installs
 * DefaultOpenIdProvider, which reports unsupported and returns empty values, and from then on
 * setOpenIdProvider is refused. Each query first runs checkInit so that the provider's init runs
 * once. The five string getters return the provider's value only when isSupported is true.
 * Exceptions are logged and replaced with "" or false, and the string getters also log the elapsed
 * milliseconds and the result.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.Context;

import com.ixtavio.acs.st.cmn.an.logan.LogTool;

/**
 * @description: 设备匿名化标识符调用统一对外接口
 */

public class IdentifierManager {
    private static final String TAG = "IdentifierManager";
    /**
     * Null until setOpenIdProvider or the first query fills it. Both writers assign it only while
     * it is null, so once set it is never replaced.
     */
    private static volatile IOpenIdProvider sOpenIdProvider = null;
    /**
     * Set after the first init call and never reset.
     */
    private static volatile boolean hasInit = false;

    public static synchronized void setOpenIdProvider(IOpenIdProvider provider) {
        // For example, if getGUID runs before setOpenIdProvider(p), the default is already
        // installed, this branch logs failure, and p is never used.
        if ((provider != null) && (sOpenIdProvider == null)) {
            LogTool.i(TAG, "setOpenIdProvider success");
            sOpenIdProvider = provider;
        } else {
            LogTool.i(TAG, "setOpenIdProvider failed");
        }
    }

    /**
     * Runs under the class lock, so concurrent first queries install a single default instance.
     */
    private static synchronized IOpenIdProvider getOpenIdProvider() {
        if (sOpenIdProvider == null) {
            sOpenIdProvider = new DefaultOpenIdProvider();
        }
        return sOpenIdProvider;
    }

    public static String getGUID(Context context) {
        String guid = "";
        try {
            long startTime = System.currentTimeMillis();
            checkInit(context);
            // The two getOpenIdProvider calls return the same instance, because the field is never
            // reassigned once set.
            if (getOpenIdProvider().isSupported()) {
                guid = getOpenIdProvider().getGUID(context);
            } else {
                guid = "";
            }
            // costTime covers checkInit as well, so the first query's figure includes the
            // provider's init.
            LogTool.i(TAG, "getGUID costTime=" + (System.currentTimeMillis() - startTime) + " result=" +
                    guid);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return guid;
    }

    public static String getOUID(Context context) {
        String ouid = "";
        try {
            long startTime = System.currentTimeMillis();
            checkInit(context);
            if (getOpenIdProvider().isSupported()) {
                ouid = getOpenIdProvider().getOUID(context);
            } else {
                ouid = "";
            }
            LogTool.i(TAG, "getOUID costTime=" + (System.currentTimeMillis() - startTime) + " result=" +
                    ouid);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return ouid;
    }

    public static String getDUID(Context context) {
        String duid = "";
        try {
            long startTime = System.currentTimeMillis();
            checkInit(context);
            if (getOpenIdProvider().isSupported()) {
                duid = getOpenIdProvider().getDUID(context);
            } else {
                duid = "";
            }
            LogTool.i(TAG, "getDUID costTime=" + (System.currentTimeMillis() - startTime) + " result=" +
                    duid);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return duid;
    }

    /**
     * Returns false both when the provider reports unsupported and when init or isSupported
     * throws.
     */
    public static boolean isSupportedOpenId(Context context) {
        boolean result = false;
        try {
            checkInit(context);
            result = getOpenIdProvider().isSupported();
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        LogTool.i(TAG, "isSupportedOpenId " + result);
        return result;
    }

    public static boolean getOUIDStatus(Context context) {
        boolean result = false;
        long startTime = System.currentTimeMillis();
        try {
            checkInit(context);
            // Not gated by isSupported, so an unsupported custom provider's own status is still
            // returned. The default provider returns false.
            result = getOpenIdProvider().getOUIDStatus(context);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);

        }
        LogTool.i(TAG, "getOUIDStatus costTime=" + (System.currentTimeMillis() - startTime) + " " +
                "result=" + result);
        return result;
    }

    public static String getAUID(Context context) {
        String auid = "";
        try {
            long startTime = System.currentTimeMillis();
            checkInit(context);
            if (getOpenIdProvider().isSupported()) {
                auid = getOpenIdProvider().getAUID(context);
            } else {
                auid = "";
            }
            LogTool.i(TAG, "getAUID costTime=" + (System.currentTimeMillis() - startTime) + " result=" +
                    auid);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return auid;
    }

    public static String getAPID(Context context) {
        String apid = "";
        try {
            long startTime = System.currentTimeMillis();
            checkInit(context);
            if (getOpenIdProvider().isSupported()) {
                apid = getOpenIdProvider().getAPID(context);
            } else {
                apid = "";
            }
            LogTool.i(TAG, "getAPID costTime=" + (System.currentTimeMillis() - startTime) + " result=" +
                    apid);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return apid;
    }


    /**
     * Uses the context of the first query only, and later calls skip init even when they pass a
     * different context.
     */
    private static void checkInit(Context context) {
        if (!hasInit) {
            getOpenIdProvider().init(context);
            hasInit = true;
        }
    }

    /**
     * Fallback used when no provider is set. Its isSupported is false, so the gated getters return
     * "" without calling its getters, which also return "".
     */
    private static class DefaultOpenIdProvider extends IOpenIdProvider {

        @Override
        public String getGUID(Context context) {
            return "";
        }

        @Override
        public String getOUID(Context context) {
            return "";
        }

        @Override
        public String getDUID(Context context) {
            return "";
        }

        @Override
        public String getAUID(Context context) {
            return "";
        }

        @Override
        public String getAPID(Context context) {
            return "";
        }

        @Override
        public void clear(Context context) {
        }

        @Override
        public boolean getOUIDStatus(Context context) {
            return false;
        }

        @Override
        public void init(Context context) {
        }

        @Override
        public boolean isSupported() {
            return false;
        }
    }
}
