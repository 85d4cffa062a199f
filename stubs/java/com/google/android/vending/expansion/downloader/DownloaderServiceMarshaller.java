// Stand-in for Google's APK expansion downloader library: the download service's end of the Messenger link.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    /** The launcher's handle on the service: each call becomes a message to the service. */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger replyTo) {
                // Flags and the client messenger travel in arg1 and replyTo here. The library's
                // proxy packs them into the message's Bundle instead, so these messages match only
                // this stub's own receiving end.
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }

    /** The service's stub: turns the messages back into calls on the service. */
    public static IStub CreateStub(final IDownloaderService service) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_REQUEST_PAUSE_DOWNLOAD:
                            service.requestPauseDownload();
                            break;
                        case MSG_REQUEST_CONTINUE_DOWNLOAD:
                            service.requestContinueDownload();
                            break;
                        case MSG_SET_DOWNLOAD_FLAGS:
                            service.setDownloadFlags(msg.arg1);
                            break;
                        case MSG_REQUEST_CLIENT_UPDATE:
                            service.onClientUpdated(msg.replyTo);
                            break;
                    }
                }
            });

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
