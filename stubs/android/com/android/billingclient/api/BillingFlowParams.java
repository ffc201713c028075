/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public static class ProductDetailsParams {
        public static class Builder {
            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
