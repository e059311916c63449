/*
 * Turns action calls from the web layer into changes on the activity's native UI through its
 * UICurator. Cordova calls execute with an action name and a JSON argument array. Most actions
 * copy arguments into the curator's public fields and then ask it to re-render, while others call
 * one of its methods directly. Because those fields persist between calls, each update builds on
 * the state left by earlier ones. Strings that end up inside JavaScript sent to a pane are first
 * passed through escapeJsString.
 */
package uk.co.peldevik.cordova.plugins.nativeui;

import android.util.Log;

import com.privora.paradise.GPAppActivity;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.curators.UICurator.HeaderButtonType;
import uk.co.peldevik.curators.UICurator.PageReference;
import uk.co.peldevik.curators.UICurator.PaneReference;
import uk.co.peldevik.curators.UICurator.TabReference;

public class NativeUIPlugin extends CordovaPlugin {
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The superclass call stores the cordova and webView references that execute relies on
		// later; after that, this plugin is registered as the curator's listener.
		super.initialize(cordova, webView);
		((GPAppActivity)cordova.getActivity()).getUICurator().setPluginListener(this);
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		
		// Retrieve a reference to the App element
		GPAppActivity activity = (GPAppActivity)cordova.getActivity();
		// There is one curator per activity, so every action below reads and writes the same
		// shared state.
		UICurator c = activity.getUICurator();
		
