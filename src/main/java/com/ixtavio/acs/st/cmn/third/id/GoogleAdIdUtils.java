/*
 * Gets the advertising id and the limit-ad-tracking flag by binding to the id service, waiting for
 * its binder and making two raw binder transactions. The connection callback hands the binder to
 * the waiting thread through a local queue. The caller blocks for up to ten seconds, and the
 * binding is always released afterwards.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from Google Play services' advertising-id service: binds to it and asks
 * over its binder. Blocks until answered, so it refuses the main thread (the connection arrives
 * there).
 */
public final class GoogleAdIdUtils {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING = 2;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    public static AdInfo getGoogleAdInfo(Context context) throws Exception {
        // onServiceConnected is delivered on the main thread, so waiting there would block that
        // delivery and always end in a timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getGoogleAdInfo called on the main thread");
        }
        // A fresh queue per call keeps concurrent calls from taking each other's binder. A later
        // reconnect only adds an entry that is never read.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // setPackage limits the bind to that one package, so no other app's service can answer the
        // action.
        Intent intent = new Intent(ACTION).setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // When bindService returns false nothing was bound, so this throws before the try and
            // skips unbindService.
            throw new IOException("advertising-id service not available");
        }
        try {
            // Waits at most ten seconds. Null means the connection never arrived.
            IBinder binder = binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new TimeoutException("advertising-id service did not connect");
            }
            return new AdInfo(readId(binder), readLimitAdTracking(binder));
        } finally {
            // Runs on success, timeout and remote failure alike, so the binding is never left
            // open.
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(GET_ID, data, reply, 0);
            // Rethrows an exception written by the service before the id string is read.
            reply.readException();
            // May be null. GAIDUtils turns a null id into an empty string.
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // the call takes a flag; clients send true
            data.writeInt(1);
            binder.transact(IS_LIMIT_AD_TRACKING, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Immutable pair of results. Its constructor is package-private, so only code in this package
     * builds one.
     */
    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
