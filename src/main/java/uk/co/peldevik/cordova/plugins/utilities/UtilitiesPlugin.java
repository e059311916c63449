/*
 * Serves Cordova actions from the web layer by name in execute, mostly answering at once through
 * the CallbackContext, while the network check and image pick run on Cordova's thread pool. Image
 * upload spans two steps joined by the static fu_state map: the pickAndSendImage action stores the
 * caller's options under a fresh request code and opens the system picker, then
 * receiveImageResult, given that code and the picker's result, reads the image, posts it as a
 * multipart form and answers the page by injecting a GPFileUploader.staticResolve script.
 * pruneFUState ages pending entries and drops them on its third call. Other actions read device
 * data, show toasts, vibrate, set a crash-report id, or store a hardware-acceleration setting and
 * restart the activity.
 */
package uk.co.peldevik.cordova.plugins.utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.GPAppActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CommonUtils;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.peldevik.curators.UICurator;
import uk.co.peldevik.ext.EnhancedActivity;

public class UtilitiesPlugin extends CordovaPlugin
{
    /**
     * Last toast shown by displayToast; read and replaced only inside a UI-thread runnable, so
     * each new toast cancels the one before it.
     */
    protected Toast mLastToast;

    /**
     * Pending image picks keyed by activity request code. Static, so the static receiveImageResult
     * can reach it; sorted keys let lastKey give the highest code in use when a new one is issued.
     */
    public static TreeMap<Integer, ImageUploadRequest> fu_state = new TreeMap<>();

    /**
     * Dispatches on the action name and answers through callbackContext, in some branches later
     * from a worker thread. Returns true for any action, so a name matching no branch gets no
     * callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
    {
        if (action.equals("enableHardwareAcceleration"))
        {
            this.setHardwareAccelerationEnabled(true);
        }
        else if (action.equals("disableHardwareAcceleration"))
        {
            this.setHardwareAccelerationEnabled(false);
        }
        else if (action.equals("getAndroidVersion"))
        {
            // The SDK level is sent as a decimal string, e.g. 33 becomes "33".
            callbackContext.success(this.getAndroidVersion() + "");
        }
        else if (action.equals("toast"))
        {
            try
            {
                this.displayToast(args.getString(0));
                callbackContext.success();
            }
            catch (JSONException e)
            {
                // A missing or non-string first argument lands here; this branch does not pass the
                // exception to reportException.
                callbackContext.error(0);
            }
        }
        else if (action.equals("getUUID"))
        {
            callbackContext.success(this.getUUID());
        }
        else if (action.equals("isNetworkAvailable"))
        {
            // Runs on the thread pool so the connectivity query happens off the thread that called
            // execute; success means connected, error(0) means not.
            this.cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    if (UtilitiesPlugin.this.networkAvailable())
                    {
                        callbackContext.success();
                    }
                    else
                    {
                        callbackContext.error(0);
                    }
                }
            });
        }
        else if (action.equals("getPlayServicesVersion"))
        {
            // Sent as a string; "0" when the Play services package is not installed.
            callbackContext.success(this.getPlayServicesVersion() + "");
        }
        else if (action.equals("pickAndSendImage"))
        {
            try {
                // fu_id is echoed back to the page in staticResolve; options must hold url, args
                // and messageOnSelectImage, which receiveImageResult reads.
                final int fu_id = args.getInt(0);
                final JSONObject options = args.getJSONObject(1);

                this.cordova.getThreadPool().execute(new Runnable()
                {
                    public void run()
                    {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        // This success only confirms the picker is being opened; the upload's
                        // outcome reaches the page later through GPFileUploader.staticResolve.
                        callbackContext.success();

                        Integer lastId;

                        try
                        {
                            // The new code is one past the highest pending one: with an empty map
                            // lastKey throws, lastId becomes 1000 and the code is 1001; with 1001
                            // and 1002 pending the next is 1003.
                            lastId = UtilitiesPlugin.fu_state.lastKey();
                        }
                        catch (NoSuchElementException e)
                        {
                            lastId = 1000; // request ids start after 1000
                        }

                        Integer requestId = lastId + 1;
                        // Options are kept as JSON text and parsed again in receiveImageResult;
                        // the entry is stored before the picker starts so the result can find it.
                        UtilitiesPlugin.fu_state.put(requestId, new ImageUploadRequest(fu_id, options.toString()));

                        // The request code returns with the picker's result and is the key
                        // receiveImageResult looks up in fu_state.
                        UtilitiesPlugin.this.cordova.getActivity().startActivityForResult(
                                intent,
                                requestId);
                    }
                });
            }
            catch (JSONException e)
            {
                GPAppActivity.reportException(e);
                callbackContext.error(0);
            }
        }
        else if (action.equals("vibrate"))
        {
            try
            {
                // Duration in milliseconds; with no vibrator service nothing vibrates but success
                // is still reported.
                int time = args.getInt(0);

                Vibrator v = (Vibrator)this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null)
                {
                    // API 26 and later take a VibrationEffect at default strength; older levels
                    // use the duration-only vibrate call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    else
                    {
                        v.vibrate(time);
                    }
                }

                callbackContext.success();
            }
            catch (JSONException e)
            {
                GPAppActivity.reportException(e);
                callbackContext.error(0);
            }
        }
        else if (action.equals("setCrashReportIdentifier"))
        {
            try
            {
                String userId = args.getString(0);
                // Later Crashlytics reports carry the id the page supplied.
                FirebaseCrashlytics.getInstance().setUserId(userId);
                callbackContext.success();
            }
            catch (JSONException e)
            {
                GPAppActivity.reportException(e);
                callbackContext.error(0);
            }
        }
        else if (action.equals("getGameMetadata"))
        {
            callbackContext.success(this.getGameMetadataString());
        }

        return true;
    }

    /**
     * Builds JSON of the APK path, package name, installer and Crashlytics root and emulator
     * flags, Base64-encodes it and reverses the characters; a reader must reverse the string back
     * before Base64-decoding it.
     */
    private String getGameMetadataString()
    {
        AppCompatActivity context = this.cordova.getActivity();

        JSONObject gameMeta = new JSONObject();

        try
        {
            gameMeta.put("package", context.getPackageCodePath());
            gameMeta.put("id", context.getPackageName());

            // Null when no installer is recorded; putting null removes the key, so "src" is then
            // absent from the JSON.
            String install = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            gameMeta.put("src", install);

            boolean rooted = CommonUtils.isRooted();
            gameMeta.put("firebase_root", rooted);

            boolean emulation = CommonUtils.isEmulator();
            gameMeta.put("firebase_emulation", emulation);
        }
        catch (JSONException e)
        {
            // If a put fails, the keys added before it are still encoded below.
            GPAppActivity.reportException(e);
        }

        // Base64.DEFAULT wraps long output and ends with a newline, so after reversal the returned
        // string starts with that newline.
        String flippyDo = Base64.encodeToString(gameMeta.toString().getBytes(), Base64.DEFAULT);
        flippyDo = new StringBuilder(flippyDo).reverse().toString();

        return flippyDo;
    }

