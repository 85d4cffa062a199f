/*
 * Looks up the advertising ID and its flag. It first calls AnalyticsData.getAdvertisingIdInfo. If
 * that gives null or an empty ID, it binds directly to the Google Play services advertising ID
 * service. That fallback binds with an explicit intent and blocks on
 * GoogleAdvertisingServiceConnection until the binder arrives. It wraps the binder through
 * GoogleAdvertisingInfoBinder.create, makes one transaction each for the ID and the getEnabled
 * flag, then unbinds. Any failure in the fallback yields null rather than an exception.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.AnalyticsData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GoogleAdvertisingIDUtil {
    // For google advertising ID.
    private static final String ADVERTISING_ID_SERVICE_NAME =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        // first use normal method to get google advertising ID.
        AnalyticsData.AdvertisingIdInfo advertisingIdInfo = AnalyticsData.getAdvertisingIdInfo(context);

        // The null check must come first, because isAdvertisingIDEmpty returns false for a null
        // info.
        if (advertisingIdInfo == null || isAdvertisingIDEmpty(advertisingIdInfo)){
            // if get failed or the advertising ID is empty, retry using backup method
            advertisingIdInfo = getAdvertisingIDByBackupMethod(context);
        }
        return advertisingIdInfo;
    }

    private static boolean isAdvertisingIDEmpty(AnalyticsData.AdvertisingIdInfo advertisingIDInfo) {
        // A null or zero-length advertisingId counts as empty, so an info object carrying "" still
        // triggers the fallback.
        return advertisingIDInfo != null && TextUtils.isEmpty(advertisingIDInfo.advertisingId);
    }

    private static AnalyticsData.AdvertisingIdInfo getAdvertisingIDByBackupMethod(Context ctx){
        try {
            return queryAdvertisingIDFromService(ctx);
        } catch (Throwable t) {
            return null;
        }
    }

    private static AnalyticsData.AdvertisingIdInfo queryAdvertisingIDFromService(Context ctx) {
        AnalyticsData.AdvertisingIdInfo advertisingIdInfo;
        GoogleAdvertisingServiceConnection connection = new GoogleAdvertisingServiceConnection();
        final Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // Tracks whether unbindService is still owed for this connection.
        boolean bound = false;

        try {
            // An exception from bindService is treated the same as bindService returning false, so
            // the method returns null without waiting.
            bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            // ignore
        }

        if (bound) {
            try {
                // getBinder blocks until onServiceConnected delivers the binder through the queue.
                // A null binder makes create return null, and the following getId call then fails
                // into the catch below.
                GoogleAdvertisingInfo adInterface = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder
                        .create(connection.getBinder());
                // getEnabled(true) sends 1 as the int argument of transaction 2.
                advertisingIdInfo = new AnalyticsData.AdvertisingIdInfo(
                        adInterface.getId(), adInterface.getEnabled(true));
            } catch (Throwable t) {
                advertisingIdInfo = null;
            } finally {
                // Unbinding in finally releases the connection whether the query succeeded or
                // threw. Resetting bound stops the later check from unbinding twice.
                if (bound) {
                    ctx.unbindService(connection);
                    bound = false;
                }
            }
        } else {
            advertisingIdInfo = null;
        }

        if (bound) {
            ctx.unbindService(connection);
        }

        return advertisingIdInfo;
    }

    private static class GoogleAdvertisingServiceConnection implements ServiceConnection {
        /**
         * Hands the binder from the connection callback to the thread blocked in getBinder.
         */
        private final BlockingQueue<IBinder> mBinderQueue = new LinkedBlockingQueue<IBinder>();
        boolean mConsumed = false;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                mBinderQueue.put(iBinder);
            } catch (Throwable t) {
                // ignore
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }

        public IBinder getBinder() throws InterruptedException {
            // The connection is single-use: a second getBinder call throws IllegalStateException
            // instead of waiting on an already drained queue.
            if (mConsumed) {
                throw new IllegalStateException();
            }
            mConsumed = true;
            return mBinderQueue.take();
        }
    }

    private interface GoogleAdvertisingInfo extends IInterface {
        String getId() throws RemoteException;
        boolean getEnabled(boolean z) throws RemoteException;

        /**
         * Holds both sides of the protocol: create builds the client view, and onTransact decodes
         * calls when an implementation runs as the service.
         */
        abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {
            public static GoogleAdvertisingInfo create(IBinder iBinder){
                if (iBinder == null){
                    return null;
                }
                // If the binder belongs to this process and already implements the interface, it
                // is used directly. Otherwise calls go through the parcel-based proxy.
                IInterface iInterface = iBinder.queryLocalInterface(ADVERTISING_ID_SERVICE_NAME);
                if (iInterface instanceof GoogleAdvertisingInfo){
                    return (GoogleAdvertisingInfo) iInterface;
                }
                return new GoogleAdvertisingInfoImplementation(iBinder);
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
                // Codes 1 and 2 must match the codes the proxy sends. Any other code goes to
                // Binder's default handling.
                switch (code) {
                    case 1:
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                        String id = getId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return true;
                    case 2:
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                        // The int argument is decoded as zero for false and anything else for
                        // true, mirroring the proxy's encoding.
                        boolean enable = getEnabled(0 != data.readInt());
                        reply.writeNoException();
                        reply.writeInt(enable ? 1 : 0);
                        return true;
                }
                return super.onTransact(code, data, reply, flag);
            }

            private static class GoogleAdvertisingInfoImplementation implements GoogleAdvertisingInfo {
                private final IBinder mBinder;

                GoogleAdvertisingInfoImplementation(IBinder iBinder) {
                    mBinder = iBinder;
                }

                @Override
                public IBinder asBinder() {
                    return mBinder;
                }

                @Override
                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        // The interface token must come first so that enforceInterface on the
                        // receiving side accepts the call.
                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        mBinder.transact(1, data, reply, 0);
                        // readException rethrows an exception the remote side recorded, before the
                        // string is read.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        // Both parcels are recycled even when transact or readException throws.
                        reply.recycle();
                        data.recycle();
                    }
                }

                public boolean getEnabled(boolean z) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        data.writeInt(z ? 1 : 0);
                        mBinder.transact(2, data, reply, 0);
                        reply.readException();
                        // Any nonzero reply int is read as true.
                        return 0 != reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }

}
