/*
 * Static facade that hands callers identifier strings and flags from OpenIdUtils, GAIDUtils,
 * GoogleAdIdUtils and IdentifierManager without letting an exception escape. Each getter returns a
 * default (empty string or false) when the context is null, and otherwise passes on the
 * application context rather than the caller's context. Any exception is logged as a warning under
 * the class tag and swallowed, and the getter then falls back to the same default. Call
 * setOpenIdProvider before the first IdentifierManager query, such as isSupportedOpenId, because
 * after that query the provider can no longer be replaced.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.acs.st.cmn.an.logan.LogTool;

/**
 * @description: 核心类，对外提供获取广告标识符的接口
 */
public final class IdTool {

    private static final String TAG = "IdTool";

    /**
     * IdentifierManager keeps only the first non-null provider, and only if no earlier query has
     * already installed its default.
     */
    public static void setOpenIdProvider(IOpenIdProvider provider) {
        IdentifierManager.setOpenIdProvider(provider);
    }

    public static String getOUID(Context context) {
        String ouid = "";
        try {
            if (context != null) {
                ouid = OpenIdUtils.getOUID(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        // TextUtils.isEmpty treats null as empty, so a null from OpenIdUtils becomes "" here and
        // callers never receive null.
        if (!TextUtils.isEmpty(ouid)) {
            return ouid;
        } else {
            return "";
        }
    }


    public static String getDUID(Context context) {
        String duid = "";
        try {
            if (context != null) {
                duid = OpenIdUtils.getDUID(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        if (!TextUtils.isEmpty(duid)) {
            return duid;
        } else {
            return "";
        }
    }


    public static String getGUID(Context context) {
        String guid = "";
        try {
            if (context != null) {
                guid = OpenIdUtils.getGUID(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        if (!TextUtils.isEmpty(guid)) {
            return guid;
        } else {
            return "";
        }
    }


    public static void updateOpenId(Context context) {
        try {
            // Unlike the getters, this method passes the context on as given, without a null check
            // or conversion to the application context.
            OpenIdUtils.updateOpenId(context);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
    }


    public static boolean isSupportedOpenId(Context context) {
        boolean result = false;
        try {
            if (context != null) {
                result = IdentifierManager.isSupportedOpenId(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return result;
    }


    public static void updateGAID(Context context) {
        try {
            GAIDUtils.updateGAID(context);
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }

    }


    public static String getGAID(Context context) {
        String gaid = "";
        try {
            if (context != null) {
                gaid = GAIDUtils.getGAID(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        if (!TextUtils.isEmpty(gaid)) {
            return gaid;
        } else {
            return "";
        }
    }

    public static boolean getGAIDStatus(Context context) {
        boolean gaidStatus = false;
        try {
            if (context != null) {
                gaidStatus = GAIDUtils.getGAIDStatus(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        }
        return gaidStatus;
    }

    /**
     * Reads GoogleAdIdUtils directly instead of going through GAIDUtils. It returns the id only
     * when info is non-null and the id is non-empty, and otherwise returns "".
     */
    public static String getGAIDSync(Context context) {
        try {
            if (context != null) {
                GoogleAdIdUtils.AdInfo info = GoogleAdIdUtils.getGoogleAdInfo(context.getApplicationContext());
                if (info != null && !TextUtils.isEmpty(info.getId())) {
                    return info.getId();
                }
            }
        } catch (Exception e) {
            LogTool.w(TAG, "getGAIDSync", e);
        }
        return "";
    }


    public static boolean getOUIDStatus(Context context) {
        boolean result = false;
        try {
            if (context != null) {
                // The status is read before updateOUIDStatus runs, so the value returned is the
                // one seen before this update call.
                result = OpenIdUtils.getOUIDStatus(context.getApplicationContext());
                OpenIdUtils.updateOUIDStatus(context.getApplicationContext());
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);

        }
        return result;
    }
}
