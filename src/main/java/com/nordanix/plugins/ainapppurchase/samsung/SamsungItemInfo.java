/*
 * Immutable value holding a SKU, its purchase type and a Samsung item id, with getters and a
 * formatted toString; the constructor hands a null check for each of the three arguments to
 * Common.require, each with a message naming that argument.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.util.Common;

/** Samsung item info */
public class SamsungItemInfo {
    public SamsungItemInfo(String sku, InAppPurchaseType type, String itemId) {
        Common.require(sku != null, "sku == null");
        Common.require(itemId != null, "itemId == null");
        Common.require(type != null, "type == null");

        mSku     = sku;
        mItemId  = itemId;
        mType    = type;
    }

    public String getSku() {
        return mSku;
    }

    public InAppPurchaseType getType() {
        return mType;
    }

    public String getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        // Prints the type between the SKU and the item id, which is not the constructor's argument
        // order: SamsungItemInfo[sku, type, itemId].
        return String.format("SamsungItemInfo[%s, %s, %s]", mSku, mType, mItemId);
    }

    private final String mSku;
    private final String mItemId;
    private final InAppPurchaseType mType;
}
