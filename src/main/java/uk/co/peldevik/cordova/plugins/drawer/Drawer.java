/*
 * Routes calls from the JavaScript layer to the host activity's tutorial curator and answers each
 * one with a Cordova PluginResult. Every call first makes sure a curator exists and points it back
 * at this plugin, then dispatches on the action name. Actions that read arguments turn a missing
 * or mistyped argument into a JSON_EXCEPTION status instead of throwing.
 */
package uk.co.peldevik.cordova.plugins.drawer;

import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.GPAppActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import uk.co.peldevik.curators.TutorialCurator;

public class Drawer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        final AppCompatActivity activity = this.cordova.getActivity();
        PluginResult result = null;

        // The cast assumes the plugin runs inside GPAppActivity; any other host activity throws
        // ClassCastException here.
        final GPAppActivity gp = (GPAppActivity)activity;
        TutorialCurator curator = gp.getTutorialCurator();
        // The curator is created on the first call that finds none, so any action can be the first
        // one sent.
        if(curator == null) curator = gp.startTutorialCurator();
        // The reference is set again on every call, so the curator always holds the plugin
        // instance that handled the latest call.
        curator.setPluginReference(this);

        // Show Drawer
        if(action.equals("show")) {
            curator.show(activity);
            result = new PluginResult(PluginResult.Status.OK);
        }
        // Hide Drawer
        else if(action.equals("hide")) {
            curator.hide(activity);
            result = new PluginResult(PluginResult.Status.OK);
        }
        // Report if Drawer is visible
        else if(action.equals("isVisible")) {
            // Visibility is reported through the status alone, with no payload: OK means visible,
            // ERROR means hidden.
            result = new PluginResult(curator.isVisible() ? PluginResult.Status.OK : PluginResult.Status.ERROR);
        }
        // Sets the Tutorial Drawer Header
        else if(action.equals("setHeader")) {
            try {
                curator.setHeader(activity, args.getString(0));
                result = new PluginResult(PluginResult.Status.OK, true);
            } catch (JSONException e) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            }
        }
        // Sets the Tutorial Drawer Footer
        else if(action.equals("setFooter")) {
            try {
                curator.setFooter(activity, args.getString(0));
                result = new PluginResult(PluginResult.Status.OK, true);
            } catch (JSONException e) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            }
        }
        // Sets a Checklist Entry in the Drawer Body
        else if(action.equals("setChecklist")) {
            try {
                // Arguments are read by position as index 0 integer, then two strings, then a
                // boolean; a missing or wrongly typed entry at any position throws before the
                // curator is called.
                curator.setChecklist(activity, args.getInt(0), args.getString(1), args.getString(2), args.getBoolean(3));
                result = new PluginResult(PluginResult.Status.OK, true);
            } catch (JSONException e) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            }
        }
        // Clears the Checklist of all entries
        else if(action.equals("clearChecklist")) {
            curator.clearChecklist(activity);
            result = new PluginResult(PluginResult.Status.OK, true);
        }
        // Sets the button state
        else if(action.equals("setButtonState")) {
            try {
                boolean visible = args.getBoolean(0);
                boolean enabled = args.getBoolean(1);
                String text = args.getString(2);

                // JavaScript sends visible before enabled, while the curator call takes enabled
                // before visible.
                curator.setButtonState(activity, enabled, visible, text);
                result = new PluginResult(PluginResult.Status.OK, true);
            } catch (JSONException e) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            }
        }
        // Draw the user's attention to the drawer
        else if(action.equals("grabAttention")) {
            curator.grabAttention(activity);
            result = new PluginResult(PluginResult.Status.OK, true);
        }

        // result stays null only when the action matched no branch above.
        if (result != null) {
            callbackContext.sendPluginResult(result);
            return true;
        } else {
            return false;
        }
    }
}
