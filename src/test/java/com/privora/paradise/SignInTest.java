/*
 * Exercises Google sign-in from the page: each action goes through the plugin bridge, the sign-in
 * screen is answered through Robolectric's record of started activities, and the page must receive
 * a _handleAndroidLogin call holding either a token or an error. call and signIn keep reading
 * main-page messages until the expected script shows up.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in through GooglePlusPlugin, GoogleCurator and the sign-in stand-in. */
public class SignInTest extends AppTest {
    /**
     * The page callback every failed sign-in must produce.
     */
    private static final String FAILED = "_handleAndroidLogin({error: 'failed'})";

    private static String signedIn(String token) {
        return "_handleAndroidLogin({error: null, code:'" + token + "'})";
    }

    /** Calls the plugin from the main page; its messages until one holds the expected text. */
    private String call(String action, String expected) throws Exception {
        String seen = exec("GooglePlusPlugin", action, "[]");
        // exec's own return may already hold the answer; only when it doesn't are further
        // main-page messages awaited and appended.
        return seen.contains(expected) ? seen : seen + awaitMain(expected);
    }

    /** activeAuth, then the sign-in screen answers with the result code and token (null: none). */
    private String signIn(int resultCode, String token) throws Exception {
        exec("GooglePlusPlugin", "activeAuth", "[]");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen must be started with request code 101 so its result is routed back to
        // the plugin.
        assertEquals(101, started.requestCode);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, started.intent.getAction());
        // A null token means the result carries no data at all, as when no account is returned.
        Intent data = token == null ? null : new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, token);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return awaitMain(token == null ? FAILED : signedIn(token));
    }

    @Test
    public void getSupportAnswersOneWhenPlayServicesAreAvailable() throws Exception {
        assertTrue(exec("GooglePlusPlugin", "getSupport", "[]").contains("S01 cb1 n1"));
    }

    @Test
    public void activeAuthSendsTheSignInScreensTokenToThePage() throws Exception {
        assertTrue(signIn(Activity.RESULT_OK, "id-token-1").contains(signedIn("id-token-1")));
    }

    @Test
    public void silentAuthSignsInTheRememberedAccount() throws Exception {
        signIn(Activity.RESULT_OK, "id-token-2");
        // After one successful sign-in, silentAuth must return the same token without opening a
        // screen.
        assertTrue(call("silentAuth", signedIn("id-token-2")).contains(signedIn("id-token-2")));
    }

    @Test
    public void logoutMakesALaterSilentAuthFail() throws Exception {
        signIn(Activity.RESULT_OK, "id-token-3");
        exec("GooglePlusPlugin", "logout", "[]");
        // After logout, silentAuth must answer failed and must not repeat the earlier token.
        String seen = call("silentAuth", FAILED);
        assertTrue(seen.contains(FAILED));
        assertTrue(!seen.contains(signedIn("id-token-3")));
    }

    @Test
    public void failedSignInsAnswerFailed() throws Exception {
        // Cancelled screen, and a screen that answers without an account.
        assertTrue(signIn(Activity.RESULT_CANCELED, null).contains(FAILED));
        assertTrue(signIn(Activity.RESULT_OK, null).contains(FAILED));
        // Nobody signed in: silentAuth fails.
        assertTrue(call("silentAuth", FAILED).contains(FAILED));
    }
}
