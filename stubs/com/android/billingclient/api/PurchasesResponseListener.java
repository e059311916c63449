// Stand-in for the Play Billing client's PurchasesResponseListener (store answers unpaid).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
