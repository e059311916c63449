// Stand-in for the Play Billing client's AcknowledgePurchaseResponseListener (store answers unpaid).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
