// Stand-in for Google Play in-app billing: a purchase of a SKU. No store here: it answers unpaid
// (onFailed) unless the private flag `paid` is set, which only test code does (by reflection).
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PlayStoreBilling {
    public interface Listener {
        void onPurchased(String transactionId);

        void onFailed(String message);
    }

    private static boolean paid = false;

    /** Answers on the main looper, as the store's result comes back to the activity. */
    public static void purchase(Activity activity, final String sku, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paid) {
                    listener.onPurchased("GPA." + UUID.randomUUID());
                } else {
                    listener.onFailed("Purchase not completed: payment declined");
                }
            }
        });
    }
}
