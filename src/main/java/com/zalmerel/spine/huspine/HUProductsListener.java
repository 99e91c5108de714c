/*
 * Callback for launchProducts; a failed request still calls it, with an empty list.
 */
package com.zalmerel.spine.huspine;

import java.util.List;

/** Gets the app's products: maps with identifier, currency, price and, where listed, SkuDetails. */
public interface HUProductsListener {
    void onGetProducts(List products);
}
