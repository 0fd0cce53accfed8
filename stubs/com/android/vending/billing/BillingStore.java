/*
 * Stand-in for the store's in-app billing service (not rebuilt here): billing is supported, it keeps the purchases
 * owned, and it answers unpaid, refusing every purchase, unless a test's own call has set it to pay.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public final class BillingStore {
    // sku -> developer payload
    private static final Map<String, String> owned = new HashMap<>();
    private static boolean paying;

    public static boolean isBillingSupported() {
        return true;
    }

    public static synchronized Map<String, String> getOwned() {
        return new HashMap<>(owned);
    }

    public static synchronized boolean buy(String sku, String payload) {
        if (paying)
            owned.put(sku, payload);
        return paying;
    }

    public static synchronized boolean consume(String sku) {
        return owned.remove(sku) != null;
    }

    /** Only a test's own call sets the store to pay. */
    public static synchronized void setPaying(boolean pay) {
        paying = pay;
    }
}
