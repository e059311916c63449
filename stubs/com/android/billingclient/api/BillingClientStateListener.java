// Stand-in for the Play Billing client's BillingClientStateListener (store answers unpaid): told
// when the connection to the store is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
