// Stand-in for the Play Billing client's ConsumeResponseListener (store answers unpaid).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
