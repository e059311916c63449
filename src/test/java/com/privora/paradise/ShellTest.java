/*
 * Drives the main activity through Robolectric, using the activity, controller and helpers
 * inherited from AppTest, and checks what a user or the page sees: the splash dialog and both web
 * panes after start, back handling across the side pane and page history, the options menu, how
 * exceptions and page-load errors surface, splash images per screen shape, and lifecycle effects
 * on notifications and web views. Several tests build a fresh activity partway through and assign
 * it to controller and activity, so later assertions in those tests refer to the new instance.
 * KeepRunningOff and shownDialog support the lifecycle and dialog checks.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.ext.EnhancedActivity;

/** The activity shell: start, back, menu, errors, splash and lifecycle. */
public class ShellTest extends AppTest {
    /**
     * The start page; startup and exit-to-login are both expected to leave the main pane on it.
     */
    private static final String INDEX = "file:///android_asset/www/index.html";
    private static final String GAME = "file:///android_asset/www/game.html";

    @Test
    public void startBuildsBothPanesFromConfigAndShowsTheSplash() throws Exception {
        // Setup leaves the splash showing, so it is found among the open dialogs straight away.
        Dialog splash = shownDialog(Dialog.class);
        assertNotNull(splash.findViewById(R.id.splashRoot));

        // Each Cordova view's native view must sit inside its own layout container: the main one
        // in gameContainingView, the side one in sideView.
        assertEquals(R.id.gameContainingView, ((View) activity.appView.getView().getParent()).getId());
        assertEquals(R.id.sideView, ((View) activity.paneView.getView().getParent()).getId());
        // Each pane has its own plugin manager, so a plugin is looked up in the pane whose config
        // loads it.
        assertNotNull(activity.appView.getPluginManager().getPlugin("UtilitiesPlugin"));
        assertNotNull(activity.paneView.getPluginManager().getPlugin("DialogPlugin"));
        assertEquals(INDEX, shadowOf(webView(activity.appView)).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheRightPaneThenStepsBackThroughHistory() {
        WebView main = webView(activity.appView);
        // Tapping the comms toggle opens the right pane; idle() lets the posted UI work run before
        // the pane is checked.
        activity.findViewById(R.id.commsToggleLayout).performClick();
        idle();
        assertEquals(UICurator.PaneReference.RIGHT, activity.getUICurator().getVisiblePane());

        // The first back press only closes the pane and takes no history step on the main page.
        activity.onBackPressed();
        idle();
        assertEquals(UICurator.PaneReference.MAIN, activity.getUICurator().getVisiblePane());
        assertEquals(0, shadowOf(main).getGoBackInvocations());

        // With the pane closed and no history, back still does not call goBack.
        activity.onBackPressed();
        assertEquals(0, shadowOf(main).getGoBackInvocations());

        // Once the web view reports history, back becomes exactly one goBack.
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
    }

    @Test
    public void optionsMenuExitsHelpsAndMinimises() throws Exception {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Leaves the loading screen and loads the game page, so the exit item has something to
        // undo.
        exec("NativeUIPlugin", "hideLoadingScreen", "[]");
        exec("NativeUIPlugin", "showUI", "[false]");
        activity.appView.loadUrl(GAME);
        idle();
        ViewSwitcher switcher = activity.findViewById(R.id.viewSwitcher);
        assertTrue(switcher.getCurrentView() != activity.findViewById(R.id.loadingScreen));

        // Exit to login brings back the loading screen, hides the header bar and reloads the start
        // page.
        activity.onOptionsItemSelected(menu.findItem(R.id.exit_to_login));
        idle();
        assertEquals(activity.findViewById(R.id.loadingScreen), switcher.getCurrentView());
        assertEquals(View.GONE, activity.findViewById(R.id.headerbar).getVisibility());
        assertEquals(INDEX, shadowOf(webView(activity.appView)).getLastLoadedUrl());

        // Help is delivered as a script run in the main page, not as a native screen.
        activity.onOptionsItemSelected(menu.findItem(R.id.help_button));
        assertTrue(mainMessages().contains("$.mobile.changePage('fragments/Help/Tutorials.html');"));

        // Minimise reports the item as handled but must not finish the activity.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.minimise_game)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reportedExceptionsReachThePageEscapedOrCrashReporting() throws Exception {
        mainMessages();
        // The message holds an apostrophe and a newline: they must reach the page as \' and \n
        // inside a single-quoted script string, or the injected script would break.
        GPAppActivity.reportException(new IllegalStateException("it's\nbroken"));
        String script = mainMessages();
        // The second argument is the class and method where the exception was created, here this
        // test.
        assertTrue(script, script.contains("window.errors.reportError('it\\'s\\nbroken', 'ShellTest:reportedExceptionsReachThePageEscapedOrCrashReporting', "));
        assertTrue(script, script.contains("'java.lang.IllegalStateException: it\\'s\\nbroken\\n\\tat "));

        // After destroy there is no page to report to, so the report must land in the
        // crash-reporting log; clearing the log first means only this report can match.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        GPAppActivity.reportException(new IllegalStateException("after destroy"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.throwable != null && "after destroy".equals(log.throwable.getMessage())));
    }

    @Test
    public void pageLoadErrorsShowTheErrorPageOrADialog() throws Exception {
        WebView main = webView(activity.appView);
        WebViewClient client = shadowOf(main).getWebViewClient();
        // A host lookup failure on a started page shows no dialog.
        client.onPageStarted(main, GAME, null);
        client.onReceivedError(main, WebViewClient.ERROR_HOST_LOOKUP, "offline", GAME);
        idle();
        assertNull(shownDialog(AlertDialog.class));

        // A connection failure shows a dialog whose text is the description followed by the
        // failing URL in parentheses, and hides the main web view.
        client.onPageStarted(main, GAME, null);
        client.onReceivedError(main, WebViewClient.ERROR_CONNECT, "net::ERR_FAILED", GAME);
        idle();
        AlertDialog dialog = shownDialog(AlertDialog.class);
        assertEquals("net::ERR_FAILED (" + GAME + ")", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, main.getVisibility());
        // Confirming the dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        String errorPage = "file:///android_asset/www/error.html";
        // A new activity is built because the first is finishing; with errorUrl set, the same
        // failure loads that page instead of showing a dialog.
        controller = Robolectric.buildActivity(GPAppActivity.class).setup();
        activity = controller.get();
        activity.appView.getPreferences().set("errorUrl", errorPage);
        WebView secondMain = webView(activity.appView);
        WebViewClient secondClient = shadowOf(secondMain).getWebViewClient();
        secondClient.onPageStarted(secondMain, GAME, null);
        secondClient.onReceivedError(secondMain, WebViewClient.ERROR_CONNECT, "net::ERR_FAILED", GAME);
        idle();
        assertEquals(errorPage, shadowOf(secondMain).getLastLoadedUrl());
    }

    @Test
    public void exitMessageFromThePageFinishesTheActivity() throws Exception {
        exec("CoreAndroid", "exitApp", "[]");
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashDrawableFollowsTheScreenRatioAndRotation() {
        // Each case pairs screen qualifiers with the expected splash name; the ratio follows from
        // the sizes, e.g. 1920 by 1200 is 16:10 landscape and 800 by 480 is 5:3 landscape.
        String[][] cases = {
                {"w1080dp-h1920dp-port-mdpi", "splash_16_9_xlarge"},
                {"w1920dp-h1200dp-land-mdpi", "splash_landscape_16_10_xlarge"},
                {"w768dp-h1024dp-port-mdpi", "splash_4_3_large"},
                {"w800dp-h480dp-land-mdpi", "splash_landscape_5_3"},
                {"w640dp-h960dp-port-mdpi", "splash_3_2"},
        };
        for (String[] c : cases) {
            // Setting qualifiers changes the activity's resources, so getSplashDrawable is
            // evaluated afresh for each case.
            RuntimeEnvironment.setQualifiers(c[0]);
            assertEquals(c[0], c[1], activity.getResources().getResourceEntryName(EnhancedActivity.getSplashDrawable(activity)));
        }

        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        // The splash root is fetched once and reused below, so the rotation must update its
        // background in place rather than open another dialog.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        idle();
        View root = shownDialog(Dialog.class).findViewById(R.id.splashRoot);
        assertEquals(R.drawable.splash_16_9_xlarge, shadowOf(root.getBackground()).getCreatedFromResId());

        // The same 16:9 shape turned to landscape must pick the landscape variant.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        idle();
        assertEquals(R.drawable.splash_landscape_16_9_xlarge, shadowOf(root.getBackground()).getCreatedFromResId());
    }

    @Test
    public void lifecycleTracksRunningClearsNotificationsAndPausesWebViews() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // isRunning is a static flag that follows pause and resume.
        controller.pause();
        assertFalse(GPAppActivity.isRunning);
        // A notification posted while paused must be cleared when the activity resumes.
        notifications.notify(1, new Notification());
        controller.resume();
        assertTrue(GPAppActivity.isRunning);
        assertEquals(0, shadowOf(notifications).size());
        // With the default config, pausing does not pause the web views.
        assertFalse(shadowOf(webView(activity.appView)).wasOnPauseCalled());

        // With KeepRunning false the web views are paused, except while a plugin waits for an
        // activity result: request 7 is started through the plugin's Cordova interface before the
        // pause.
        ActivityController<KeepRunningOff> keepRunningOff = Robolectric.buildActivity(KeepRunningOff.class).setup();
        activity = keepRunningOff.get();
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin("UtilitiesPlugin");
        plugin.cordova.startActivityForResult(plugin, new Intent(Intent.ACTION_GET_CONTENT), 7);
        keepRunningOff.pause();
        assertFalse(shadowOf(webView(activity.appView)).wasOnPauseCalled());

        // Clearing the result callback ends the wait, so the next pause reaches both panes.
        plugin.cordova.setActivityResultCallback(null);
        keepRunningOff.resume().pause();
        assertTrue(shadowOf(webView(activity.appView)).wasOnPauseCalled());
        assertTrue(shadowOf(webView(activity.paneView)).wasOnPauseCalled());
        keepRunningOff.resume();
        assertTrue(shadowOf(webView(activity.paneView)).wasOnResumeCalled());
        // Destroying the activity destroys both web views.
        keepRunningOff.pause().stop().destroy();
        assertTrue(shadowOf(webView(activity.appView)).wasDestroyCalled());
        assertTrue(shadowOf(webView(activity.paneView)).wasDestroyCalled());
    }

    /** The app as config.xml with the KeepRunning preference false would make it. */
    public static class KeepRunningOff extends GPAppActivity {
        @Override
        protected void loadConfig() {
            // The preference is set after super.loadConfig so it overrides what the config file
            // loaded.
            super.loadConfig();
            preferences.set("KeepRunning", false);
        }
    }

    /** The dialog of that type that is showing now, or null. */
    private static <T extends Dialog> T shownDialog(Class<T> type) {
        // The isShowing check skips listed dialogs that are no longer open; the first open one of
        // the type is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }
}
