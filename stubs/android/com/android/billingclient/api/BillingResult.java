/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? "The Play Store is not available" : "";
    }
}
