package com.privora.paradise;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        controller = Robolectric.buildActivity(GPAppActivity.class).setup();
        idle();
        activity = controller.get();
    }

    /** Runs what was posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
