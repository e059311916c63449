package com.privora.paradise;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import uk.co.peldevik.cordova.plugins.fcm.FCMPlugin;
import uk.co.peldevik.curators.JNICurator;
import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.database.Persistence;
import uk.co.peldevik.ext.EnhancedActivity;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * This is the main activity for the GPApp. It hosts the main game web view
 * and a secondary pane web view, and hands UI handling over to the
 * UICurator and JNICurator.
 * 
 * @see UICurator
 * @see JNICurator
 * 
 */

public class GPAppActivity extends EnhancedActivity {
	
	// --------------------------------------------------------------------------
	// || Constants
	// --------------------------------------------------------------------------

	public static String API_ENDPOINT = "api.game.example";
	/**
	 * When true, reportException also writes every reported exception to logcat under the "GPApp"
	 * tag, whichever other destination it goes to.
	 */
	public static boolean LOG_REPORTED_EXCEPTIONS = true;
	
	// --------------------------------------------------------------------------
	// || Globals
	// --------------------------------------------------------------------------
	
	/**
	 * A global reference to the running activity.
	 */
	public static GPAppActivity INSTANCE;
	/**
	 * An application instance flag, if the application is in the background
	 * isRunning should be FALSE, if it is visible isRunning
	 * should be TRUE.
	 */
	public static boolean isRunning = false;
    
	// --------------------------------------------------------------------------
	// || Initialisation
	// --------------------------------------------------------------------------

