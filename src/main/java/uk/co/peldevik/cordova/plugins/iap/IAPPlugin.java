/*
 * Connects a Cordova web page to Google Play billing. On startup the plugin registers itself with
 * the app's billing data source and observes, for each in-app SKU, its product details (cached in
 * a concurrent map) and whether it can be bought (pushed to page JavaScript). execute maps four
 * action names to tasks run on the activity's thread pool and reports results through the Cordova
 * callback. consumePurchase posts the purchase to the app's validation endpoint on Cordova's
 * thread pool, then signals success only when the server's reply lists this purchase's token, also
 * showing any awarded credits and forwarding the credit total to the page.
 */
package uk.co.peldevik.cordova.plugins.iap;

import android.webkit.CookieManager;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.privora.paradise.GPAppActivity;
import com.privora.paradise.GPAppApplication;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.curators.UICurator;

public class IAPPlugin extends CordovaPlugin  {

    /**
     * Receives the outcome of consumePurchase; true means the server returned this purchase's
     * token in consume_tokens.
     */
    public interface IAPPluginConsumeCallback
    {
        void onConsumeFinished(boolean success);
    }

    /**
     * Keyed by SKU and written by the observers set up in pluginInitialize, while getProducts
     * reads it on pool threads, so it must tolerate concurrent access.
     */
    private Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();

    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();

        // Assumes the hosting activity is a GPAppActivity; any other activity would make this cast
        // throw.
        GPAppActivity activity =  (GPAppActivity)this.cordova.getActivity();

        GPAppApplication application = (GPAppApplication)activity.getApplication();
        // Hands this plugin instance to the billing data source so that component can reach it
        // later.
        application.appContainer.billingDataSource.providePluginReference(this);

