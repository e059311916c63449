package com.privora.paradise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.peldevik.cordova.plugins.utilities.UtilitiesPlugin;

/** UtilitiesPlugin through the main page's bridge. */
public class UtilitiesPluginTest extends AppTest {
    static final String U = "UtilitiesPlugin";
    static final String PICK = "[7,{\"url\":\"upload/pic\",\"args\":{\"a\":\"b\"},\"messageOnSelectImage\":\"Sending\"}]";
    MockWebServer server;

    @Before
    public void clearPicks() {
        UtilitiesPlugin.fu_state.clear();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.shutdown();
    }

    /** Waits (up to 5 s) until the main page has been sent the text, returning all it was sent. */
    String awaitMain(String text) throws Exception {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 500 && all.indexOf(text) < 0; i++) {
            all.append(mainMessages());
            Thread.sleep(10);
        }
        return all.toString();
    }

    ShadowActivity.IntentForResult awaitPicker() throws Exception {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        return started;
    }

    Uri image(String name) {
        Uri uri = Uri.parse("content://media/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("PNGDATA".getBytes()));
        return uri;
    }

    void startServer(MockResponse... replies) throws Exception {
        server = TestServer.start();
        CookieManager.getInstance().setCookie("https://" + GPAppActivity.API_ENDPOINT, "session=s1");
        for (MockResponse reply : replies) server.enqueue(reply);
    }

    @Test
    public void hardwareAccelerationSwitchRestartsTheApp() throws Exception {
        exec(U, "disableHardwareAcceleration", "[]");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("disableHardwareAcceleration", -1));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1500, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
        assertEquals(GPAppActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Checked after onCreate: a resumed window also takes the flag from the manifest.
        GPAppActivity next = Robolectric.buildActivity(GPAppActivity.class).create().get();
        assertEquals(0, next.getWindow().getAttributes().flags & accelerated);

        exec(U, "enableHardwareAcceleration", "[]");
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("disableHardwareAcceleration", -1));
        next = Robolectric.buildActivity(GPAppActivity.class).create().get();
        assertEquals(accelerated, next.getWindow().getAttributes().flags & accelerated);
    }

    @Test
    public void versionsAnswerSdkLevelAndPlayServices() throws Exception {
        assertTrue(exec(U, "getAndroidVersion", "[]").contains("cb1 s35"));
        assertTrue(exec(U, "getPlayServicesVersion", "[]").contains("cb2 s0"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 231818044;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(exec(U, "getPlayServicesVersion", "[]").contains("cb3 s231818044"));
    }

    @Test
    public void toastShowsWhileRunningReplacingTheLast() throws Exception {
        exec(U, "toast", "[\"one\"]");
        idle();
        assertEquals("one", ShadowToast.getTextOfLatestToast());
        android.widget.Toast first = ShadowToast.getLatestToast();
        exec(U, "toast", "[\"two\"]");
        idle();
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(first).isCancelled());
        assertTrue(exec(U, "toast", "[]").contains("F09 cb3 n0"));

        controller.pause();
        exec(U, "toast", "[\"three\"]");
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void uuidIsAndroidIdWithDeviceIdForTheSharedOne() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertTrue(exec(U, "getUUID", "[]").contains("cb1 sa1b2c3"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("3567");
        assertTrue(exec(U, "getUUID", "[]").contains("cb2 s9774d56d682e549c|3567"));
        shadowOf(phone).setDeviceId(null);
        assertTrue(exec(U, "getUUID", "[]").contains("cb3 s9774d56d682e549c|NOID-IGNORE"));
    }

    @Test
    public void networkAvailabilityAnswersSuccessOrError() throws Exception {
        exec(U, "isNetworkAvailable", "[]");
        assertTrue(awaitMain("cb1").contains("S01 cb1"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        exec(U, "isNetworkAvailable", "[]");
        assertTrue(awaitMain("cb2").contains("F09 cb2 n0"));
    }

    @Test
    public void vibrateAndCrashReportIdentifier() throws Exception {
        exec(U, "vibrate", "[250]");
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        exec(U, "setCrashReportIdentifier", "[\"user42\"]");
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.contains("User ID set: user42")));
        assertTrue(exec(U, "vibrate", "[\"long\"]").contains("F09 cb3 n0"));
        assertTrue(exec(U, "setCrashReportIdentifier", "[]").contains("F09 cb4 n0"));
    }

    @Test
    public void gameMetadataIsReversedBase64Json() throws Exception {
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        String answer = exec(U, "getGameMetadata", "[]");
        String encoded = answer.substring(answer.indexOf("cb1 s") + 5);
        JSONObject meta = new JSONObject(new String(Base64.decode(new StringBuilder(encoded).reverse().toString(), Base64.DEFAULT)));
        assertEquals(activity.getPackageCodePath(), meta.getString("package"));
        assertEquals("com.privora.paradise", meta.getString("id"));
        assertEquals("com.android.vending", meta.getString("src"));
        assertFalse(meta.getBoolean("firebase_root"));
        assertTrue(meta.has("firebase_emulation"));
    }

    @Test
    public void pickedImageIsUploadedAndResolvesThePage() throws Exception {
        startServer(new MockResponse().setBody("{\"id\":5}"));
        exec(U, "pickAndSendImage", PICK);
        ShadowActivity.IntentForResult pick = awaitPicker();
        Intent picker = pick.intent;
        assertEquals(1001, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image("p1")));

        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(upload.getPath().startsWith("/upload/pic?_="));
        assertEquals("session=s1", upload.getHeader("Cookie"));
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("name=\"image\"") && body.contains("PNGDATA"));
        assertTrue(body.contains("name=\"a\"") && body.contains("\r\n\r\nb\r\n"));
        String page = awaitMain("staticResolve");
        assertTrue(page.contains("S01 cb1") && page.contains("GPFileUploader.staticResolve(7, {\"id\":5})"));
        assertEquals("Sending", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledFailedOrNonJsonPicksResolveFalse() throws Exception {
        startServer(new MockResponse().setResponseCode(500), new MockResponse().setBody("{oops"));
        for (int n = 1; n <= 3; n++) {
            exec(U, "pickAndSendImage", PICK.replace("7", "" + n));
            shadowOf(activity).receiveResult(awaitPicker().intent, n == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().setData(image("f" + n)));
            assertTrue(awaitMain("staticResolve").contains("GPFileUploader.staticResolve(" + n + ", false)"));
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void pendingPickSurvivesRecreationUntilTheThirdSave() throws Exception {
        startServer(new MockResponse().setBody("\"done\""));
        exec(U, "pickAndSendImage", PICK);
        assertEquals(1001, awaitPicker().requestCode);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        controller.saveInstanceState(saved);
        UtilitiesPlugin.fu_state = new TreeMap<>(); // a new process
        controller = Robolectric.buildActivity(GPAppActivity.class).setup(saved);
        activity = controller.get();
        GPAppActivity.API_ENDPOINT = "localhost:" + server.getPort(); // onCreate reset it
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image("r1")));
        assertTrue(awaitMain("staticResolve").contains("GPFileUploader.staticResolve(7, \"done\")"));

        exec(U, "pickAndSendImage", PICK);
        awaitPicker();
        for (int i = 0; i < 3; i++) controller.saveInstanceState(new Bundle());
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image("r2")));
        idle();
        assertFalse(awaitMain("staticResolve").contains("staticResolve"));
        assertEquals(1, server.getRequestCount());
    }
}
