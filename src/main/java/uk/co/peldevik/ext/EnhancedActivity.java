package uk.co.peldevik.ext;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.cordova.plugins.utilities.UtilitiesPlugin;
import uk.co.peldevik.curators.GoogleCurator;
import uk.co.peldevik.curators.JNICurator;
import uk.co.peldevik.curators.TutorialCurator;
import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.util.CookieImageDownloader;

/**
 * Base class that has responsibility for creating utility classes within the application.
 * Activities driving the application should inherit from this class. It allows initialisation of
 * different classes in the single library. It inherits from AppCompatActivity
 *
 * @see CookieImageDownloader
 */
public class EnhancedActivity extends AppCompatActivity {

    /**
     * Instance of the JNICurator class responsible for calling out to the native library
     */
    protected JNICurator jniCurator = null;
    /**
     * Instance of the UICurator class responsible for outputting to the interface
     */
    protected UICurator uiCurator = null;
    /**
     * Instance of the GoogleCurator class responsible for calling out to the Google SDK
     */
    protected GoogleCurator googleCurator = null;
    /**
     * Instance of the TutorialCurator class responsible for assisting the tutorial
     */
    protected TutorialCurator tutorialCurator = null;
    /**
     * Internal WebView object housed in this class
     */
    public CordovaWebView appView = null;
    /**
     * Second web view, which gets the same start, pause, resume and destroy calls as appView
     * whenever it is non-null.
     */
    public CordovaWebView paneView = null;
    /**
     * KeepRunning variable is related to the configuration of the project
     */
    protected boolean keepRunning = true;
    /**
     * Initialises and defaults the splashDialog object to null
     */
    protected Dialog splashDialog = null;
    /**
     * Instance field usable in static contexts
     */
    public static String TAG = "EnhancedActivity";
    /**
     * Interface for managing configuration preferences in the project
     *
     * @see CordovaPreferences
     */
    protected CordovaPreferences preferences;
    /**
     * Configured launch Url for the application
     */
    protected String launchUrl;
    /**
     * List of references to configured plugins
     */
    protected ArrayList<PluginEntry> pluginEntries;
    /**
     * Interfaces to privileged code and other resources within the Activity UI thread
     */
    protected CordovaInterfaceImpl cordovaInterface;
    /**
     * Built the same way as cordovaInterface, but activity results, permission results and saved
     * state go only through the primary interface.
     */
    protected CordovaInterfaceImpl cordovaSecondaryInterface;
    protected boolean immersiveMode;

    /**
     * Uses the primary interface, so this is only usable after onCreate has run
     * makeCordovaInterface.
     */
    public ExecutorService getThreadPool() {
        return cordovaInterface.getThreadPool();
    }

