/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> products;

    BillingFlowParams(List<ProductDetailsParams> products) {
        this.products = products;
    }

    public static class ProductDetailsParams {
        String productId;

        public static class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productId = productDetails.getProductId();
                return this;
            }

            /**
             * The offer token is dropped in this stub; the real builder keeps it to choose the
             * subscription offer that is bought.
             */
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static class Builder {
        private List<ProductDetailsParams> list = List.of();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = list;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(list);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
