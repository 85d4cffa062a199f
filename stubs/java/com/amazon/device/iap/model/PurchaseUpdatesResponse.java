// Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Has no user data, unlike the Appstore SDK's PurchaseUpdatesResponse, which offers getUserData.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts, boolean hasMore) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mReceipts = receipts;
        mHasMore = hasMore;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
