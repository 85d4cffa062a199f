/*
 * Holds one merchandise item's data: name, reference code, SKU, amount, extra text, subscription
 * term and a type. The full constructor sets the fields and package-private getters read them.
 * getTypeId and toString report the type as its fixed integer code, not as the enum name.
 */
package org.cocos2dx.plugin;

public class SRMerchandiseWrapper {

    private String name;
    private String referenceCode;
    private String sku;
    private long amount;
    private String extra;
    private String subscriptionTerm;
    private SRMerchandiseWrapper.MerchandiseType type;

    public SRMerchandiseWrapper(String name, String referenceCode, String sku, long amount, String extra, String subscriptionTerm, MerchandiseType type) {
        this.name = name;
        this.referenceCode = referenceCode;
        this.sku = sku;
        this.amount = amount;
        this.extra = extra;
        this.subscriptionTerm = subscriptionTerm;
        this.type = type;
    }

    /**
     * Leaves every reference field null and amount at 0, so getTypeId and toString throw
     * NullPointerException here because they dereference type.
     */
    public SRMerchandiseWrapper() {

    }

    String getName(){
        return name;
    }
    String getReferenceCode(){
        return referenceCode;
    }
    String getSku(){
        return sku;
    }
    long getAmount() {
        return amount;
    }
    String getSubscriptionTerm(){
        return subscriptionTerm;
    }
    String getExtra() {
        return extra;
    }

    MerchandiseType getType() {
        return type;
    }

    /**
     * Returns the explicit code from the constructor argument, so BUNDLE gives 2.
     */
    int getTypeId() {
        return type.getOrd();
    }

    @Override
    public String toString() {
        return "SRMerchandiseWrapper{" +
                "name : " + name +
                ", ReferenceCode : " + referenceCode +
                ", SKU : " + sku +
                ", Amount : " + Long.toString(amount) +
                ", SubscriptionTerm : " + subscriptionTerm +
                ", Extra : " + extra +
                ", Type : " + type.getOrd() +
                "}";
    }

    public enum MerchandiseType {
        BASE(0),
        ADJUSTMENT(1),
        BUNDLE(2);

        /**
         * Stored per constant, so a constant's code does not change if the constants are
         * reordered, unlike ordinal().
         */
        private final int ord;
        MerchandiseType(int ord) {
            this.ord = ord;
        }

        public int getOrd() {
            return ord;
        }
    }
}
