/*
 * Caches three open ids and the OUID status in volatile statics, each filled from
 * IdentifierManager on first use. Reads are not locked, so two threads may both fetch the same
 * value.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keeps the open ids and the OUID status read through IdentifierManager. Each is read when first
 * asked for (an id again while it is empty); updateOpenId and updateOUIDStatus read them anew.
 */
public final class OpenIdUtils {

    private static volatile String sOUID = "";
    private static volatile String sDUID = "";
    private static volatile String sGUID = "";
    /**
     * Boxed so that null can mean not read yet. A false status is cached just like true.
     */
    private static volatile Boolean sOUIDStatus = null;

    public static String getOUID(Context context) {
        // An empty cached id counts as unread, so an empty answer is fetched again on the next
        // call.
        if (TextUtils.isEmpty(sOUID)) {
            sOUID = IdentifierManager.getOUID(context);
        }
        return sOUID;
    }

    public static String getDUID(Context context) {
        if (TextUtils.isEmpty(sDUID)) {
            sDUID = IdentifierManager.getDUID(context);
        }
        return sDUID;
    }

    public static String getGUID(Context context) {
        if (TextUtils.isEmpty(sGUID)) {
            sGUID = IdentifierManager.getGUID(context);
        }
        return sGUID;
    }

    /**
     * Replaces all three ids every time, even ones already cached.
     */
    public static void updateOpenId(Context context) {
        sOUID = IdentifierManager.getOUID(context);
        sDUID = IdentifierManager.getDUID(context);
        sGUID = IdentifierManager.getGUID(context);
    }

    public static boolean getOUIDStatus(Context context) {
        if (sOUIDStatus == null) {
            updateOUIDStatus(context);
        }
        return sOUIDStatus;
    }

    public static void updateOUIDStatus(Context context) {
        sOUIDStatus = IdentifierManager.getOUIDStatus(context);
    }
}
