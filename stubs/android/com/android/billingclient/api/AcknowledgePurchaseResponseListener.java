/* Stand-in for Google Play Billing (the Play Store is not here): the called members only. It answers unpaid. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
