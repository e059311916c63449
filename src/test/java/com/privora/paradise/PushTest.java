/*
 * Exercises push handling: FCMPlugin's register and request_sync through the exec bridge,
 * FCMListenerService receiving tokens and messages, system notifications, and the push log reached
 * through Persistence. Service callbacks and all DAO access run through offMain on a separate
 * thread, while effects on the main side are read back through mainMessages and Robolectric
 * shadows. Log tests clear the table first, because the database may outlive a test. Sync tests
 * queue MockWebServer replies before each request_sync, and the queue order decides which request
 * gets which answer.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.peldevik.cordova.plugins.fcm.FCMListenerService;
import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntry;
import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao;
import uk.co.peldevik.database.Persistence;

/** Push: registration, delivery by FCM, the local push log and its sync. */
public class PushTest extends AppTest {
    /**
     * Prefix of the page call used for every push event; tests match on it alone to tell whether
     * any event reached the page.
     */
    private static final String EVENT = "AndroidNotificationEvent(";

    /**
     * Like Runnable, but its body may throw checked exceptions, which offMain hands back.
     */
    private interface Work { void run() throws Exception; }

    /** Runs work on a worker thread, as FCM and Room want, and waits for it. */
    private static void offMain(Work work) throws Exception {
        // The one-element array lets the lambda pass a caught Exception back to the calling
        // thread, where it is rethrown.
        Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try { work.run(); } catch (Exception e) { failure[0] = e; }
        });
        t.start();
        // Waits at most 10 s; if the work is still running then, offMain returns unless a failure
        // was already recorded.
        t.join(10000);
        if (failure[0] != null) throw failure[0];
    }

    private static void deliver(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs: deliver("message", "Hi") builds {message=Hi},
        // and deliver() builds an empty map.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        offMain(() -> service.onMessageReceived(new RemoteMessage(data, 1000L)));
    }

    private PushNotificationLogEntryDao dao() {
        return Persistence.getDatabase(activity).pushNotificationLogEntryDao();
    }

    /** The log starts empty: the database may outlive a test. */
    private void clearLog() throws Exception {
        // A date of Long.MAX_VALUE puts every row before it, so all rows are deleted; rows() uses
        // the same bound to read them all.
        offMain(() -> dao().deleteEntriesBeforeDate(new Date(Long.MAX_VALUE)));
    }

    private List<PushNotificationLogEntry> rows() throws Exception {
        Object[] out = new Object[1];
        offMain(() -> out[0] = dao().getEntriesBeforeDate(new Date(Long.MAX_VALUE)));
        // The cast is unchecked because the result travels through an Object[] out of the lambda.
        @SuppressWarnings("unchecked") List<PushNotificationLogEntry> list = (List<PushNotificationLogEntry>) out[0];
        return list;
    }

    private void insert(long id, long ageMillis) throws Exception {
        // The entry is stamped ageMillis before now with flags true then false, which the sync
        // tests read back as n true and j false.
        offMain(() -> dao().insertAll(new PushNotificationLogEntry(id, new Date(System.currentTimeMillis() - ageMillis), true, false)));
    }

    private static String registered() {
        // The expected registered event, built from the current FCM token taken directly from its
        // task's result.
        return EVENT + "{\"event\":\"registered\",\"regid\":\"" + FirebaseMessaging.getInstance().getToken().getResult() + "\"})";
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String crashlyticsLog() {
        StringBuilder sb = new StringBuilder();
        // Appends each item's message and throwable, so tests can search for both the text and the
        // exception's class name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) sb.append(item.msg).append(item.throwable).append('\n');
        return sb.toString();
    }

    @Test
    public void registerAsksForNotificationsThenSendsTheToken() throws Exception {
        assertTrue(exec("FCMPlugin", "register", "[]").contains("S01 cb1"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // register answers at once and asks for POST_NOTIFICATIONS, but no event reaches the page
        // before the grant.
        assertFalse(mainMessages().contains(EVENT));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting the permission makes the registered event with the token arrive.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mainMessages().contains(registered()));

        // Granted already: no new request, the token comes at once.
        String answer = exec("FCMPlugin", "register", "[]");
        assertTrue(answer.contains("S01 cb2"));
        assertTrue((answer + mainMessages()).contains(registered()));
        // The same request object shows that no new permission request was made.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        // Drains earlier messages so the later assertion sees only the new event.
        mainMessages();
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        offMain(() -> service.onNewToken("tok123"));
        assertTrue(mainMessages().contains(EVENT + "{\"event\":\"registered\",\"regid\":\"tok123\"})"));
    }

    @Test
    public void backgroundMessagePostsASystemNotification() throws Exception {
        // With the activity paused, the message becomes a system notification instead of a page
        // event.
        controller.pause();
        deliver("message", "You were shot", "sound", "default");

        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.global_notification_channel), n.getChannelId());
        assertEquals("You were shot", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masks defaults down to the sound and vibrate bits; a "default" sound must set both.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertEquals(GPAppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(mainMessages().contains(EVENT));
    }

    /** Runs the main thread task by task and returns the glow layer's highest alpha. */
    private float glowPeak() {
        View glow = activity.findViewById(R.id.glowLayer);
        float peak = glow.getAlpha();
        // Runs 100 tasks one at a time and samples alpha after each, so a flash that fades back to
        // zero is still caught.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            peak = Math.max(peak, glow.getAlpha());
        }
        return peak;
    }

    @Test
    public void runningAppGetsTheMessageAndFlashes() throws Exception {
        mainMessages();
        deliver("message", "Hi", "type", "mail", "x", "7", "msgcnt", "3", "toast", "", "flash", "red");
        assertTrue(glowPeak() > 0.5f);
        // The extra keys type, x and msgcnt pass through as strings, and an empty toast value
        // arrives as toast:1.
        assertTrue(mainMessages().contains(EVENT + "{\"event\":\"message\",\"msg\":\"Hi\",\"type\":\"mail\",\"x\":\"7\",\"msgcnt\":\"3\",\"toast\":1})"));

        deliver("message", "Bye", "flash", "blue");
        // A blue flash leaves the glow at alpha 0 throughout, and the event carries only msg.
        assertEquals(0f, glowPeak(), 0f);
        assertTrue(mainMessages().contains(EVENT + "{\"event\":\"message\",\"msg\":\"Bye\"})"));
        // While the app runs, neither message posts a system notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void messagesWithServerIdAreLogged() throws Exception {
        clearLog();
        long before = System.currentTimeMillis();
        deliver("message", "a", "server_id", "42");
        // The first message arrives in the foreground and the second after the pause, so each row
        // should hold a different pair of flags.
        controller.pause();
        deliver("message", "b", "server_id", "43");

        List<PushNotificationLogEntry> rows = rows();
        assertEquals(2, rows.size());
        // Rows are told apart by serverNotificationId, so the DAO's row order does not matter.
        PushNotificationLogEntry shown = rows.get(0).serverNotificationId == 42 ? rows.get(1) : rows.get(0);
        PushNotificationLogEntry sent = rows.get(0).serverNotificationId == 42 ? rows.get(0) : rows.get(1);
        assertEquals(43, shown.serverNotificationId);
        // The background message was displayed and not sent to the page; the foreground one is the
        // reverse.
        assertTrue(shown.didDisplayNotification && !shown.didSendJsEvent);
        assertTrue(!sent.didDisplayNotification && sent.didSendJsEvent);
        assertTrue(sent.dateReceived.getTime() >= before && sent.dateReceived.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void syncPostsTheLogAndDeletesItOnlyOnSuccess() throws Exception {
        clearLog();
        insert(42, 5000);
        // Expected date in seconds; the assertion allows 1 s of difference for a second boundary
        // crossed between insert and sync.
        long d = (System.currentTimeMillis() - 5000) / 1000;
        MockWebServer server = TestServer.start();
        try {
            server.enqueue(new MockResponse().setBody("{\"success\": false}"));
            // The first sync gets success false and the second gets true; the same row is sent
            // both times, so a false reply keeps it.
            server.enqueue(new MockResponse().setBody("{\"success\": true}"));
            for (int i = 0; i < 2; i++) {
                assertTrue(exec("FCMPlugin", "request_sync", "[\"acct1\"]").contains("S01 cb" + (i + 1)));
                RecordedRequest request = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
                assertEquals("POST", request.getMethod());
                assertEquals("/push/account/android", request.getPath());
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                assertEquals("acct1", body.getString("identifier"));
                JSONArray records = body.getJSONArray("records");
                assertEquals(1, records.length());
                JSONObject r = records.getJSONObject(0);
                assertEquals(42, r.getLong("id"));
                assertEquals(d, r.getLong("d"), 1);
                assertTrue(r.getBoolean("n"));
                assertFalse(r.getBoolean("j"));
            }
            // Deletion happens asynchronously, so the test polls for up to 5 s.
            for (int i = 0; i < 50 && !rows().isEmpty(); i++) Thread.sleep(100);
            assertTrue(rows().isEmpty());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void startDeletesLogRowsOlderThanADay() throws Exception {
        clearLog();
        // One row is 25 hours old and one is 23 hours; only the second is under the one-day
        // cutoff.
        insert(1, 25L * 3600 * 1000);
        insert(2, 23L * 3600 * 1000);
        // Creating a fresh activity triggers the cleanup, which the loop below polls for.
        Robolectric.buildActivity(GPAppActivity.class).create();
        for (int i = 0; i < 50 && rows().size() > 1; i++) Thread.sleep(100);
        List<PushNotificationLogEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).serverNotificationId);
    }

    @Test
    public void notificationChannelExistsAfterStart() {
        assertNotNull(notifications().getNotificationChannel(activity.getString(R.string.global_notification_channel)));
    }

    @Test
    public void deliveryErrorPaths() throws Exception {
        clearLog();
        mainMessages();
        // A non-numeric server id goes to crash reporting; the page still gets the message.
        deliver("message", "m1", "server_id", "abc");
        assertTrue(mainMessages().contains("\"msg\":\"m1\""));
        // The crash log holds both the offending id text and the exception name.
        assertTrue(crashlyticsLog().contains("Server notification ID: abc"));
        assertTrue(crashlyticsLog().contains("NumberFormatException"));
        // A non-numeric id leaves no log row.
        assertTrue(rows().isEmpty());

        // A message without data shows nothing and logs nothing.
        controller.pause();
        // An empty data map posts no notification even in the background.
        deliver();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // No "default" sound: a silent notification.
        deliver("message", "quiet", "sound", "none");
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // Sound "none" sets neither the sound bit nor the vibrate bit.
        assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void registerAndSyncErrorPaths() throws Exception {
        // Permission denied: success is answered, but no token ever comes.
        exec("FCMPlugin", "register", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // After a denial, register still answered success, but no event reaches the page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(mainMessages().contains(EVENT));

        // A sync without an identifier answers an error.
        assertTrue(exec("FCMPlugin", "request_sync", "[]").contains("F09 cb2"));

        // An HTTP error keeps the rows for the next sync.
        clearLog();
        insert(7, 1000);
        MockWebServer server = TestServer.start();
        try {
            // A 500 status with a success body still keeps the row, so id 7 is sent again by the
            // second sync.
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\": true}"));
            server.enqueue(new MockResponse().setBody("{\"success\": true}"));
            exec("FCMPlugin", "request_sync", "[\"acct1\"]");
            server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
            exec("FCMPlugin", "request_sync", "[\"acct1\"]");
            String body = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getBody().readUtf8();
            assertEquals(7, new JSONObject(body).getJSONArray("records").getJSONObject(0).getLong("id"));
        } finally {
            server.shutdown();
        }
    }
}
