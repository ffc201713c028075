/*
 * Refreshes the two premium flags in shared preferences from the Play Billing purchases the user
 * currently owns. call() connects a BillingClient only when the network is up. Once setup
 * succeeds, it clears both flags, queries subscriptions and then one-time purchases, and sets a
 * flag back to true for each matching product id. It then closes the connection. All of this runs
 * on billing callbacks after call() has already returned.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.Callable;

import app.media.util.HttpUtils;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

public final class BillingPurchaseChecker implements Callable, PurchasesUpdatedListener {
    final Context context;

    public BillingPurchaseChecker(final Context context) {
        this.context = context;
    }

    @Override
    public Void call() {

        if (HttpUtils.isNetworkAvailable(context)) {

            // This object is registered as the purchases-updated listener. The connection is
            // asynchronous, so everything after it happens in the callbacks below.
            final BillingClient billingClient = BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Code 0 is BillingResponseCode.OK. On any other result neither flag is
                    // touched, and the values from the last successful check remain.
                    if (billingResult.getResponseCode() == 0) {
                        // Both flags are cleared before querying, so a product the queries no
                        // longer return does not keep its flag. Until the queries come back,
                        // readers see false.
                        PrefsHelper.putValue(context, "premium", false);
                        PrefsHelper.putValue(context, "premium_select", false);
                        // Subscriptions are queried first. The in-app query is chained from their
                        // handler, so the two run one after the other on the same connection.
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult1, purchases) -> {
                            handleSubscriptionPurchases(billingClient, billingResult1, purchases);
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }

                private void handleSubscriptionPurchases(BillingClient billingClient, BillingResult billingResult, List<Purchase> purchases) {

                    for (final Purchase purchase : purchases) {
                        final List<String> products = purchase.getProducts();
                        for (String product : products) {
                            // Only the subscription premium id counts here, and it sets the same
                            // premium flag as the one-time product.
                            if (product.equals(context.getString(ProductIds.productId_premium)))
                                PrefsHelper.putValue(context, "premium", true);
                        }
                    }

                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult1, purchases1) -> {
                        handleInAppPurchases(billingClient, billingResult1, purchases1);
                    });
                }

                // This is the last step in the chain: it handles one-time purchases, then closes
                // the connection.
                private void handleInAppPurchases(BillingClient billingClient, BillingResult billingResult, List<Purchase> purchases2) {

                    for (final Purchase purchase : purchases2) {
                        final List<String> products = purchase.getProducts();
                        for (String product : products) {
                            if (product.equals(context.getString(ProductIds.productId_premium_onetime)))
                                PrefsHelper.putValue(context, "premium", true);
                            // The lifetime product sets premium_select, not premium, so a user who
                            // owns only it keeps premium false.
                            if (product.equals(context.getString(ProductIds.productId_premium_lifetime)))
                                PrefsHelper.putValue(context, "premium_select", true);
                        }
                    }

                    // This is where the client is released, after both queries have run.
                    if (billingClient.isReady())
                        billingClient.endConnection();
                }
            });
        }
        return null;
    }

    /**
     * New purchases are not acted on here; the flags change only when call() runs again.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {

    }
}
