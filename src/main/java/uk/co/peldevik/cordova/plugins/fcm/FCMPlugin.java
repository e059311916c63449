/*
 * Cordova plugin with two actions: register and request_sync. register ensures the notification
 * permission on Android 13 and later, then fetches the messaging token and hands it to JavaScript
 * as a "registered" event. If the permission must first be requested, the token fetch resumes in
 * onRequestPermissionResult, matched by request code. request_sync uploads the push-notification
 * log written by FCMListenerService on a new thread. It deletes the uploaded entries only when the
 * server answers with success true. createNotificationChannels creates the channel that the
 * listener's system notifications post to.
 */
package uk.co.peldevik.cordova.plugins.fcm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntry;
import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao;
import uk.co.peldevik.database.Persistence;
import uk.co.peldevik.ext.EnhancedActivity;

public class FCMPlugin extends CordovaPlugin {
    /**
     * Must match the code checked in onRequestPermissionResult, which is how the permission reply
     * is tied back to this plugin.
     */
    protected static final int REQUEST_NOTIFICATION_PERMISSION_CODE = 191;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if(action.equals("register")) {
            // Get cordova activity and cast it to our reference
            EnhancedActivity cordovaActivity = (EnhancedActivity) cordova.getActivity();

            // On Android 13 and above, check if we have permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(cordovaActivity,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                    // The token fetch is deferred until the permission reply; if the user denies
                    // it, no token is sent to JavaScript.
                    cordova.requestPermissions(this, REQUEST_NOTIFICATION_PERMISSION_CODE,
                            new String[]{ Manifest.permission.POST_NOTIFICATIONS });
                }
                else {
                    getToken(cordovaActivity);
                }
            }
            else {
                getToken(cordovaActivity);
            }

            // Send an OK
            callbackContext.success();
            // The success callback above fires before the token is known; the token reaches
            // JavaScript only through the event sent from getToken.
            return true;
        }
        else if(action.equals("request_sync")) {
            try
            {
                // Get the identifier we'll be sending to the server
                String id = args.getString(0);

                // Process on a background thread
                Runnable runnable = () -> {
                    // Send the data to the server
                    try {
                        // Runs off the Cordova thread because it makes a blocking HTTP request;
                        // any exception is recorded to Crashlytics rather than reported to
                        // JavaScript.
                        this.sendAccountabilityToServer(id);
                    } catch(Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                };

                // Start thread
                Thread t = new Thread(runnable);
                t.start();

                // Success means only that the upload thread started, not that the upload worked.
                callbackContext.success();
            } catch (JSONException e) {
                // Reached when the identifier argument at index 0 is missing or not a string.
                callbackContext.error(e.getMessage());
            }

            return true;
        }

        return false;
    }

    private void getToken(final EnhancedActivity cordovaActivity) {
        // The token arrives asynchronously; a failed task is silently ignored, so JavaScript
        // receives no event in that case.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            try {
                JSONObject jo = new JSONObject();
                jo.put("event","registered");
                jo.put("regid", token);

                cordovaActivity.getUICurator().mainPane.sendJavascript("if(typeof AndroidNotificationEvent != 'undefined'){ AndroidNotificationEvent(" + jo.toString() + ") }");
            } catch (JSONException e) {
                GPAppActivity.reportException(e);
            }
        });
    }

    private void sendAccountabilityToServer(String id) {
        // Obtain our database
        PushNotificationLogEntryDao dao = Persistence.getDatabase(cordova.getActivity()).pushNotificationLogEntryDao();

        // Obtain all local entries at this time
        Date d = new Date();
        // One cutoff date d is used both for this read and for the later deleteEntriesBeforeDate
        // call, so the delete uses the same bound as the upload.
        List<PushNotificationLogEntry> entries = dao.getEntriesBeforeDate(d);
        
        // Form the request
        JSONObject requestJson = new JSONObject();
        JSONArray records = new JSONArray();
        try {
            requestJson.put("identifier", id);

            for(PushNotificationLogEntry entry : entries) {
                records.put(entry.asJson());
            }

            requestJson.put("records", records);
        } catch (JSONException e) {
            // A JSON error is reported, but the request still goes out with whatever fields were
            // added before the failure.
            GPAppActivity.reportException(e);
        }

        // Send a generic HTTP request
        try {
            URL url = new URL("https://" + GPAppActivity.API_ENDPOINT + "/push/account/android");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            conn.connect();

            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            String postData = requestJson.toString();

            writer.writeBytes(postData);
            writer.flush();
            writer.close();

            StringBuilder response = new StringBuilder();
            // HttpURLConnection throws IOException from getInputStream for error statuses; that is
            // caught below, so the entries stay stored for a later sync.
            try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
            }

            if(response.length() > 0) {
                try {
                    JSONObject rjson = new JSONObject(response.toString());

                    // Entries are deleted only on an explicit success true; an empty, malformed or
                    // unsuccessful reply keeps them.
                    if(rjson.has("success") && rjson.getBoolean("success")) {
                        dao.deleteEntriesBeforeDate(d);
                    }
                } catch (JSONException e) {
                    GPAppActivity.reportException(e);
                }
            }

        } catch (MalformedURLException e) {
            GPAppActivity.reportException(e);
        } catch (IOException e) {
            GPAppActivity.reportException(e);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        // Other plugins' permission replies can arrive here too, so only this plugin's request
        // code is acted on.
        if(requestCode == REQUEST_NOTIFICATION_PERMISSION_CODE) {
            // Get cordova activity and cast it to our reference
            final EnhancedActivity cordovaActivity = (EnhancedActivity)cordova.getActivity();

            // If our permission request was granted, get a token
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getToken(cordovaActivity);
            }
        }
    }

    /**
     * Creating a channel that already exists does not duplicate it, so this can run on every
     * start. On versions below Android 8.0 it does nothing, because channels do not exist there.
     */
    public static void createNotificationChannels(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = ctx.getString(R.string.global_notification_channel);
            String channelName = ctx.getString(R.string.global_notification_channel_name);
            String channelDescription = ctx.getString(R.string.global_notification_channel_description);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
