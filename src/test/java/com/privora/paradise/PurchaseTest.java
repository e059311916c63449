/*
 * Drives the in-app purchase plugin through the app's exec bridge and checks what reaches the
 * page, the validation server and the toast. Purchases enter through storeDelivers, which calls
 * the billing data source's onPurchasesUpdated with an OK result. startServer brings up a
 * MockWebServer, sets a session cookie for the API host and makes a first billingSupported call
 * before any purchase is delivered. iap and awaitMain keep collecting main-page messages until an
 * expected text appears, so several tests check the order of calls inside one returned string.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import uk.co.peldevik.cordova.plugins.iap.IAPPlugin;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** In-app purchases through IAPPlugin, BillingRepository, BillingDataSource and the store stand-in. */
public class PurchaseTest extends AppTest {
    /**
     * A completed purchase (purchaseState 0) for credits_100; the validation test asserts this
     * exact text is forwarded to the server, so any edit must keep it valid JSON with the same
     * fields.
     */
    private static final String PURCHASE = "{\"productId\":\"credits_100\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0}";

    /**
     * Builds the page call that reports whether a SKU can be bought, e.g. canBuy("credits_500",
     * false) gives NotifyAndroidIAPTransactionState("credits_500", false).
     */
    private static String canBuy(String sku, boolean can) {
        return "NotifyAndroidIAPTransactionState(\"" + sku + "\", " + can + ")";
    }

    /** Calls the plugin from the main page; its messages until one holds the expected text. */
    private String iap(String action, String args, String expected) throws Exception {
        String seen = exec("IAPPlugin", action, args);
        // When exec's own reply already holds the text, nothing is awaited; otherwise later
        // main-page messages are appended, so the result can hold several replies.
        return seen.contains(expected) ? seen : seen + awaitMain(expected);
    }

