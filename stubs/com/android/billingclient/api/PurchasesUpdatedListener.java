// Stand-in for the Play Billing client's PurchasesUpdatedListener (store answers unpaid): the
// store's purchase callback; purchases is null when there are none.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
