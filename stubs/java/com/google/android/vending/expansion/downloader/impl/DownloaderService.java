// Stand-in for Google's APK expansion downloader library: the download service. It asks Play licensing for the
// expansion files; the licensing stand-in refuses, so it reports the unlicensed state and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private Messenger mClientMessenger;
    private int mState = IDownloaderClient.STATE_IDLE;

    /** The app's Base64 licence key(s) that a licensed reply must be signed with. */
    public abstract String[] getPublicKey();

    /** The salt of the obfuscated licence cache. */
    public abstract byte[] getSALT();

    /** The receiver the download alarm wakes; no alarm is set while nothing downloads. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    /** Asks for the expansion files; only a licensed reply verified with the app's key would name them. */
    private void checkLicence() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        new LicenseChecker(this, getSALT(), getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf();
            }
        });
    }

    private void setState(int newState) {
        mState = newState;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClientMessenger = null;
        }
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        checkLicence();
    }

    @Override
    public void setDownloadFlags(int flags) {
        // Nothing downloads here, so there is no network choice to keep.
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        sendState();
    }
}
