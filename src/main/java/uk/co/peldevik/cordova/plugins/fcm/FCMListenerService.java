/*
 * Receives Firebase Cloud Messaging token refreshes and data messages, working from the static
 * GPAppActivity.isRunning flag and INSTANCE reference. A new token is forwarded to the web layer
 * as a "registered" event, but only while the activity is up. A data message becomes an Android
 * system notification when the activity is not running. When it is running, the message becomes an
 * AndroidNotificationEvent call in the web view, with an optional red screen flash. If the message
 * carries a server_id, the receipt is then logged to the local database with flags recording which
 * of the two paths delivered it. FCMPlugin later uploads that log.
 */
package uk.co.peldevik.cordova.plugins.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntry;
import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.database.Persistence;

public class FCMListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken (String token) {
        // A token that arrives while the activity is not running is dropped here;
        // FCMPlugin.getToken fetches the current token again when JavaScript registers.
        if(GPAppActivity.isRunning && GPAppActivity.INSTANCE != null) {
            try {
                if(GPAppActivity.INSTANCE != null) {
                    UICurator ui = GPAppActivity.INSTANCE.getUICurator();

                    if(ui != null) {
                        JSONObject jo = new JSONObject();
                        jo.put("event","registered");
                        jo.put("regid",token);

                        // The typeof guard keeps the injected script from throwing if the page has
                        // not defined AndroidNotificationEvent yet.
                        ui.mainPane.sendJavascript("if(typeof AndroidNotificationEvent != 'undefined'){ AndroidNotificationEvent(" + jo.toString() + ") }");
                    }
                }
            } catch (JSONException e) {
                GPAppActivity.reportException(e);
            }
        }
    }

    @Override
    public void onMessageReceived (RemoteMessage message) {
        Map<String,String> attrs = message.getData();

        // Messages with an empty data payload are ignored entirely, including for the push log.
        if(attrs != null && !attrs.isEmpty()) {
            try {
                // Get the current time
                long currentTimeMillis = System.currentTimeMillis();

                // Get the server's notification ID (if set)
                String notificationId = null;
                if(attrs.containsKey("server_id")) notificationId = attrs.get("server_id");

                // Check if the notification should flash
                String flash = null;
                if(attrs.containsKey("flash")) flash = attrs.get("flash");

                boolean sentToOperatingSystem = false;
                boolean sentToApp = false;

                // If the GPAppActivity isn't running, post a system notification
                if(!GPAppActivity.isRunning) {
                    // Notifications are posted only when the activity is not running; otherwise
                    // the message goes to the web view instead.
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    String msg = attrs.get("message");
                    String sound = attrs.get("sound");

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle("Gangster Paradise")
                            .setWhen(message.getSentTime())
                            .setContentText(msg);

                    mBuilder.setColor(Color.rgb(195,42,48)).setSmallIcon(R.drawable.notification);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android 8.0 and later a notification needs a channel; this id matches
                        // the one created by FCMPlugin.createNotificationChannels.
                        mBuilder.setChannelId(getString(R.string.global_notification_channel));
                    }

                    Intent intent = new Intent(this, GPAppActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Android 12 and later require an explicit mutability flag on a PendingIntent;
                    // older versions get no flags.
                    mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

                    Notification notification = mBuilder.build();

                    // Default sound and vibration are added only when the sound attribute is
                    // exactly "default"; any other value leaves the notification silent.
                    if(sound != null && sound.equals("default")) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    // The id is the receipt time in milliseconds cast to int, so each notification
                    // normally gets a distinct id. Two ids only collide if the truncated values
                    // match.
                    nm.notify((int)currentTimeMillis, notification);

                    sentToOperatingSystem = true;
                } else {
                    // If the activity is flagged running but INSTANCE is null, the message is
                    // neither shown nor forwarded, and both log flags stay false.
                    if(GPAppActivity.INSTANCE != null) {
                        JSONObject data = new JSONObject();
                        data.put("event","message");
                        data.put("msg",attrs.get("message"));
                        if(attrs.get("type") != null) data.put("type", attrs.get("type"));
                        if(attrs.get("x") != null) data.put("x", attrs.get("x"));
                        // org.json removes a key whose value is null, so msgcnt is absent from the
                        // event when the message does not carry it.
                        data.put("msgcnt", attrs.get("msgcnt"));
                        // Any toast value, even an empty string, is sent to JavaScript as 1.
                        if(attrs.get("toast") != null) data.put("toast", 1);

                        GPAppActivity.INSTANCE.getUICurator().mainPane.sendJavascript("if(typeof AndroidNotificationEvent != 'undefined'){ AndroidNotificationEvent(" + data.toString() + ") }");

                        // Only the exact value "red" triggers a flash.
                        if("red".equals(flash)) {
                            GPAppActivity.INSTANCE.getUICurator().screenFlashManager.doFlash();
                        }

                        sentToApp = true;
                    }
                }

                // If notification ID exists, write to the local push notification log
                if(notificationId != null) {
                    // A server_id that is not a valid long, or a database failure, is only
                    // recorded to Crashlytics, so message handling above is unaffected.
                    try {
                        // Get our push notification ID
                        long pnId = Long.parseLong(notificationId);

                        // Create a new push entry for it
                        PushNotificationLogEntry entry = new PushNotificationLogEntry(
                                pnId,
                                new Date(currentTimeMillis),
                                sentToOperatingSystem,
                                sentToApp
                        );

                        // Save
                        Persistence.getDatabase(this).pushNotificationLogEntryDao().insertAll(entry);
                    } catch(Exception e) {
                        // Blindly log on failure to parse ID or to write to database
                        FirebaseCrashlytics.getInstance().log("Server notification ID: " + notificationId);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }


            } catch (JSONException e) {
                // JSON errors while building either event are passed to the app's reporter, which
                // also skips the push-log step.
                GPAppActivity.reportException(e);
            }
        }
    }
}
