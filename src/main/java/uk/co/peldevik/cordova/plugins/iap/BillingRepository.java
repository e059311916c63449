package uk.co.peldevik.cordova.plugins.iap;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.SkuDetails;

/**
 * The products the app sells, and what the plugin asks of the billing data source.
 */
public class BillingRepository {

    /**
     * Credit packs, bought in-app and consumed once the server has validated them.
     */
    public static final String[] INAPP_SKUS = { "credits_100", "credits_500", "credits_1000" };
    public static final String[] SUBSCRIPTION_SKUS = {};
    public static final String[] AUTO_CONSUME_SKUS = { "credits_100", "credits_500", "credits_1000" };
    public static final String[] NON_CONSUMABLE_SKUS = {};

    private final BillingDataSource billingDataSource;

    public BillingRepository(BillingDataSource billingDataSource)
    {
        this.billingDataSource = billingDataSource;
    }

    /**
     * The store's details for a SKU, empty until they arrive.
     */
    public LiveData<SkuDetails> getSkuDetails(String sku)
    {
        return billingDataSource.getSkuDetails(sku);
    }

    /**
     * True when the SKU's details are known and it is neither owned nor pending.
     */
    public LiveData<Boolean> canPurchase(String sku)
    {
        return billingDataSource.canPurchase(sku);
    }

    /**
     * Starts buying a SKU. The type is the one the page names; the SKU's details already carry
     * it, so it is not otherwise used.
     *
     * @return whether the billing flow was launched; false for a SKU without details
     */
    public boolean buySku(Activity activity, String sku, String type)
    {
        return billingDataSource.launchBillingFlow(activity, sku);
    }

    /**
     * Refreshes the purchases from the store and runs onRefreshed once they have been handled.
     */
    public void refreshPurchasesAsync(Runnable onRefreshed)
    {
        billingDataSource.refreshPurchasesAsync(onRefreshed);
    }
}
