package com.android.vending.billing.util;

/** Stand-in for Google Play billing's product details: what the store lists for a product. */
public class SkuDetails {
    private final String sku, currency, price;

    /**
     * Takes the values as given, unlike the Play billing sample's SkuDetails, which parses them
     * from JSON.
     */
    public SkuDetails(String sku, String currency, String price) {
        this.sku = sku;
        this.currency = currency;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getCurrency() { return currency; }
    public String getPrice() { return price; }
}