	/**
	 * This is called when the activity is first created.
	 * 
	 * @param savedInstanceState the saved state instance
	 */
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The provider check runs asynchronously so onCreate is not held up. Both callbacks are
		// empty, so start-up continues whether the install succeeds or fails.
		ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener()
		{
			@Override
			public void onProviderInstalled()
			{}

			@Override
			public void onProviderInstallFailed(int i, Intent intent)
			{}
		});


		// Store an instance of the activity within the class
		INSTANCE = this;

		// Load the webserver address from the resources.
		API_ENDPOINT = getResources().getString(R.string.api_endpoint);

		// We default to hardware acceleration if the user hasn't explicitly
		// requested it be disabled.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		// A missing preference reads as 0, so acceleration is on unless a non-zero value has been
		// stored under this key.
		if(preferences.getInt("disableHardwareAcceleration", 0) == 0) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Allow WebView debugging
		int debugFlag = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;

		// Remote inspection of the web views is switched on only when the installed package is
		// marked debuggable.
		if(debugFlag != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Set up the push notification channels.
		FCMPlugin.createNotificationChannels(this);

		// Set up the JNI curator
		jniCurator = new JNICurator( this );
		// jniCurator must exist before afterCreate runs, because afterCreate asks it for the index
		// page URL.
		jniCurator.initApplication( this );
        
        // Add the back button press to the new dispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        // Clean the database of old entries
        new Thread(() ->
        {
          // The cutoff is now minus 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours and
          // fits in an int. Any failure is only recorded to Crashlytics, so start-up is
          // unaffected.
          try
          {
            // Delete push notifications that are over 24 hours old
            Persistence.getDatabase(GPAppActivity.this).pushNotificationLogEntryDao()
                .deleteEntriesBeforeDate(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
          }
          catch(Exception e)
          {
            FirebaseCrashlytics.getInstance().recordException( e );
          }
        }).start();
	}
    
	// Sets the layout, initialises the web views and curators and
	// loads the index page.
	public void afterCreate()
	{
        // Show the splash screen
        showSplashScreen();
        
        // The layout must be set before init(), which looks up gameContainingView and sideView by
        // id.
        setContentView(R.layout.activity_gpapp);

        // Now we can access findViewById() - Initialize the components
        init();
        
        // uiCurator stays null until this line, which is why the menu handlers and reportException
        // check it. It is built after init() so that it receives the created web views.
        uiCurator = new UICurator(this, appView, paneView);
	    
		// Load the base URL to the application.
        appView.loadUrl(jniCurator.getPageUrl(this, UICurator.PageReference.INDEX));
	}
		
	// If for some reason the activity gets destroyed we
	// should tear down the localised record of it.
	public void onDestroy()
	{
		// Clearing INSTANCE makes reportException send exceptions to Crashlytics instead of to the
		// destroyed activity's page.
		super.onDestroy();
		// Null the instance reference
		INSTANCE = null;
	}
    
	// Handles the back button behaviour for the application. The right
	// pane navigates back to the main view, otherwise the game web view
	// navigates back in its history.
	protected void goBack() 
	{
        // From the right pane, back returns to the main pane without touching history. Otherwise
        // the game view steps back in its history, and nothing happens when there is no history.
        if (uiCurator.getVisiblePane() == UICurator.PaneReference.RIGHT) {
            uiCurator.showPane(this, UICurator.PaneReference.MAIN);
        } else {
            if (appView.canGoBack()) {
                appView.backHistory();
            }
        }
    }
    
	/**
	 * Initializes the views, injects the interfaces and passes through the
	 * plugin entries and preferences.
	 */
	protected void init() {
        // Each view gets its own cordova interface, but both share the same plugin entries and
        // preferences.
        appView = makeWebView();
        paneView = makeWebView();
		appView.init(this.cordovaInterface, pluginEntries, preferences);
        paneView.init(this.cordovaSecondaryInterface, pluginEntries, preferences);
        // onCordovaInit takes the view's plugin manager, so it has to follow that view's init().
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        cordovaSecondaryInterface.onCordovaInit(paneView.getPluginManager());

		// Set ID and get find the container view
        View v = appView.getView();
        v.setId(R.id.appView);
        View p = paneView.getView();
        p.setId(R.id.paneView);
		// Adding at index 0 puts each web view below any children its container already has.
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
		p.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
        ((ViewGroup)findViewById(R.id.gameContainingView)).addView(v, 0);
        ((ViewGroup)findViewById(R.id.sideView)).addView(p, 0);
	}

	public void onResume()
	{
		super.onResume();

		// Clear any notifications that have been shown to the front end
		// of the application and then flag that we are running.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// This clears every notification posted by the app. isRunning is true only between
		// onResume and onPause.
		notificationManager.cancelAll();
		GPAppActivity.isRunning = true;
			
		// Ensure google play services is up and running every time
		// the user minimises and maximises the application. This
		// will handle the case in which the user leaves the application
		// to fix Google Play Services.
		this.isGooglePlayServicesAvailable(true);
        
        // Resume the billing data source
        ((GPAppApplication)getApplication()).appContainer.billingDataSource.resume();
	}
	
	/**
	 * The flag is cleared before super.onPause, so it already reads false during the rest of the
	 * pause.
	 */
	public void onPause()
	{	
		// Flag that we are not running
		GPAppActivity.isRunning = false;
		
		// Call through
		super.onPause();
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
	public void onStart()
	{
		super.onStart();
		
	}

	// --------------------------------------------------------------------------
	// || Material Design Menu Handling
	// --------------------------------------------------------------------------

	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Set the action buttons and options for the app
        if(uiCurator != null) {
            uiCurator.onCreateOptionsMenu(this, menu);
        }

        // Returning true lets the menu be displayed even before uiCurator exists.
        return true;
	}
	
	/**
	 * Responds to menu items being pressed
	 * 
	 * @param item the item that has been pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every path returns true, so all item ids, including unknown ones, count as handled here.
        int id = item.getItemId();
        // The exit and help items do nothing until uiCurator exists. Exit reloads the index page
        // behind the loading screen.
        if (id == R.id.exit_to_login) {
            if (uiCurator != null) {
                uiCurator.showLoadingScreen(this);
                uiCurator.hideNativeUI(this, true);
                appView.loadUrl(jniCurator.getPageUrl(this, UICurator.PageReference.INDEX));
            }
        } else if (id == R.id.help_button) {
            if (uiCurator != null) {
                appView.sendJavascript("$.mobile.changePage('fragments/Help/Tutorials.html');");
            }
        } else if (id == R.id.minimise_game) {
            // The task is moved to the background rather than finished, so the activity and its
            // web views stay alive.
            this.moveTaskToBack(true);
        }
        return true;
	}
	
	/**
	 * This method responds to the menu interface when it is requested, this
	 * allows us to manipulate items that are shown from page to page.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Call through to the UI Controller, this will take care
		// of updating icons and titles for us.
		if(uiCurator != null) {
			uiCurator.onPrepareOptionsMenu(menu);
		}

		return true;
	}

	// --------------------------------------------------------------------------
	// || Misc Methods
	// --------------------------------------------------------------------------

    /**
     * Reports an exception to the page's JavaScript error reporter, or to
     * Crashlytics if the activity is not bound.<br>
     * If <code>LOG_REPORTED_EXCEPTIONS</code> is set, the exception is also
     * logged to the development console.
     * 
     * @param e the exception that we are reporting
	 */
	public static void reportException(Throwable e) {
		// Log to the console if enabled
        if(LOG_REPORTED_EXCEPTIONS) {
            // toString gives only the class and message. The full trace goes only to the page
            // report.
            Log.e("GPApp", e.toString());
        }
        
        // Only report to the JS console if bound
        if(GPAppActivity.INSTANCE != null && GPAppActivity.INSTANCE.uiCurator != null) {
            // The top frame supplies the class, method and line. For example,
            // "com.privora.paradise.GPAppActivity" becomes "GPAppActivity". A name without a dot
            // is kept whole, because lastIndexOf returns -1.
            StackTraceElement[] stackTraceElements = e.getStackTrace();

            // Escape the error to the correct class and message
            String className = stackTraceElements[0].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);
            // Every value placed inside single quotes is escaped, so quotes or line breaks in it
            // cannot end the JavaScript string. The line number is an int and is inserted
            // unquoted.
            className = StringEscapeUtils.escapeJavaScript(className);
            String methodName = StringEscapeUtils.escapeJavaScript(stackTraceElements[0].getMethodName());
            int lineNumber = stackTraceElements[0].getLineNumber();

            String stackTrace = StringEscapeUtils.escapeJavaScript(Log.getStackTraceString(e));

            // Compose the JavaScript that will report the error
            String javascriptErrorExpression = 
                    "if(typeof window.errors != 'undefined'){window.errors.reportError('" +
                    StringEscapeUtils.escapeJavaScript(e.getMessage()) +
                    "', '" + className + ":" + methodName + "', " + lineNumber +
                    ", -1, '" + stackTrace + "', 'native')}";
            
            // The script checks for window.errors first, so a page without the reporter silently
            // drops the error. In that case it is not sent to Crashlytics either.
            INSTANCE.appView.sendJavascript(javascriptErrorExpression);
        } else {
            // Crashlytics is used only when no activity or no UI curator is bound.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
	}
}