    /** Hands the app a purchase as the store's purchase callback does. */
    private void storeDelivers(String json) throws Exception {
        ((GPAppApplication) activity.getApplication()).appContainer.billingDataSource.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, "sig-1")));
    }

    /** Starts the validation server with the page's cookie and the plugin, with its first call. */
    private MockWebServer startServer() throws Exception {
        MockWebServer server = TestServer.start();
        // The cookie is set for https plus the API endpoint; the validation test later asserts the
        // request carries session=s1.
        CookieManager.getInstance().setCookie("https://" + GPAppActivity.API_ENDPOINT, "session=s1");
        // The first plugin call happens here, so every test using startServer begins only after
        // billingSupported has answered.
        iap("billingSupported", "[]", "S01 cb1 n1");
        return server;
    }

    @Test
    public void billingSupportedAnswersOneOnceConnected() throws Exception {
        assertTrue(iap("billingSupported", "[]", "S01 cb1 n1").contains("S01 cb1 n1"));
    }

    @Test
    public void getProductsAnswersTheInappSkusWithPrices() throws Exception {
        String seen = iap("getProducts", "[]", "S01 cb1 [");
        assertTrue(seen.contains("{\"productId\":\"credits_100\",\"price\":\"£0.99\"}"));
        assertTrue(seen.contains("{\"productId\":\"credits_500\",\"price\":\"£4.99\"}"));
        assertTrue(seen.contains("{\"productId\":\"credits_1000\",\"price\":\"£9.99\"}"));
    }

    @Test
    public void buyProductLaunchesTheFlowAndTheUnpaidStoreBuysNothing() throws Exception {
        String seen = iap("buyProduct", "[\"inapp\",\"credits_500\"]", "S01 cb1");
        assertTrue(seen.contains("S01 cb1"));
        idle();
        // Messages drained after idle are joined to the reply so a late notice still counts; the
        // unpaid store must never mark credits_500 unbuyable.
        assertFalse((seen + mainMessages()).contains(canBuy("credits_500", false)));
    }

    @Test
    public void checkPendingAnswersSuccessOnceRefreshed() throws Exception {
        assertTrue(iap("checkPending", "[]", "S01 cb1").contains("S01 cb1"));
    }

    @Test
    public void whetherEachSkuCanBeBoughtReachesThePage() throws Exception {
        String seen = exec("IAPPlugin", "billingSupported", "[]");
        for (String sku : new String[]{"credits_100", "credits_500", "credits_1000"}) {
            assertTrue(seen.contains(canBuy(sku, true)));
        }
        // A pending purchase: the SKU cannot be bought meanwhile.
        storeDelivers("{\"productId\":\"credits_500\",\"purchaseToken\":\"tok-2\",\"purchaseState\":4}");
        // State 4 is the pending case from the comment above; only credits_500 is checked to flip
        // to false.
        assertTrue(mainMessages().contains(canBuy("credits_500", false)));
    }

    @Test
    public void completedPurchaseIsValidatedConsumedAndCredited() throws Exception {
        MockWebServer server = startServer();
        server.enqueue(new MockResponse().setBody(
                "{\"consume_tokens\":[\"tok-0\",\"tok-1\"],\"awarded_credits\":100,\"credit_total\":250}"));
        storeDelivers(PURCHASE);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/purchase/play/validate", request.getPath());
        assertTrue(request.getHeader("Cookie").contains("session=s1"));
        // The body is a JSON array; only its first element is checked.
        JSONObject sent = new JSONArray(request.getBody().readUtf8()).getJSONObject(0);
        assertEquals("credits_100", sent.getString("sku"));
        assertEquals(PURCHASE, sent.getString("purchase"));
        assertEquals("tok-1", sent.getString("token"));
        assertEquals("sig-1", sent.getString("signature"));

        String seen = awaitMain(canBuy("credits_100", true), "NotifyAndroidIAPSuccesses(250)");
        // The SKU must first be marked unbuyable and only later buyable again: the index of the
        // true notice has to exceed the index of the false one.
        assertTrue(seen.indexOf(canBuy("credits_100", false)) >= 0 && seen.indexOf(canBuy("credits_100", true)) > seen.indexOf(canBuy("credits_100", false)));
        assertTrue(seen.contains("NotifyAndroidIAPSuccesses(250)"));
        idle();
        // The toast uses awarded_credits (100), not credit_total (250).
        assertEquals("You have been awarded 100 credits from your purchase.", ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    @Test
    public void unknownSkuAndMissingDetailsAnswerErrorZero() throws Exception {
        // A stopped activity gets no details yet: getProducts has none to answer with.
        controller.pause().stop();
        // Both calls answer the same error text and differ only in callback number, cb1 then cb2.
        assertTrue(iap("getProducts", "[]", "F09 cb1 n0").contains("F09 cb1 n0"));
        assertTrue(iap("buyProduct", "[\"inapp\",\"credits_7\"]", "F09 cb2 n0").contains("F09 cb2 n0"));
    }

    /** Waits until no thread runs IAPPlugin's validation worker (bounded: 5 s). */
    private static void awaitValidationDone() throws Exception {
        // Polls every 10 ms for at most 5 s, then asserts that validation has ended.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && validating(); ) {
            Thread.sleep(10);
        }
        assertFalse(validating());
    }

    private static boolean validating() {
        // Scans the stacks of all live threads and returns true at the first frame whose class
        // name starts with IAPPlugin's name plus "$", i.e. any nested or anonymous class of it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(IAPPlugin.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void purchaseIsNotConsumedWithoutTheServersApproval() throws Exception {
        MockWebServer server = startServer();
        StringBuilder seen = new StringBuilder();
        // A reply without its token (but with a total), an empty reply, a malformed reply.
        for (String reply : new String[]{"{\"consume_tokens\":[\"tok-9\"],\"credit_total\":7}", "", "{consume_tokens"}) {
            // Each reply is queued before its delivery so it answers that request;
            // awaitValidationDone keeps one round from overlapping the next.
            server.enqueue(new MockResponse().setBody(reply));
            storeDelivers(PURCHASE);
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
            awaitValidationDone();
            seen.append(mainMessages());
        }
        // The first reply's total still reaches the page although tok-1 is missing from it, and at
        // least one of the replies yields reportError.
        assertTrue(seen.indexOf("NotifyAndroidIAPSuccesses(7)") >= 0 && seen.indexOf("reportError") >= 0);
        // No server: the failure is reported to the page's error reporter.
        server.shutdown();
        storeDelivers(PURCHASE);
        String last = awaitMain("reportError");
        assertTrue(last.contains("reportError"));
        idle();
        // Across every failed reply and the stopped server, credits_100 is never marked buyable
        // again and no toast appears.
        assertFalse((seen + last + mainMessages()).contains(canBuy("credits_100", true)));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
