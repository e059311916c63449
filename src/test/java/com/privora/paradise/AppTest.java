package com.privora.paradise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Starts the real GPAppActivity and reaches its plugins the way the page does: through the
 * Cordova bridge that each web view exposes to its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowSwitcher.class)
public abstract class AppTest {
    /** Robolectric's ShadowViewAnimator keeps its own displayed child; the next view must follow it. */
    @Implements(ViewSwitcher.class)
    public static class ShadowSwitcher extends ShadowViewAnimator {
        @Implementation
        protected View getNextView() {
            return ((ViewGroup) realView).getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        }
    }

    protected ActivityController<GPAppActivity> controller;
    protected GPAppActivity activity;
    private int callbackId = 0;

    @Before
    public void startApp() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new PageLoads());
        controller = Robolectric.buildActivity(GPAppActivity.class).setup();
        idle();
        activity = controller.get();
    }

    /**
     * Pages never finish loading under Robolectric, and Cordova reports a page that has not loaded
     * within LoadUrlTimeoutValue as failed, from a timer thread, into whichever test runs then. So
     * each activity's first page is finished as a WebView would, and later loads get no timeout.
     */
    private static class PageLoads implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostCreated(Activity created, Bundle state) {
            GPAppActivity activity = (GPAppActivity) created;
            activity.appView.getPreferences().set("LoadUrlTimeoutValue", Integer.MAX_VALUE);
            WebView view = webView(activity.appView);
            String url = shadowOf(view).getLastLoadedUrl();
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** Runs what was posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, moving its clock (Picasso waits on it), until done or 5 s pass. */
    protected static boolean await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * What the page is sent, starting with what a bridge call itself answered, until it holds
     * every text or 5 s pass (background work answers later).
     */
    protected String await(String answered, CordovaWebView page, String... texts) throws Exception {
        StringBuilder seen = new StringBuilder(answered);
        for (int i = 0; i < 500 && !holdsAll(seen, texts); i++, Thread.sleep(10)) {
            seen.append(messages(page));
        }
        return seen.toString();
    }

    protected String awaitMain(String... texts) throws Exception {
        return await("", activity.appView, texts);
    }

    private static boolean holdsAll(StringBuilder seen, String[] texts) {
        for (String text : texts) {
            if (seen.indexOf(text) < 0) {
                return false;
            }
        }
        return true;
    }

    protected static WebView webView(CordovaWebView view) {
        return (WebView) view.getView();
    }

    /** Calls a plugin from the main page and returns the messages queued for the page. */
    protected String exec(String service, String action, String argsJson) throws Exception {
        return exec(activity.appView, service, action, argsJson);
    }

    /** Calls a plugin from the given page; callback ids run cb1, cb2, ... */
    protected String exec(CordovaWebView view, String service, String action, String argsJson) throws Exception {
        callbackId++;
        String messages = bridge(view).exec(secret(view), service, action, "cb" + callbackId, argsJson);
        return messages == null ? "" : messages;
    }

    /** Messages queued for the page since the last read (plugin results and sent scripts). */
    protected String messages(CordovaWebView view) throws Exception {
        idle();
        String messages = bridge(view).retrieveJsMessages(secret(view), false);
        return messages == null ? "" : messages;
    }

    protected String mainMessages() throws Exception {
        return messages(activity.appView);
    }

    protected String paneMessages() throws Exception {
        return messages(activity.paneView);
    }

    private static ExposedJsApi bridge(CordovaWebView view) {
        return (ExposedJsApi) shadowOf(webView(view)).getJavascriptInterface("_cordovaNative");
    }

    /** The bridge secret the page gets when its bridge starts; mode 0 keeps messages queued. */
    private final java.util.Map<CordovaWebView, Integer> secrets = new java.util.HashMap<>();

    private int secret(CordovaWebView view) {
        Integer secret = secrets.get(view);
        if (secret == null) {
            WebView webView = webView(view);
            JsPromptResult result = new JsPromptResult(r -> { });
            String url = shadowOf(webView).getLastLoadedUrl();
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url == null ? "file:///android_asset/www/index.html" : url, "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
            secrets.put(view, secret);
        }
        return secret;
    }
}
