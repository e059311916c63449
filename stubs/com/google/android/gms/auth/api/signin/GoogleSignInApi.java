// Stand-in for Google Play services' GoogleSignInApi. The sign-in screen's result Intent carries
// the account's ID token in EXTRA_ID_TOKEN. A successful sign-in is kept in the app's
// SharedPreferences for silentSignIn until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    /** Action of the Intent that opens the sign-in screen. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** String extra of the sign-in screen's result: the signed-in account's ID token. */
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";

    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Signs in the account whose token the result carries; no intent or no token fails. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (token == null) {
            return new GoogleSignInResult(null);
        }
        Context context = GoogleApiClient.getLastBuiltContext();
        if (context != null) {
            prefs(context).edit().putString(KEY_ID_TOKEN, token).apply();
        }
        return new GoogleSignInResult(new GoogleSignInAccount(token));
    }

    /** A done result with the remembered account, or a failed one when nobody is signed in. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String token = prefs(client.getContext()).getString(KEY_ID_TOKEN, null);
        GoogleSignInAccount account = token == null ? null : new GoogleSignInAccount(token);
        return new OptionalPendingResult<>(new GoogleSignInResult(account));
    }

    public void signOut(GoogleApiClient client) {
        prefs(client.getContext()).edit().remove(KEY_ID_TOKEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
