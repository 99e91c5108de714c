package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play store: it gives a product's details only where a caller listed
 * them, and answers every purchase unpaid. Only a test's own call to answer() makes it answer
 * paid or cancelled by the user.
 */
public class PlayStore {
    public static final int UNPAID = 0, PAID = 1, CANCELLED = 2;
    private static final Map<String, SkuDetails> listed = new HashMap<String, SkuDetails>();
    private static int answer = UNPAID;

    public static void list(SkuDetails details) { listed.put(details.getSku(), details); }
    public static SkuDetails details(String sku) { return listed.get(sku); }
    public static void answer(int purchaseAnswer) { answer = purchaseAnswer; }
    public static int buy(String sku) { return answer; }

    public static void reset() {
        listed.clear();
        answer = UNPAID;
    }
}
