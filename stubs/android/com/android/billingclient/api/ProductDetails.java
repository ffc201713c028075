/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** A product as the stand-in's store lists it: the queried id, at its one price. */
public class ProductDetails {
    static final String PRICE = "2.99 EUR";
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public static class PricingPhase {
        public String getFormattedPrice() {
            return PRICE;
        }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return List.of(new PricingPhase());
        }
    }

    public static class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return PRICE;
        }
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? List.of(new SubscriptionOfferDetails()) : null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }
}
