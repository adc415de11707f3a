// Stand-in for Play Billing (not served by any registry): no store here; always unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3;

    private static final List<String> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchasedProductIds);
    }

    public BillingClient(Context c, PurchasesUpdatedListener l) {
        listener = l;
    }

    /** A copy of the products bought (only tests add any). */
    public List<String> queryPurchases() {
        return new ArrayList<>(PURCHASES);
    }

    /** No store to pay in: reports BILLING_UNAVAILABLE on the main looper. */
    public void launchBillingFlow(Activity a, String productId) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPurchasesUpdated(BILLING_UNAVAILABLE, Collections.<String>emptyList()));
    }

    /** For tests: records a purchase. */
    public static void addPurchaseForTest(String productId) {
        PURCHASES.add(productId);
    }

    /** For tests: forgets all purchases. */
    public static void clearPurchasesForTest() {
        PURCHASES.clear();
    }
}