		if (action.equals("removeSplashScreen")) {
			
			activity.removeSplashScreen();
			
			// Hands focus to the main pane's view once the splash is gone, on the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Touching a view has to happen on the Android UI thread, which is why focus
					// is requested inside a Runnable rather than directly here.
					c.mainPane.getView().requestFocus();
				}
			});
			
			return true;
		}
		
		if (action.equals("showUI")) {
			
			// optBoolean falls back to true when the argument is missing or is not a boolean, so
			// calling showUI with no arguments animates.
			boolean animate = args.optBoolean(0, true); 
			
			c.showNativeUI(activity, animate);
			
			return true;
		}
		
		if (action.equals("hideUI")) {
			
			boolean animate = args.optBoolean(0, true);
			
			c.hideNativeUI(activity, animate);
			
			return true;
		}
		
		if (action.equals("showLoadingScreen")) {
			
			c.showLoadingScreen(activity);
			
			return true;
		}
		
		if (action.equals("hideLoadingScreen")) {
			
			// The loading screen is closed by switching to the game UI rather than by a separate
			// hide call.
			c.showGameUI(activity);
			
			return true;
		}
		
		
		if (action.equals("updateBottomBar")) {
			try {
				// Every argument is read before any field is written, so a missing or mistyped
				// entry throws JSONException and leaves the curator unchanged.
				String selectedTab = args.getString(0);
				int homeButtonBadge = args.getInt(1);
				int actionsButtonBadge = args.getInt(2);
				int turfButtonBadge = args.getInt(3);
				int coopButtonBadge = args.getInt(4);
				boolean raidActive = args.getBoolean(5);
				boolean ocActive = args.getBoolean(6);
				
				// Only the exact strings Home, Actions and Turf pick those tabs; anything else,
				// including lowercase spellings, selects COOP.
				c.selectedTab = selectedTab.equals("Home") ? TabReference.HOME : 
						selectedTab.equals("Actions") ? TabReference.ACTIONS : 
							selectedTab.equals("Turf") ? TabReference.TURF : TabReference.COOP;
				
				c.homeButtonBadge = homeButtonBadge;
				c.actionsButtonBadge = actionsButtonBadge;
				c.turfButtonBadge = turfButtonBadge;
				c.coopButtonBadge = coopButtonBadge;
				
				c.raidActive = raidActive;
				c.ocActive = ocActive;
				
				// Rendering once after all fields are set gives a single redraw for the whole
				// batch.
				c.renderNativeUI(activity);
				
				callbackContext.success();				
			} catch (JSONException e) {
				e.printStackTrace();
				// The error code 0 is the only failure signal the caller receives for this action.
				callbackContext.error(0);
			}
			
			return true;
		}

		if (action.equals("updateUI")) {
			try {
				String title = args.getString(0);
				String headerButtonType = args.getString(1);
				String selectedTab = args.getString(2);
				String customButtonDrawable = args.getString(3);
				boolean jailed = args.getBoolean(4);
				JSONObject statbarData = args.getJSONObject(5);
				boolean loading = args.getBoolean(6);

				int homeButtonBadge = args.getInt(7);
				int actionsButtonBadge = args.getInt(8);
				int turfButtonBadge = args.getInt(9);
				int coopButtonBadge = args.getInt(10);
				
				boolean raidActive = args.getBoolean(11);
				boolean ocActive = args.getBoolean(12);
				
				String brokenBy = args.getString(13);
				
				TabReference finalSelectedTab = selectedTab.equals("Home") ? TabReference.HOME : 
					selectedTab.equals("Actions") ? TabReference.ACTIONS : 
						selectedTab.equals("Turf") ? TabReference.TURF : TabReference.COOP;
				
				// Unknown header strings fall back to NONE, so an empty or misspelled type hides
				// the header button instead of failing.
				HeaderButtonType headerButton = headerButtonType.equals("help") ? HeaderButtonType.HELP : 
					headerButtonType.equals("back") ? HeaderButtonType.BACK : 
						headerButtonType.equals("custom") ? HeaderButtonType.CUSTOM :
							headerButtonType.equals("comms-trigger") ? HeaderButtonType.COMMS : HeaderButtonType.NONE;
				
				// Statbar entries are merged into the existing map: keys sent here overwrite old
				// values, keys not sent keep theirs, and nothing is removed.
				Iterator<String> iter = statbarData.keys();
			    while (iter.hasNext()) {
			        String key = iter.next();
			        String val = statbarData.getString(key);
			        c.statbarData.put(key, val);
			    }
				
				c.title = title;
				c.headerButtonMode = headerButton;
				c.selectedTab = finalSelectedTab;
				c.customButtonDrawable = customButtonDrawable;
				c.jailed = jailed;
				c.loading = loading;
				
				c.homeButtonBadge = homeButtonBadge;
				c.actionsButtonBadge = actionsButtonBadge;
				c.turfButtonBadge = turfButtonBadge;
				c.coopButtonBadge = coopButtonBadge;

				c.raidActive = raidActive;
				c.ocActive = ocActive;
				
				c.brokenBy = brokenBy;
				
				c.renderNativeUI(activity);
				
				callbackContext.success();				
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(0);
			}
			
			return true;
		}
		
		if (action.equals("updateTabBadge")) {
			
			try {
				String tab = args.getString(0);
				int value = args.getInt(1);
				
				// This action expects lowercase tab names; an unrecognised name changes nothing.
				if (tab.equals("home")) {
					c.homeButtonBadge = value;
					// Only this one badge is pushed to the view, rather than triggering a full
					// render.
					c.setTabBadge(TabReference.HOME, c.homeButtonBadge, activity);
				} else if (tab.equals("actions")) {
					c.actionsButtonBadge = value;
					c.setTabBadge(TabReference.ACTIONS, c.actionsButtonBadge, activity);
				} else if (tab.equals("turf")) {
					c.turfButtonBadge = value;
					c.setTabBadge(TabReference.TURF, c.turfButtonBadge, activity);
				} else if (tab.equals("coop")) {
					c.coopButtonBadge = value;
					c.setTabBadge(TabReference.COOP, c.coopButtonBadge, activity);
				}
			} catch (JSONException e) {
				callbackContext.error(0);
			}

			return true;
		}
		
		if (action.equals("updateRaidTracker")) {
			
			try {
				boolean active = args.getBoolean(0);
				
				// The curator method takes over both storing the flag and updating the view.
				c.setRaidActive(active, activity);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
			
			return true;
		}
		
		if (action.equals("updateLoadingStatus")) {

			try {
				boolean loading = args.getBoolean(0);
				
				c.loading = loading;
				c.renderNativeUI(activity);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
			
			return true;
		}
		
		// From here on, actions form one else-if chain; branches that do not return fall through
		// to the shared return true at the end of execute.
		if (action.equals("updateStatbar")) {

			try{
				JSONObject statbarData = args.getJSONObject(0);
				Iterator<String> iter = statbarData.keys();
			    while (iter.hasNext()) {
			        String key = iter.next();
			        String val = statbarData.getString(key);
			        c.statbarData.put(key, val);
			    }
			    
			    c.renderNativeUI(activity);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else if (action.equals("pageChange")) {
			
			try {
				String screen = args.getString(0);
				
				if (screen.equals("index")) {
					c.currentPage = PageReference.INDEX;
				} else if(screen.equals("game")) {
					c.currentPage = PageReference.GAME;
				}
				
				// Invalidating the options menu makes Android rebuild it, so the menu reflects the
				// new page. An unrecognised screen name keeps the old page but still rebuilds the
				// menu.
				activity.invalidateOptionsMenu();
			} catch (JSONException e) {
				callbackContext.error(0);
			}
			
			return true;
		} else if (action.equals("updateTitle")) {
			
			try {
				String title = args.getString(0);
				
				c.title = title;
				c.renderNativeUI(activity);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
			
			return true;
		} else if (action.equals("setPane")) {
			try {				
				String paneSelection = args.getString(0);
				// The second argument is read and discarded, but because getString throws when it
				// is missing, the call still needs two arguments.
				args.getString(1);
				
				// Only the right pane is loaded; a "left" selection is ignored
				if (!paneSelection.equals("left")) {
					// The URL comes from the JNI curator for the COMMS page, whatever the second
					// argument was.
					c.setRightPane(activity.getJNICurator().getPageUrl(activity, PageReference.COMMS));
				}
			} catch (JSONException e) {
				callbackContext.error(0);
			}			
		} else if (action.equals("requestInput")) {
			try {		
				String paneType = args.getString(0);
				int currentColour = args.getInt(1);
				
				c.requestInput(activity, paneType, currentColour);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else if (action.equals("cancelRequestInput")) {
			c.cancelRequestInput(activity);
		} else if (action.equals("setInputState")) {
			try {		
				String value = args.getString(0);
				
				c.setInputState(activity, value);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else if (action.equals("xPane")) {
			try {					
				String option = args.getString(0);
				
				//loadProfile
				if (option.equals("loadProfile")) {
					String value = args.getString(1);
					
					c.sendJavascript("javascript:GenericLoadProfile('" + escapeJsString(value) + "');", PaneReference.MAIN);
					c.showPane(activity, PaneReference.MAIN);
				} else if (option.equals("loadGangProfile")) {
					String value = args.getString(1);
					
					c.sendJavascript("javascript:GenericLoadGangProfile({gang_name : '" + escapeJsString(value) + "', gang_id: undefined});", PaneReference.MAIN);
					c.showPane(activity, PaneReference.MAIN);
				} else if (option.equals("showTradeScreen")) {
					c.sendJavascript("javascript:$.mobile.changePage('fragments/Trade/trade.html');", PaneReference.MAIN);
					c.showPane(activity, PaneReference.MAIN);
				} else if (option.equals("onReceiveMessage")) {
					// The typeof guard lets this script run harmlessly if the right pane has not
					// loaded CoOpPanel.
					c.sendJavascript("javascript:if(typeof CoOpPanel != 'undefined'){CoOpPanel.messages.receiveMessage();}", PaneReference.RIGHT);					
				} else if (option.equals("receiveUnreadMessageCount")) {
					int value = args.getInt(1);
					// An int needs no escaping, because its decimal form can be spliced straight
					// into the script.
					c.sendJavascript("javascript:GPUI.receiveUnreadMessageCount(" + value + ");", PaneReference.MAIN);	
				} else if (option.equals("beginCompose")) {
					String value = args.getString(1);
					
					c.sendJavascript("javascript:if(typeof CoOpPanel != 'undefined'){CoOpPanel.messages.beginCompose('"+ escapeJsString(value) +"');}", PaneReference.RIGHT);	
					c.showPane(activity, PaneReference.RIGHT);
				} else if (option.equals("loadTutorial")) {
					String value = args.getString(1);
					
					c.sendJavascript("javascript:GenericLoadTutorial('" + escapeJsString(value) + "');", PaneReference.MAIN);
					c.showPane(activity, PaneReference.MAIN);
				} else if (option.equals("showMainPane")) {
					c.showPane(activity, PaneReference.MAIN);
				}
			} catch (JSONException e) {
				callbackContext.error(0);
			}			
		} else if (action.equals("updateCommsCount")) {
			try {		
				int value = args.getInt(0);
				
				c.coopButtonBadge = value;
				c.renderNativeUI(activity);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else if (action.equals("requestImage")) {
			c.triggerImageInput(activity);
		} else if (action.equals("viewImage")) {
			try {
				// Get primary params
				String imageKey = args.getString(0);
				String title = args.getString(1);
				
				// Setup defaults
				String imageContext = "coop";
				boolean closeIcon = true;
				boolean modalClose = true;
				boolean socialShare = true;
				
				// If advanced params are defined, retrieve them
				if (args.length() == 6) {
					imageContext = args.getString(2);
					closeIcon = args.getBoolean(3);
					modalClose = args.getBoolean(4);
					socialShare = args.getBoolean(5);
				}
				
				// socialShare comes before modalClose in this call, the reverse of the order in
				// which the arguments are read.
				c.showImageView(activity, imageKey, title, imageContext, closeIcon, socialShare, modalClose);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else if (action.equals("renderStatbar")) {
			try {		
				JSONArray dataA = args.getJSONArray(0);
				
				String[] data = new String[dataA.length()];
				
				// The JSON array is copied element by element into a plain String array with the
				// same length and order.
				for (int i = 0; i < data.length; i++) {
					data[i] = dataA.getString(i);
				}
				
				c.renderStatbar(activity, data);
			} catch (JSONException e) {
				callbackContext.error(0);
			}
		} else {
			// Default action here - log if no handler was found
			Log.e("NativeUIPlugin", "No handler for action: " + action);
			return false;
		}
		
		return true;
		
	}
	
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == ' ' || ch == '_' || ch == '-' || ch == '.') {
				sb.append(ch);
			} else {
				// toHexString gives lowercase hex with no leading zeros; for example, the
				// apostrophe, 0x27, gives "27".
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
}
