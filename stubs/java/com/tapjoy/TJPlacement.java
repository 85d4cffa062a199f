// Stand-in for the Tapjoy SDK's placement: content is there for a connected user with an id; showing it opens the
// offer wall, which the user closes at once.
package com.tapjoy;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mContentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public boolean isContentAvailable() {
        return mContentAvailable;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected() || Tapjoy.getUserID() == null) {
            mListener.onRequestFailure(this, new TJError(-1, Tapjoy.isConnected() ? "no user id" : "not connected"));
            return;
        }
        mContentAvailable = true;
        mListener.onRequestSuccess(this);
        mListener.onContentReady(this);
    }

    public void showContent() {
        if (!mContentAvailable) {
            mListener.onRequestFailure(this, new TJError(-1, "no content"));
            return;
        }
        mContentAvailable = false;
        mListener.onContentShow(this);
        mListener.onContentDismiss(this);
    }
}
