/*
 * Connects JavaScript calls to the host activity's GoogleCurator for active sign-in, silent
 * sign-in, logout and a support check. Initialisation starts the curator if the activity has none
 * yet, and each execute call then reads the curator back and acts only when it reports available.
 */
package uk.co.peldevik.cordova.plugins.googleplus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

import uk.co.peldevik.curators.GoogleCurator;
import uk.co.peldevik.ext.EnhancedActivity;

public class GooglePlusPlugin extends CordovaPlugin {

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The cast requires the hosting activity to be an EnhancedActivity; any other activity
        // throws ClassCastException.
        EnhancedActivity activity = ((EnhancedActivity) cordova.getActivity());
        if (activity.getGoogleCurator() == null) {
            activity.startGoogleCurator();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        EnhancedActivity activity = ((EnhancedActivity) cordova.getActivity());
        GoogleCurator curator = activity.getGoogleCurator();
        // The sign-in and logout actions report success whether or not the curator was available,
        // so a caller checks getSupport, which returns 1 or 0, to learn whether anything was done.
        if (action.equals("activeAuth")) {
            if(curator.available) curator.authLocalUser();
            callbackContext.success();
            return true;
        }
        if (action.equals("logout")) {
            if(curator.available) curator.logout();
            callbackContext.success();
            return true;
        }
        if(action.equals("silentAuth")) {
            if(curator.available) curator.silentAuthLocalUser();
            callbackContext.success();
            return true;
        }
        if(action.equals("getSupport")) {
            callbackContext.success(curator.available ? 1 : 0);
            return true;
        }
        // Returning false tells Cordova that the action name is not handled by this plugin.
        return false;
    }
}
