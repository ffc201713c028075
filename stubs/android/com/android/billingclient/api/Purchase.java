/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    private final String productId;
    private final String token;
    boolean acknowledged;

    /** For tests only (see BillingClient.setTestPurchases). */
    public Purchase(String productType, String productId, String token) {
        this.productType = productType;
        this.productId = productId;
        this.token = token;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return token;
    }
}
