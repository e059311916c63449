package uk.co.peldevik.cordova.plugins.iap;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the BillingClient. It connects when created, then publishes the store's details for each
 * known SKU and keeps the set of SKUs that are owned or pending. Answers from the client may come
 * on any thread, so the LiveData they feed is only updated with postValue; canPurchase's mediator
 * runs on the main thread, where its sources deliver, and sets its value there.
 */
public class BillingDataSource implements PurchasesUpdatedListener {

    private final BillingClient billingClient;
    private final List<String> inappSkus;
    private final List<String> subscriptionSkus;
    private final Set<String> autoConsumeSkus;

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsLiveDataMap = new HashMap<>();

    /**
     * Guarded by itself. Every change is posted as a copy to ownedOrPendingSkusLiveData.
     */
    private final Set<String> ownedOrPendingSkus = new HashSet<>();
    private final MutableLiveData<Set<String>> ownedOrPendingSkusLiveData = new MutableLiveData<>(new HashSet<>());

    private volatile IAPPlugin iapPlugin;

    /**
     * @param application the application the client is bound to
     * @param inappSkus the in-app SKUs
     * @param subscriptionSkus the subscription SKUs
     * @param autoConsumeSkus the in-app SKUs that are validated and consumed once purchased
     * @param nonConsumableSkus the in-app SKUs that are kept once purchased; like every purchased
     *                          SKU that is not auto-consumed they stay owned, so the list is not
     *                          kept
     */
    public BillingDataSource(Application application, String[] inappSkus, String[] subscriptionSkus,
                             String[] autoConsumeSkus, String[] nonConsumableSkus)
    {
        this.inappSkus = Arrays.asList(inappSkus);
        this.subscriptionSkus = Arrays.asList(subscriptionSkus);
        this.autoConsumeSkus = new HashSet<>(Arrays.asList(autoConsumeSkus));

        for(String sku : this.inappSkus)
        {
            skuDetailsLiveDataMap.put(sku, new MutableLiveData<>());
        }
        for(String sku : this.subscriptionSkus)
        {
            skuDetailsLiveDataMap.put(sku, new MutableLiveData<>());
        }

        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(billingResult -> {

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                querySkuDetailsAsync(BillingClient.SkuType.INAPP, this.inappSkus);
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, this.subscriptionSkus);
                refreshPurchasesAsync(() -> {});
            }
        });
    }

    /**
     * Gives the data source the plugin that validates purchases before they are consumed.
     */
    public void providePluginReference(IAPPlugin iapPlugin)
    {
        this.iapPlugin = iapPlugin;
    }

    public boolean isReady()
    {
        return billingClient.isReady();
    }

    /**
     * Refreshes the purchases when the client is connected; called from the activity's onResume.
     */
    public void resume()
    {
        if(billingClient.isReady())
        {
            refreshPurchasesAsync(() -> {});
        }
    }

    /**
     * The store's details for a SKU; empty until they arrive. Null for a SKU this source does not
     * know.
     */
    public LiveData<SkuDetails> getSkuDetails(String sku)
    {
        return skuDetailsLiveDataMap.get(sku);
    }

    /**
     * True when the SKU's details are known and the SKU is neither owned nor pending.
     */
    public LiveData<Boolean> canPurchase(String sku)
    {
        LiveData<SkuDetails> skuDetails = skuDetailsLiveDataMap.get(sku);
        MediatorLiveData<Boolean> canPurchase = new MediatorLiveData<>();

        Runnable update = () -> canPurchase.setValue(skuDetails.getValue() != null
                && !ownedOrPendingSkusLiveData.getValue().contains(sku));

        canPurchase.addSource(skuDetails, details -> update.run());
        canPurchase.addSource(ownedOrPendingSkusLiveData, skus -> update.run());

        return canPurchase;
    }

    /**
     * Launches the billing flow for a SKU whose details are known.
     *
     * @return whether the flow was launched
     */
    public boolean launchBillingFlow(Activity activity, String sku)
    {
        LiveData<SkuDetails> skuDetails = skuDetailsLiveDataMap.get(sku);

        if(skuDetails == null || skuDetails.getValue() == null)
        {
            return false;
        }

        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails.getValue())
                .build();

        return billingClient.launchBillingFlow(activity, params).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Asks the store for the in-app purchases, then the subscriptions if there are any, and runs
     * onRefreshed once both answers have been handled.
     */
    public void refreshPurchasesAsync(Runnable onRefreshed)
    {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {

            processPurchaseList(billingResult, purchases, inappSkus);

            if(subscriptionSkus.isEmpty())
            {
                onRefreshed.run();
                return;
            }

            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subsPurchases) -> {

                processPurchaseList(subsResult, subsPurchases, subscriptionSkus);
                onRefreshed.run();
            });
        });
    }

    /**
     * The store's purchase callback. Purchases are only handled when the result is OK; the list is
     * null when there are none (for example when the user cancels).
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
        {
            return;
        }

        for(Purchase purchase : purchases)
        {
            handlePurchase(purchase);
        }
    }

    private void querySkuDetailsAsync(String skuType, List<String> skus)
    {
        if(skus.isEmpty())
        {
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build();

        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {

            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null)
            {
                return;
            }

            for(SkuDetails skuDetails : skuDetailsList)
            {
                MutableLiveData<SkuDetails> liveData = skuDetailsLiveDataMap.get(skuDetails.getSku());

                if(liveData != null)
                {
                    liveData.postValue(skuDetails);
                }
            }
        });
    }

    /**
     * Handles a full purchase list for one type: its purchases are handled and any SKU of that type
     * missing from the list is no longer owned or pending. A failed query changes nothing.
     */
    private void processPurchaseList(BillingResult billingResult, List<Purchase> purchases, List<String> skusOfType)
    {
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
        {
            return;
        }

        Set<String> listedSkus = new HashSet<>();

        for(Purchase purchase : purchases)
        {
            listedSkus.addAll(purchase.getSkus());
        }

        Set<String> unlistedSkus = new HashSet<>(skusOfType);
        unlistedSkus.removeAll(listedSkus);
        setOwnedOrPending(unlistedSkus, false);

        for(Purchase purchase : purchases)
        {
            handlePurchase(purchase);
        }
    }

    /**
     * Records the purchase's SKUs as owned or pending. A purchased auto-consume SKU is validated by
     * the plugin and consumed only once that succeeds; any other purchased SKU stays owned.
     */
    private void handlePurchase(Purchase purchase)
    {
        List<String> skus = purchase.getSkus();
        setOwnedOrPending(skus, true);

        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            return;
        }

        boolean autoConsume = false;
        for(String sku : skus)
        {
            autoConsume |= autoConsumeSkus.contains(sku);
        }

        if(autoConsume)
        {
            // Without the plugin the purchase cannot be validated; it stays owned until a later
            // refresh finds it again.
            IAPPlugin plugin = iapPlugin;
            if(plugin == null)
            {
                return;
            }

            plugin.consumePurchase(purchase, success -> {

                if(!success)
                {
                    return;
                }

                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {

                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        setOwnedOrPending(skus, false);
                    }
                });
            });
        }
    }

    private void setOwnedOrPending(Iterable<String> skus, boolean ownedOrPending)
    {
        synchronized(ownedOrPendingSkus)
        {
            for(String sku : skus)
            {
                if(ownedOrPending)
                {
                    ownedOrPendingSkus.add(sku);
                }
                else
                {
                    ownedOrPendingSkus.remove(sku);
                }
            }
            ownedOrPendingSkusLiveData.postValue(new HashSet<>(ownedOrPendingSkus));
        }
    }
}
