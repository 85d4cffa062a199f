// Stand-in for the Amazon Appstore SDK's Product.
package com.amazon.device.iap.model;

/**
 * Keeps these five fields only; the Appstore SDK's Product also offers getSmallIconUrl.
 */
public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        mSku = sku;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