    /**
     * Reads versionCode of the installed Play services package.
     */
    private int getPlayServicesVersion()
    {
        AppCompatActivity context = this.cordova.getActivity();

        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    private boolean networkAvailable()
    {
        // Only the active network counts: with none it returns false, otherwise whether that
        // network is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager)this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null)
        {
            return networkInfo.isConnected();
        }

        return false;
    }

    /**
     * Returns string ID which is unique for every device + app instance combination
     * @return String UUID
     */
    private String getUUID()
    {
        AppCompatActivity context = this.cordova.getActivity();
        // Result is the ANDROID_ID, or for the shared value that id plus "|" and either the device
        // id or NOID-IGNORE, e.g. "9774d56d682e549c|NOID-IGNORE" when no device id is returned.
        String base_private = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (base_private.equals("9774d56d682e549c"))
        {
            // Known shared ANDROID_ID, append the device id to tell devices apart
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressWarnings("deprecation")
            String imei = manager.getDeviceId();

            if (imei != null)
                base_private = base_private + "|" + imei;
            else
                base_private = base_private + "|" + "NOID-IGNORE";
        }

        return base_private;
    }

    /**
     * Shows a toast, cancelling the previously shown one.
     *
     * @param message String
     */
    private void displayToast(final String message)
    {
        // Toasts requested while GPAppActivity.isRunning is false are dropped, not queued.
        if (!GPAppActivity.isRunning)
        {
            return;
        }

        // Creating the toast and touching mLastToast both happen on the UI thread, so each
        // cancel-and-replace runs in order with the others.
        this.cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (UtilitiesPlugin.this.mLastToast != null)
                {
                    UtilitiesPlugin.this.mLastToast.cancel();
                }

                UtilitiesPlugin.this.mLastToast = Toasty.normal(
                        UtilitiesPlugin.this.cordova.getActivity(),
                        message,
                        Toast.LENGTH_LONG);

                UtilitiesPlugin.this.mLastToast.show();
            }
        });
    }

    private int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    private void setHardwareAccelerationEnabled(boolean enabled)
    {
        // Below Honeycomb nothing is stored and the activity keeps running.
        if (this.getAndroidVersion() < Build.VERSION_CODES.HONEYCOMB)
        {
            return;
        }
        // Store the setting, then schedule a restart of the activity

        AppCompatActivity context = this.cordova.getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // Stored inverted: enabling writes 0, disabling writes 1. commit writes synchronously, so
        // the value is saved before finish runs below.
        edit.putInt("disableHardwareAcceleration", (enabled ? 0 : 1));
        edit.commit();

        // The copied intent keeps its own flags; none of them are PendingIntent flags.
        int intentFlags = 0;

        // From API 31 a PendingIntent must state its mutability or creation throws; older levels
        // pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            intentFlags = intentFlags | PendingIntent.FLAG_MUTABLE;
        }

        // Relaunch target is a copy of the intent that started this activity.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                new Intent(context.getIntent()),
                intentFlags);

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 1.5 s after the current wall-clock time; finish then closes this
        // activity, so the alarm starts a new instance.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pi);

        context.finish();
    }

    /**
     * Finishes an upload begun by the pickAndSendImage action, on the activity's thread pool.
     * requestCode must be a key in fu_state; the entry is removed before answering, and the page
     * is answered through staticResolve with the server's reply on success or false otherwise,
     * when a UICurator exists.
     */
    public static void receiveImageResult(final EnhancedActivity context, final int requestCode, final int resultCode, final Intent intent)
    {
        context.getThreadPool().execute(new Runnable()
        {
            public void run()
            {
                ImageUploadRequest itemRequest = UtilitiesPlugin.fu_state.get(requestCode);
                final int fu_id = itemRequest.fu_id;

                // Stays true unless the server answers with a 2xx status, so a cancelled pick, a
                // missing URI, bad options or a caught exception all resolve as false.
                boolean failure = true;

                if (intent != null)
                {
                    Uri uri = intent.getData();
                    if (uri != null)
                    {
                        try
                        {
                            JSONObject options = new JSONObject(itemRequest.options);

                            // Any result other than RESULT_OK, such as the user backing out of the
                            // picker, skips the upload.
                            if (resultCode == Activity.RESULT_OK)
                            {
                                String url = options.getString("url");
                                JSONObject args = options.getJSONObject("args");
                                final String messageOnSelect = options.getString("messageOnSelectImage");

                                // An empty message shows no toast.
                                if (messageOnSelect.length() != 0)
                                {
                                    context.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toasty.normal(
                                                    context,
                                                    messageOnSelect,
                                                    Toast.LENGTH_LONG)
                                            .show();
                                        }
                                    });
                                }

                                try
                                {
                                    InputStream inputStream = context.getContentResolver().openInputStream(uri);

                                    if (inputStream != null)
                                    {
                                        // The image is read whole, as available() need not be
                                        // the stream's size.
                                        byte[] image = Okio.buffer(Okio.source(inputStream)).readByteArray();
                                        inputStream.close();

                                        // Form layout: a part named image with file name
                                        // "filename" and octet-stream type, then one text part per
                                        // key of options.args; image.length is given as the part's
                                        // length and matches the bytes in the array.
                                        MultipartBody.Builder builder = new MultipartBody.Builder()
                                                .setType(MultipartBody.FORM)
                                                .addFormDataPart(
                                                        "image",
                                                        "filename",
                                                        new ObservableInputStreamRequestBody(
                                                                new ByteArrayInputStream(image),
                                                                MediaType.parse("application/octet-stream"),
                                                                image.length,
                                                                new ObservableInputStreamRequestBody.ProgressListener()
                                                                {
                                                                    // Progress is not shown; writeTo calls this listener
                                                                    // unconditionally, so one must be supplied.
                                                                    public void transferred(long num) { }
                                                                }));

                                        Iterator<String> iter = args.keys();
                                        while (iter.hasNext())
                                        {
                                            String key = iter.next();
                                            // getString turns non-string values into text, so a
                                            // number 5 in args is sent as "5".
                                            String value = args.getString(key);

                                            builder.addFormDataPart(key, value);
                                        }

                                        RequestBody requestBody = builder.build();
                                        String final_url = "https://" + GPAppActivity.API_ENDPOINT +"/" + url + "?_=" + System.currentTimeMillis();

                                        // Sends the cookies the WebView's CookieManager holds for
                                        // this URL, the same ones the web content uses there.
                                        Request req = new Request.Builder().url(final_url)
                                                .post(requestBody)
                                                .addHeader("Cookie", CookieManager.getInstance().getCookie(final_url))
                                                .build();

                                        // A new client per upload; retries on connection failure
                                        // are off so a failed POST is not sent twice, and each
                                        // write of the body times out after 30 s.
                                        OkHttpClient client = new OkHttpClient.Builder()
                                                .retryOnConnectionFailure(false)
                                                .writeTimeout(30, TimeUnit.SECONDS)
                                                .build();

                                        Call call = client.newCall(req);
                                        // Blocks this pool thread until a response arrives or an
                                        // exception is thrown.
                                        Response resp = call.execute();

                                        if (resp.isSuccessful())
                                        {
                                            String text = resp.body().string();
                                            // The reply is embedded as a JavaScript literal: an
                                            // empty body becomes '', others go through
                                            // toScriptLiteral, e.g. {"id":7} is inserted as that
                                            // object literal.
                                            String js = "if(typeof GPFileUploader != 'undefined'){ GPFileUploader.staticResolve(" + fu_id + ", " + ((text.length() == 0) ? "''" : UtilitiesPlugin.toScriptLiteral(text)) + "); }";

                                            // Without a UICurator the script is not sent, yet the
                                            // upload still counts as successful.
                                            if(context.getUICurator() != null)
                                            {
                                                context.getUICurator().sendJavascript(js, UICurator.PaneReference.MAIN);
                                            }

                                            // Reached only after a 2xx status and a body
                                            // toScriptLiteral could read.
                                            failure = false;
                                        }
                                        resp.close();
                                    }
                                }
                                catch (SSLException | SocketTimeoutException ignored)
                                {
                                    // network failure, resolved as a failed upload below
                                }
                                catch (Exception e)
                                {
                                    // Any other exception, including a reply toScriptLiteral
                                    // cannot read, is reported and leaves failure true.
                                    GPAppActivity.reportException(e);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            GPAppActivity.reportException(e);
                        }

                    }
                }

                // Once removed, a code that was the highest in the map is free to be issued again
                // to the next pick.
                UtilitiesPlugin.fu_state.remove(requestCode);

                if (failure)
                {
                    // staticResolve receives false as the result for this fu_id.
                    String js = "if(typeof GPFileUploader != 'undefined'){ GPFileUploader.staticResolve(" + fu_id + ", false); }";

                    if(context.getUICurator() != null)
                    {
                        context.getUICurator().sendJavascript(js, UICurator.PaneReference.MAIN);
                    }
                }
            }
        });
    }

    /**
     * Turns a response body into JavaScript source by reading its first JSON value: strings are
     * re-quoted with escapes via JSONObject.quote, while numbers, booleans, null, objects and
     * arrays print as their JSON text. Text after that first value is not read. Throws
     * JSONException when no value can be read, which is why the caller handles empty bodies
     * itself.
     */
    private static String toScriptLiteral(String text) throws JSONException
    {
        Object value = new JSONTokener(text).nextValue();

        if (value instanceof String)
        {
            return JSONObject.quote((String) value);
        }

        return String.valueOf(value);
    }

    /**
     * Ages every pending pick by one per call and drops those reaching three: a new entry goes 0
     * to 1, 1 to 2, then 2 to 3 and is removed, so it survives two calls. Removal goes through the
     * iterator, which keeps the iteration valid while the map shrinks.
     */
    public static void pruneFUState()
    {
        if (UtilitiesPlugin.fu_state.isEmpty())
        {
            return;
        }

        Iterator<Map.Entry<Integer, ImageUploadRequest> > it = UtilitiesPlugin.fu_state.entrySet().iterator();

        while(it.hasNext())
        {
            Map.Entry<Integer, ImageUploadRequest> item = it.next();

            ImageUploadRequest data = item.getValue();
            data.serialize_count++;

            if (data.serialize_count >= 3)
            {
                it.remove();
            }
        }
    }

}
