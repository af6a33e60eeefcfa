// Stand-in for Google Play services' advertising-id service: answers the id and limit-ad-tracking calls on its binder from its preferences.
package com.google.android.gms.ads.identifier.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.UUID;

public class AdvertisingIdService extends Service {
    public static final String PREFS = "advertising_id_service";
    /** The device's advertising id; made once when first asked for. */
    public static final String KEY_ID = "adid";
    /** The user's "opt out of ads personalisation" setting. */
    public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING = 2;

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != GET_ID && code != IS_LIMIT_AD_TRACKING) {
                return false;
            }
            data.enforceInterface(DESCRIPTOR);
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            reply.writeNoException();
            if (code == GET_ID) {
                String id = prefs.getString(KEY_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_ID, id).commit();
                }
                reply.writeString(id);
            } else {
                reply.writeInt(prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false) ? 1 : 0);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