        // Observers are registered on the UI thread with the activity as owner; each update
        // overwrites the map entry for that SKU or re-notifies the page.
        activity.runOnUiThread(() -> {

            for(String product : BillingRepository.INAPP_SKUS)
            {
                application.appContainer.billingRepository.getSkuDetails(product).observe(activity, skuDetails -> skuDetailsMap.put(product, skuDetails));
                application.appContainer.billingRepository.canPurchase(product).observe(activity, (canPurchase) -> handleCanPurchaseSkuUpdate(product, canPurchase));
            }
        });
    }

    /**
     * Builds a JavaScript call with the SKU quoted and the boolean as a literal, e.g. sku
     * coins_100 and true give NotifyAndroidIAPTransactionState("coins_100", true); the try/catch
     * keeps a page without that function from raising an error.
     */
    private void handleCanPurchaseSkuUpdate(String sku, boolean canPurchase)
    {
        GPAppActivity activity =  (GPAppActivity)this.cordova.getActivity();

        if(activity != null)
        {
            String js = "try{NotifyAndroidIAPTransactionState(\""+sku+"\", "+canPurchase+")}catch(error){}";
            activity.getUICurator().sendJavascript(js, UICurator.PaneReference.MAIN);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
    {
        GPAppActivity activity =  (GPAppActivity)this.cordova.getActivity();
        GPAppApplication application = (GPAppApplication)activity.getApplication();

        Runnable task = null;

        // Reports readiness as an integer, 1 when the data source is ready and 0 otherwise.
        if(action.equals("billingSupported"))
        {
            task = () -> {

                boolean ready = application.appContainer.billingDataSource.isReady();
                callbackContext.success(ready ? 1 : 0);
            };

        }
        else if(action.equals("getProducts"))
        {
            task = () -> {

                // No details have been observed yet, so the page gets error(0) instead of an empty
                // list.
                if(skuDetailsMap == null || skuDetailsMap.isEmpty())
                {
                    callbackContext.error(0);
                    return;
                }

                JSONArray productResponseArray = new JSONArray();

                // Produces one object per cached SKU with its id and formatted price string; order
                // follows map iteration, not the order of INAPP_SKUS.
                for(Map.Entry<String, SkuDetails> skuDetailsEntry : skuDetailsMap.entrySet())
                {
                    try {

                        JSONObject productJSON = new JSONObject();
                        productJSON.put("productId", skuDetailsEntry.getKey());

                        SkuDetails sku = skuDetailsEntry.getValue();

                        productJSON.put("price", sku.getPrice());

                        productResponseArray.put(productJSON);
                    }
                    catch (JSONException e)
                    {
                        // A failed entry is only reported and skipped; the remaining products are
                        // still returned.
                        GPAppActivity.reportException(e);
                    }

                }

                callbackContext.success(productResponseArray);
            };

        }
        else if(action.equals("buyProduct"))
        {
            try
            {
                // Arguments are read before a task is created, so malformed input triggers
                // error(0) at once, leaves task null and makes execute return false.
                String productType = args.getString(0);
                String productSku = args.getString(1);

                task = () -> {

                    // Argument order differs here: the page sends type then SKU, while buySku
                    // takes SKU then type.
                    boolean didBuy = application.appContainer.billingRepository.buySku(activity, productSku, productType);

                    if(didBuy)
                    {
                        callbackContext.success();
                    }
                    else
                    {
                        callbackContext.error(0);
                    }

                };

            } catch (JSONException e) {

                callbackContext.error(0);
            }
        }
        else if(action.equals("checkPending"))
        {
            task = () -> {

                // The callback's success method is passed straight through, so whatever
                // refreshPurchasesAsync delivers becomes the page's result.
                application.appContainer.billingRepository.refreshPurchasesAsync(callbackContext::success);
            };
        }

        // Returning true tells Cordova the action was accepted; the actual result arrives later
        // through callbackContext from the pool thread.
        if(task != null)
        {
            activity.getThreadPool().execute(task);
            return true;
        }

        return false;
    }

    public void consumePurchase(final Purchase purchase, final IAPPluginConsumeCallback finishedCallback)
    {
        GPAppActivity activity =  (GPAppActivity)this.cordova.getActivity();

        // Without an activity nothing can be posted to the UI thread, so failure is reported
        // synchronously and no request is made.
        if(activity == null)
        {
            finishedCallback.onConsumeFinished(false);
            return;
        }

        this.cordova.getThreadPool().execute(new Runnable() {

            public void run() {

                // Both outcomes are posted to the UI thread, so finishedCallback runs there rather
                // than on the worker.
                final Runnable onsuccess = () -> finishedCallback.onConsumeFinished(true);
                final Runnable onfailure = () -> finishedCallback.onConsumeFinished(false);

                HttpParams httpParameters = new BasicHttpParams();
                // Connection and socket read timeouts are each 15000 ms, so a stalled server ends
                // in IOException and the failure path.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

                HttpClient client = new DefaultHttpClient(httpParameters);
                String constructedURL = "https://" + GPAppActivity.API_ENDPOINT + "/purchase/play/validate";

                HttpPost post = new HttpPost(constructedURL);
                post.setHeader("Content-type", "application/json");
                // Copies the WebView's cookies for this URL so the request carries the same
                // session as the page.
                post.addHeader("Cookie", CookieManager.getInstance().getCookie(constructedURL));

                StringEntity stringEntity;
                JSONArray array = new JSONArray();

                try
                {
                    JSONObject purchaseRequest = new JSONObject();

                    // Only the first SKU of the purchase is sent; the body is a one-element JSON
                    // array holding sku, raw purchase JSON, token and signature.
                    ArrayList<String> skus = purchase.getSkus();

                    purchaseRequest.put("sku", skus.get(0));
                    purchaseRequest.put("purchase", purchase.getOriginalJson());
                    purchaseRequest.put("token", purchase.getPurchaseToken());
                    purchaseRequest.put("signature", purchase.getSignature());

                    array.put(purchaseRequest);

                }
                catch (JSONException e)
                {
                    GPAppActivity.reportException(e);

                    activity.runOnUiThread(onfailure);

                    return;
                }

                try
                {
                    stringEntity = new StringEntity(array.toString());
                    stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                }
                catch(UnsupportedEncodingException e)
                {
                    GPAppActivity.reportException(e);

                    activity.runOnUiThread(onfailure);

                    return;
                }


                post.setEntity(stringEntity);

                HttpResponse response;
                String responseStr;

                try {

                    // Network errors, including timeouts, are reported and turned into a failed
                    // consume.
                    response = client.execute(post);

                } catch (IOException e) {

                    GPAppActivity.reportException(e);

                    activity.runOnUiThread(onfailure);

                    return;

                }

                // Reading the body can fail in two ways; both are reported and end processing
                // here.
                try {
                    responseStr = EntityUtils.toString(response.getEntity());
                } catch (ParseException e) {
                    GPAppActivity.reportException(e);
                    return;
                } catch (IOException e) {
                    GPAppActivity.reportException(e);
                    return;
                }

                // An empty body has nothing to parse, so processing stops here.
                if(responseStr.length() == 0)
                {
                    return;
                }

                try
                {
                    JSONObject responseJSON = new JSONObject(responseStr);

                    // The purchase is consumed only when the server lists its token
                    if (responseJSON.has("consume_tokens")) {

                        JSONArray tokens = responseJSON.getJSONArray("consume_tokens");

                        // onsuccess is posted once for every entry equal to this purchase's token,
                        // so a token listed twice triggers it twice.
                        for (int i = 0, l = tokens.length(); i < l; i++) {

                            String token = tokens.getString(i);

                            if (token.equals(purchase.getPurchaseToken())) {

                                activity.runOnUiThread(onsuccess);
                            }
                        }
                    }

                    if (responseJSON.has("awarded_credits")) {

                        final int awardedCredits = responseJSON.getInt("awarded_credits");

                        // A zero award shows no toast; any other value, including a negative one,
                        // is shown in the message.
                        if (awardedCredits != 0) {

                            activity.runOnUiThread(new Runnable() {

                                public void run() {
                                    Toasty.normal(activity, "You have been awarded " + awardedCredits + " credits from your purchase.", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }

                    if (responseJSON.has("credit_total")) {
                        int creditTotal = responseJSON.getInt("credit_total");
                        // Sends the total as a numeric literal, e.g. credit_total 250 gives
                        // NotifyAndroidIAPSuccesses(250); the typeof check skips the call when the
                        // page lacks that function.
                        String js = "try{ if(typeof NotifyAndroidIAPSuccesses == 'function'){ NotifyAndroidIAPSuccesses("+creditTotal+");"+" } } catch(e){}";
                        activity.getUICurator().sendJavascript(js, UICurator.PaneReference.MAIN);
                    }

                } catch (JSONException e) {
                    GPAppActivity.reportException(e);
                }
            }
        });
    }
}
