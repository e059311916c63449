/*
 * Calls UtilitiesPlugin actions from the main page and checks their effects through Robolectric
 * shadows: a stored setting and scheduled restart for hardware acceleration, version and ID
 * answers, toasts, vibration, the crash-report user ID, encoded game metadata, and the image
 * pick-and-upload flow against the HTTPS test server. Answers are matched as text in the returned
 * messages, with callback numbers counting up within each test. The static
 * UtilitiesPlugin.fu_state holds pending picks and is cleared before every test so one test's pick
 * can't reach the next.
 */
package com.privora.paradise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.peldevik.cordova.plugins.utilities.UtilitiesPlugin;

/** UtilitiesPlugin through the main page's bridge. */
public class UtilitiesPluginTest extends UploadTest {
    static final String U = "UtilitiesPlugin";
    /**
     * Pick arguments: callback id 7, the upload path, extra form fields and the toast text shown
     * on selection; the id comes back in staticResolve.
     */
    static final String PICK = "[7,{\"url\":\"upload/pic\",\"args\":{\"a\":\"b\"},\"messageOnSelectImage\":\"Sending\"}]";

    @Before
    public void clearPicks() {
        UtilitiesPlugin.fu_state.clear();
    }

    @Test
    public void hardwareAccelerationSwitchRestartsTheApp() throws Exception {
        // These launch flags must be carried over into the restart intent.
        int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        activity.getIntent().addFlags(launchFlags);
        exec(U, "disableHardwareAcceleration", "[]");
        // The setting is stored as 1 in default shared preferences; -1 here would mean it was
        // never written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("disableHardwareAcceleration", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The restart alarm must fire about 1.5 seconds ahead, allowing up to a second either way
        // for test timing.
        assertEquals(1500, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
        assertEquals(GPAppActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(launchFlags, shadowOf(alarm.operation).getSavedIntent().getFlags() & launchFlags);
        assertTrue(activity.isFinishing());

        int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // A new activity reads the stored setting at start: disabled leaves the window without the
        // accelerated flag, and re-enabling restores it.
        GPAppActivity next = Robolectric.buildActivity(GPAppActivity.class).setup().get();
        assertEquals(0, next.getWindow().getAttributes().flags & accelerated);

        exec(U, "enableHardwareAcceleration", "[]");
        next = Robolectric.buildActivity(GPAppActivity.class).setup().get();
        assertEquals(accelerated, next.getWindow().getAttributes().flags & accelerated);
    }

    @Test
    public void versionsAnswerSdkLevelAndPlayServices() throws Exception {
        has(exec(U, "getAndroidVersion", "[]"), "cb1 s" + Build.VERSION.SDK_INT);
        // With no Play Services package installed the version answer is 0.
        has(exec(U, "getPlayServicesVersion", "[]"), "cb2 s0");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 231818044;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        has(exec(U, "getPlayServicesVersion", "[]"), "cb3 s231818044");
    }

    @Test
    public void toastShowsWhileRunningReplacingTheLast() throws Exception {
        exec(U, "toast", "[\"one\"]");
        assertEquals("one", ShadowToast.getTextOfLatestToast());
        Toast first = ShadowToast.getLatestToast();
        exec(U, "toast", "[\"two\"]");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        // Each toast cancels the one before it.
        assertTrue(shadowOf(first).isCancelled());
        // A call with no text answers with failure.
        has(exec(U, "toast", "[]"), "F09 cb3 n0");

        // No toast is shown while paused, so the count stays at 2.
        controller.pause();
        exec(U, "toast", "[\"three\"]");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void uuidIsAndroidIdWithDeviceIdForTheSharedOne() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        has(exec(U, "getUUID", "[]"), "cb1 sa1b2c3");
        // For this ANDROID_ID the answer appends the device ID after a bar, or NOID-IGNORE when
        // the device ID is null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("3567");
        has(exec(U, "getUUID", "[]"), "cb2 s9774d56d682e549c|3567");
        shadowOf(phone).setDeviceId(null);
        has(exec(U, "getUUID", "[]"), "cb3 s9774d56d682e549c|NOID-IGNORE");
    }

    @Test
    public void networkAvailabilityAnswersSuccessOrError() throws Exception {
        // The answer arrives asynchronously, so the page is awaited for that callback.
        has(await(exec(U, "isNetworkAvailable", "[]"), activity.appView, "cb1"), "S01 cb1");
        // Without an active network the same call answers with failure.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        has(await(exec(U, "isNetworkAvailable", "[]"), activity.appView, "cb2"), "F09 cb2 n0");
    }

    @Test
    public void vibrateAndCrashReportIdentifier() throws Exception {
        exec(U, "vibrate", "[250]");
        assertEquals(250, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        exec(U, "setCrashReportIdentifier", "[\"user42\"]");
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.equals("User ID set: user42")));
        // A non-numeric duration and a missing identifier both answer with failure.
        has(exec(U, "vibrate", "[\"long\"]"), "F09 cb3 n0");
        has(exec(U, "setCrashReportIdentifier", "[]"), "F09 cb4 n0");
    }

    @Test
    public void gameMetadataIsReversedBase64Json() throws Exception {
        // The installer is set so the metadata's src field has a known value.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        String answer = exec(U, "getGameMetadata", "[]");
        // Skips the five characters of "cb1 s" to reach the payload, which is Base64 text written
        // backwards; reversing, then decoding, yields the JSON.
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
        has(await(exec(U, "pickAndSendImage", PICK), activity.appView, "cb1"), "S01 cb1"); // answered before the picker opens
        ShadowActivity.IntentForResult pick = awaitPicker();
        assertEquals(1001, pick.requestCode);
        // Request code 1001 marks the picker; its result carries the registered image URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image()));

        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        // The upload path gets a _= query parameter appended.
        assertTrue(upload.getPath().startsWith("/upload/pic?_="));
        assertEquals("session=s1", upload.getHeader("Cookie"));
        String body = upload.getBody().readUtf8();
        // The multipart body holds the image under field image with a fixed filename and length 7,
        // and each args entry as its own part.
        has(body, "name=\"image\"; filename=\"filename\"\r\nContent-Type: application/octet-stream\r\nContent-Length: 7\r\n\r\nPNGDATA");
        has(body, "name=\"a\"\r\nContent-Length: 1\r\n\r\nb\r\n");
        // The server's JSON body is passed to the page with the pick's callback id 7.
        has(awaitMain("staticResolve"), "GPFileUploader.staticResolve(7, {\"id\":5})");
        assertEquals("Sending", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledFailedOrNonJsonPicksResolveFalse() throws Exception {
        startServer(new MockResponse().setResponseCode(500), new MockResponse().setBody("{oops"));
        // n names the pick and its callback: 1 is cancelled and never uploads, 2 gets the 500
        // reply, 3 gets the unparsable body; each resolves false, and only 2 and 3 reach the
        // server, hence two requests.
        for (int n = 1; n <= 3; n++) {
            exec(U, "pickAndSendImage", PICK.replace("7", "" + n));
            shadowOf(activity).receiveResult(awaitPicker().intent, n == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().setData(image()));
            has(awaitMain("staticResolve"), "GPFileUploader.staticResolve(" + n + ", false)");
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void pendingPickSurvivesRecreationUntilTheThirdSave() throws Exception {
        startServer(new MockResponse().setBody("\"done\""));
        exec(U, "pickAndSendImage", PICK);
        assertEquals(1001, awaitPicker().requestCode);
        Bundle saved = new Bundle();
        // Two saves of the pending pick still allow it to be restored.
        controller.saveInstanceState(saved);
        controller.saveInstanceState(saved);
        // Replacing the static map drops in-memory state, so only the saved Bundle can bring the
        // pick back.
        UtilitiesPlugin.fu_state = new TreeMap<>(); // a new process
        controller = Robolectric.buildActivity(GPAppActivity.class).setup(saved);
        activity = controller.get();
        GPAppActivity.API_ENDPOINT = "localhost:" + server.getPort(); // onCreate reset it
        // The result goes straight to the recreated activity because the picker was started by the
        // old one.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image()));
        has(awaitMain("staticResolve"), "GPFileUploader.staticResolve(7, \"done\")");

        exec(U, "pickAndSendImage", PICK);
        awaitPicker();
        // After three saves the pending pick is no longer kept, so the result starts no upload and
        // the request count stays at 1.
        for (int i = 0; i < 3; i++) controller.saveInstanceState(new Bundle());
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image()));
        assertFalse(awaitMain("staticResolve").contains("staticResolve"));
        assertEquals(1, server.getRequestCount());
    }
}
