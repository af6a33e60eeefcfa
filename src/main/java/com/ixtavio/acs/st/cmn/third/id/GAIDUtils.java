/*
 * Caches the advertising id and its limit-ad-tracking flag in volatile statics. Both are filled
 * through one synchronized updateGAID that asks GoogleAdIdUtils.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keeps the GAID and its status (the limit-ad-tracking flag) from Google's advertising-id service.
 * Both are read when first asked for; updateGAID reads them anew. Off the main thread only.
 */
public final class GAIDUtils {

    private static volatile String sGaid = "";
    private static volatile boolean sLimitAdTracking = false;

    public static String getGAID(Context context) throws Exception {
        // An empty id counts as not read, so on a device with no id this binds to the service
        // again on every call.
        if (TextUtils.isEmpty(sGaid)) {
            updateGAID(context);
        }
        return sGaid;
    }

    public static boolean getGAIDStatus(Context context) throws Exception {
        if (TextUtils.isEmpty(sGaid)) {
            updateGAID(context);
        }
        return sLimitAdTracking;
    }

    public static synchronized void updateGAID(Context context) throws Exception {
        GoogleAdIdUtils.AdInfo info = GoogleAdIdUtils.getGoogleAdInfo(context);
        // The flag is written before the id, so a reader that sees a non-empty id also sees its
        // flag.
        sLimitAdTracking = info.isLimitAdTrackingEnabled();
        sGaid = info.getId() != null ? info.getId() : "";
    }
}
