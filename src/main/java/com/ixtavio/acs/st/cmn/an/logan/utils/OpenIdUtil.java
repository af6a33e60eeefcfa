/*
 * Answers every identifier query with a fixed result without reading the given Context: the
 * support and status checks return false, and each ID getter returns an empty string.
 */
package com.ixtavio.acs.st.cmn.an.logan.utils;

import android.content.Context;

public class OpenIdUtil {

    private static final String TAG = "OpenIdUtil";
    private static boolean hasInit = false;

    private static void checkInit(Context context){
        if(!hasInit){
            hasInit = true;
        }
    }

    public static boolean isSupportedOpenId(Context context){
        return false;
    }

    public static String getOUID(Context context){
        return "";
    }

    public static boolean getOUIDStatus(Context context){
        return false;
    }

    public static String getAUID(Context context){
        return "";
    }

    public static String getDUID(Context context){
        return "";
    }

    public static String getGUID(Context context){
        return "";
    }

    public static String getAPID(Context context){
        return "";
    }
}