    /**
     * Override method that deals with the configuration of fullscreen mode, including immersive mode
     * if it has been turned on, and hides the title bar unless the ShowTitle config has been set.
     * Calls make on the CordovaInterfaceImpl objects initialised here.
     *
     * @param savedInstanceState Bundle object with potentially useful information (rotation,
     *                           middle of the stack in a UI or background process)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read straight after this, so configuration must be loaded first.
        loadConfig();

        // Window features must be requested before any content is set, which is why this runs
        // before super.onCreate.
        if (!preferences.getBoolean("ShowTitle", false)) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE); // Hide Title Bar
        }

        final boolean setFullscreen = preferences.getBoolean("SetFullscreen", false);
        if (setFullscreen) {
            Log.d(TAG, "The SetFullscreen configuration is deprecated in favor of " +
                    "Fullscreen, and will be removed in a future version.");
            // The legacy SetFullscreen key is mapped onto Fullscreen so the single check below
            // covers both.
            preferences.set("Fullscreen", true);
        }
        // Fullscreen only records immersiveMode here; otherwise the window is explicitly kept out
        // of fullscreen.
        if (preferences.getBoolean("Fullscreen", false)) {
            immersiveMode = true;
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Defaults to true, so web views keep running while paused unless config says otherwise.
        keepRunning = preferences.getBoolean("KeepRunning", true);

        super.onCreate(savedInstanceState);

        this.cordovaInterface = this.makeCordovaInterface();
        this.cordovaSecondaryInterface = this.makeCordovaInterface();

        // Only the primary interface restores state, matching onSaveInstanceState, which saves
        // only that interface.
        if (savedInstanceState != null) {
            this.cordovaInterface.restoreInstanceState(savedInstanceState);
            Serializable fu_state_serializable = savedInstanceState.getSerializable("fu_state");
            if (fu_state_serializable != null) {
                // The value is the map written under "fu_state" in onSaveInstanceState. putAll
                // merges it into the static map and overwrites entries with the same key.
                Map fu_state_map = (Map) fu_state_serializable;
                if (!fu_state_map.isEmpty()) {
                    UtilitiesPlugin.fu_state.putAll(fu_state_map);
                }
            }
        }

        // The Picasso singleton can be set only once per process. A recreated activity reaches
        // this again, and the exception is swallowed so the first instance stays.
        try {
            // setSingletonInstance throws if Picasso already has a singleton instance.
            Picasso.Builder builder = new Picasso.Builder(this);
            builder.downloader(new CookieImageDownloader(this));
            Picasso picasso = builder.build();
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // Picasso was already initialised; the existing instance is kept.
        }
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        // Intent extras are attached to the preferences, so values passed when launching can be
        // read alongside config.xml.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // Config.parser is static, so whichever activity loads configuration last replaces it.
        Config.init(this);
    }

    /**
     * Handles interaction of the privileged Cordova classes within asynchronous operations. For
     * details on the onMessage method override, see the CordovaInterface superclass.
     *
     * @return New CordovaInterfaceImpl instance initialised for the EnhancedActivity specifically
     * @see CordovaInterfaceImpl
     */
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // Every interface made here routes onMessage back to this activity, so both interfaces
        // share one message handler.
        return new ResultAwareInterface() {
            @Override
            public Object onMessage(String id, Object data) {
                return EnhancedActivity.this.onMessage(id, data);
            }
        };
    }

    /**
     * A Cordova interface that can tell whether a plugin awaits an activity result, which Cordova
     * keeps in a protected field.
     */
    protected class ResultAwareInterface extends CordovaInterfaceImpl {
        protected ResultAwareInterface() {
            super(EnhancedActivity.this);
        }

        public boolean awaitsActivityResult() {
            return activityResultCallback != null;
        }
    }

    /**
     * Forwards the start event to the web views
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.appView != null) {
            this.appView.handleStart();
        }
        if (this.paneView != null) {
            this.paneView.handleStart();
        }
    }

    /**
     * Override method that affects the setup of the run method of a Cordova activity. This
     * forwards the pause event to the web views, keeping them running when keepRunning is set or
     * an activity result is pending, and removes the splash screen.
     *
     * @see CordovaWebView
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A pending activity result also keeps the web views running, so a plugin waiting on a
        // result is not paused mid-request.
        boolean keepRunning = this.keepRunning || ((ResultAwareInterface) this.cordovaInterface).awaitsActivityResult();
        if (this.appView != null) {
            this.appView.handlePause(keepRunning);
        }
        if (this.paneView != null) {
            this.paneView.handlePause(keepRunning);
        }
        // Any splash screen is dropped whenever the activity leaves the foreground.
        this.removeSplashScreen();
    }

    /**
     * Finishing activity for the onResume process. Calls handleResume on the CordovaWebViews.
     *
     * @see CordovaWebView
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().requestFocus();
        if (this.appView != null) {
            // Resume uses the configured flag only, not the pending-result check used in onPause.
            this.appView.handleResume(this.keepRunning);
        }
        if (this.paneView != null) {
            this.paneView.handleResume(this.keepRunning);
        }
    }

    /**
     * Finishing activity for the onDestroy process. Deals with management of the Cordova WebView
     * before calling the override method.
     *
     * @see CordovaWebView
     */
    @Override
    public void onDestroy() {
        // Web views are torn down before super.onDestroy, while the activity is still intact.
        if (this.appView != null) {
            this.appView.handleDestroy();
        }
        if (this.paneView != null) {
            this.paneView.handleDestroy();
        }
        this.removeSplashScreen();
        super.onDestroy();
    }

    /**
     * Records the request code on the Cordova interface before starting the activity.
     *
     * @param intent      Intent object defining an Android component
     * @param requestCode int object identifying the action being performed between two Activities
     * @param options     Bundle for additional information
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The code is recorded first so that Cordova can match the result to the plugin that asked
        // for it.
        this.cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Override method covering activity results for processes such as RequestCodes.SIGN_IN and
     * RequestCodes.IMGUR_HELPER if responsible.
     *
     * @param requestCode integer identifying an action performed between two Activities
     * @param resultCode  integer identifying the result of this action
     * @param intent      Intent object defining an Android component
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Dispatch order is fixed: the Imgur and sign-in codes win, then codes held in fu_state,
        // then Cordova. An fu_state key equal to 100 or 101 would never reach receiveImageResult.
        switch (requestCode) {
            case RequestCodes.IMGUR_HELPER:
                if (this.uiCurator != null) {
                    // The intent data is read only on RESULT_OK. A cancelled pick is ignored.
                    if ((this.uiCurator.imgurHelper != null) && (resultCode == Activity.RESULT_OK)) {
                        this.uiCurator.imgurHelper.receiveImageURI(this, intent.getData(), this.uiCurator);
                    }
                }
                break;
            case RequestCodes.SIGN_IN:
                if (this.googleCurator != null) {
                    this.googleCurator.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            default:
                // requestCode is boxed to an Integer key here, so fu_state keys must be Integers.
                if (UtilitiesPlugin.fu_state.containsKey(requestCode)) {
                    UtilitiesPlugin.receiveImageResult(this, requestCode, resultCode, intent);
                    break;
                } else
                    this.cordovaInterface.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Attempts to load the configured error URL. Otherwise, an error dialog is displayed.
     *
     * @param errorCode   error code returned by the WebView
     * @param description String object description of the error
     * @param failingUrl  String object URL that failed to load
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        final EnhancedActivity me = this;

        final String errorUrl = this.preferences.getString("errorUrl", null);
        // Comparing with errorUrl stops a loop when the error page itself fails to load.
        if ((errorUrl != null) && (!failingUrl.equals(errorUrl)) && (this.appView != null)) {
            // Load URL on UI thread
            me.runOnUiThread(new Runnable() {
                public void run() {
                    me.appView.showWebPage(errorUrl, false, true, null);
                }
            });
        }
        // If not, then display error dialog
        else {
            // A host lookup failure sets exit to false, and the runnable then does nothing: no
            // dialog appears and the view stays visible.
            final boolean exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP;
            me.runOnUiThread(new Runnable() {
                public void run() {
                    if (exit) {
                        me.appView.getView().setVisibility(View.GONE);
                        me.displayError("Application Error", description + " (" + failingUrl + ")",
                                "OK", exit);
                    }
                }
            });
        }
    }

    /**
     * Displays errors in a dialog box.
     *
     * @param title   title for the error
     * @param message message describing the error
     * @param button  button for configuring response
     * @param exit    boolean to configure whether the method results in activity exit
     */
    public void displayError(final String title, final String message, final String button,
                             final boolean exit) {
        final EnhancedActivity that = this;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(that, R.style.AppDialogTheme);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    // The dialog cannot be dismissed with the back button. Only its button closes
                    // it, and that finishes the activity when exit is set.
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exit) {
                                        that.finish();
                                    }
                                }
                            }
                    );
                    dlg.create();
                    dlg.show();
                } catch(Exception e) {
                    that.finish();
                }
            }
        });
    }

    /**
     * Override method for handling responses to requests for permission. In this case, we use this
     * for image permissions
     *
     * @see UserImageView
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestCodes.IMGUR_HELPER:
                // An empty result array comes from a cancelled request and is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getUICurator().userImageView.saveImage();
                }
                break;
            default: {
                try {
                    // Every other permission result goes to Cordova, which routes it to the plugin
                    // that asked for it.
                    this.cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Processes messages sent between one class and another (implements cordova.CordovaInterface.onMessage)
     *
     * @param id   String identifying the message
     * @param data object sent along with the message
     * @return object being sent back to the originating class
     * @see CordovaInterface
     */
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            // data must be a JSONObject with errorCode, description and url. A missing key is only
            // logged and the error is dropped.
            JSONObject d = (JSONObject) data;
            try {
                this.onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            this.finish();
        }
        // Always returns null, including for ids it does not recognise.
        return null;
    }

    /**
     * Saves the Cordova interface state and any pending fu_state entries into the bundle
     *
     * @param bundle Bundle object with potentially useful information (rotation, middle of the
     *               stack in a UI or background process)
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        this.cordovaInterface.onSaveInstanceState(bundle);
        // The map is pruned before saving. An empty map removes any stale "fu_state" entry so
        // onCreate does not merge old data.
        if (!UtilitiesPlugin.fu_state.isEmpty()) {
            UtilitiesPlugin.pruneFUState();
            bundle.putSerializable("fu_state", UtilitiesPlugin.fu_state);
        } else {
            bundle.remove("fu_state");
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns a new GoogleCurator object
     *
     * @return new instance of the <code>GoogleCurator</code> class
     */
    public GoogleCurator startGoogleCurator() {
        // Each call replaces the previous GoogleCurator, and sign-in results go to the newest one.
        return this.googleCurator = new GoogleCurator(this);
    }

    /**
     * Returns the initialised GoogleCurator object
     *
     * @return instance of the <code>GoogleCurator</code> class
     */
    public GoogleCurator getGoogleCurator() {
        return this.googleCurator;
    }

    /**
     * Returns the initialised JNICurator object
     *
     * @return instance of the <code>JNICurator</code> class
     */
    public JNICurator getJNICurator() {
        return this.jniCurator;
    }

    /**
     * Returns the initialised UICurator object
     *
     * @return instance of the <code>UICurator</code> class
     */
    public UICurator getUICurator() {
        return this.uiCurator;
    }

    public TutorialCurator getTutorialCurator() {
        return this.tutorialCurator;
    }

    public TutorialCurator startTutorialCurator() {
        // Each call replaces the previous TutorialCurator held by this activity.
        return this.tutorialCurator = new TutorialCurator(this);
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    /**
     * Shows the splash screen over the full Activity
     */
    @SuppressWarnings("deprecation")
    public void showSplashScreen() {

        // If the splash dialog is showing don't try to show it again
        if (splashDialog != null) {
            // A dialog that is already showing is left alone, and a hidden one is shown again.
            if (splashDialog.isShowing()) {
                return;
            } else {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        splashDialog.show();
                    }
                });
                return;
            }
        }

        final EnhancedActivity that = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                Display display = getWindowManager().getDefaultDisplay();
                int currentHeight = display.getHeight();
                int currentWidth = display.getWidth();

                RelativeLayout relativeLayout = new RelativeLayout(that);

                relativeLayout.setMinimumHeight(currentHeight);
                relativeLayout.setMinimumWidth(currentWidth);
                relativeLayout.setBackgroundColor(Color.BLACK);
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                relativeLayout.setId(R.id.splashRoot);

                // The spinner sits a tenth of the screen height above the bottom. For example, a
                // height of 1920 gives a 192 px margin.
                int progressHeight = Math.round(0.1f * currentHeight);
                ProgressBar progressBar = new ProgressBar(that, null, android.R.attr.progressBarStyleSmall);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.bottomMargin = progressHeight;
                progressBar.setLayoutParams(lp);

                relativeLayout.addView(progressBar);

                // Create and show the dialog
                splashDialog = new Dialog(that, R.style.SplashDialog);

                int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                int currentValue = that.getWindow().getAttributes().flags;
                // The splash copies the activity's fullscreen flag so it does not bring back the
                // status bar.
                if ((currentValue & fullscreen) == fullscreen) {
                    splashDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                splashDialog.setContentView(relativeLayout);
                // This must come after setContentView, because the background is looked up through
                // the splashRoot view. The new layout has no picture yet.
                current_splash_drawable = 0;
                manageSplashDrawable();

                splashDialog.setCancelable(false);
                splashDialog.show();
            }
        });
    }

    /**
     * Removes the cordova splash screen from the Activity
     */
    public void removeSplashScreen() {
        // Only a showing dialog is dismissed and cleared. A dialog that exists but is not showing
        // keeps its reference.
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /**
     * Starts at 0, which is never a valid resource id, so the first call for each new splash
     * layout always sets the background.
     */
    private int current_splash_drawable;
    private void manageSplashDrawable() {
        if (splashDialog == null) {
            return;
        }
        RelativeLayout layout = splashDialog.findViewById(R.id.splashRoot);
        int newResource = getSplashDrawable(this);
        // The background is only changed when the chosen drawable differs, for example after a
        // rotation changes the category.
        if (newResource != current_splash_drawable) {
            layout.setBackgroundResource(newResource);
            current_splash_drawable = newResource;
        }
    }

    /**
     * Picks the splash drawable whose aspect ratio is closest to the display, sized by its width
     */
    public static int getSplashDrawable(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int currentHeight = display.getHeight();
        int currentWidth = display.getWidth();
        // Short side over long side, so the value lies in (0, 1] whatever the orientation. For
        // example, 1080x1920 gives 0.5625.
        double currentRatio = Math.min(currentHeight, currentWidth) / ((double)Math.max(currentHeight,currentWidth));
        double ratio = 0.0;
        int category = 0;
        // The index of each ratio is the switch category below: 0 is 16:9 (the default branch),
        // then 5:3, 16:10, 4:3 and 3:2. The comparison is strict, so a tie keeps the earlier
        // index. For example, 1200x1920 gives 0.625, which is category 2.
        double[] expected = {9.0/16.0, 0.6, 0.625, 0.75, 0.66};
        for (int i = 0; i < expected.length; i++) {
            double value = Math.abs(currentRatio - expected[i]);
            // Index 0 always seeds the best match, so ratio starts from a real distance rather
            // than 0.0.
            if ((i == 0) || (value < ratio)) {
                category = i;
                ratio = value;
            }
        }
        switch (category) {
            case 1:
                // Size thresholds apply to the width and differ by orientation. For example, a
                // landscape 5:3 width of 1280 picks the large drawable, while a portrait width of
                // 480 does not.
                if (currentWidth > currentHeight) {
                    return (currentWidth > 800) ? R.drawable.splash_landscape_5_3_large :
                            R.drawable.splash_landscape_5_3;
                }
                return (currentWidth > 480) ? R.drawable.splash_5_3_large :
                        R.drawable.splash_5_3;
            case 2:
                if (currentWidth > currentHeight) {
                    return (currentWidth > 1680) ? R.drawable.splash_landscape_16_10_xlarge :
                            (currentWidth > 960) ? R.drawable.splash_landscape_16_10_large :
                                    R.drawable.splash_landscape_16_10;
                }
                return (currentWidth > 1050) ? R.drawable.splash_16_10_xlarge :
                        (currentWidth > 600) ? R.drawable.splash_16_10_large :
                                R.drawable.splash_16_10;
            case 3:
                if (currentWidth > currentHeight) {
                    return (currentWidth > 1440) ? R.drawable.splash_landscape_4_3_xlarge :
                            (currentWidth > 800) ? R.drawable.splash_landscape_4_3_large :
                                    R.drawable.splash_landscape_4_3;
                }
                return (currentWidth > 1080) ? R.drawable.splash_4_3_xlarge :
                        (currentWidth > 600) ? R.drawable.splash_4_3_large :
                                R.drawable.splash_4_3;
            case 4:
                if (currentWidth > currentHeight) {
                    return (currentWidth > 1200) ? R.drawable.splash_landscape_3_2_xlarge :
                            (currentWidth > 600) ? R.drawable.splash_landscape_3_2_large :
                                    R.drawable.splash_landscape_3_2;
                }
                // Portrait 3:2 has a single drawable regardless of width.
                return R.drawable.splash_3_2;
            default:
                if (currentWidth > currentHeight) {
                    return (currentWidth > 1600) ? R.drawable.splash_landscape_16_9_xlarge :
                            (currentWidth > 800) ? R.drawable.splash_landscape_16_9_large :
                                    R.drawable.splash_landscape_16_9;
                }
                return (currentWidth > 900) ? R.drawable.splash_16_9_xlarge :
                        (currentWidth > 450) ? R.drawable.splash_16_9_large :
                                R.drawable.splash_16_9;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The splash background is re-picked on the UI thread, because rotation can change both
        // the ratio category and which width threshold applies.
        runOnUiThread(new Runnable() {
            public void run() {
                manageSplashDrawable();
            }
        });
        if (this.jniCurator != null) {
            this.jniCurator.onConfigurationChanged(this, newConfig);
        }
    }

    public boolean isGooglePlayServicesAvailable(boolean showOption) {
        boolean available = false;
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Returns true only on SUCCESS. With showOption, a resolvable error shows the Play
        // services dialog, and its result arrives under PLAY_SERVICES_RESOLUTION, which
        // onActivityResult passes to the default branch.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (showOption) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    Dialog error = apiAvailability.getErrorDialog(this, resultCode, RequestCodes.PLAY_SERVICES_RESOLUTION);
                    if (error != null) {
                        error.show();
                    }
                }
            }
        } else {
            available = true;
        }
        return available;
    }
}
