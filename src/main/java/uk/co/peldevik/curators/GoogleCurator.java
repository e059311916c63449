/*
 * Wraps Google sign-in for an EnhancedActivity and reports every outcome to the page in the main
 * pane by calling its JavaScript function _handleAndroidLogin, if the page defines it. The
 * constructor checks Play Services and, only when they are present, builds the GoogleApiClient on
 * the UI thread. The sign-in methods then depend on that client. Interactive sign-in comes back
 * through onActivityResult and silent sign-in through a pending result; both end in sendToken,
 * which builds the script on a worker thread.
 */
package uk.co.peldevik.curators;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import uk.co.peldevik.ext.EnhancedActivity;
import uk.co.peldevik.ext.RequestCodes;

public class GoogleCurator implements GoogleApiClient.OnConnectionFailedListener {
	
	private EnhancedActivity context;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set once by the constructor. When it is false, context and mGoogleApiClient stay null, and
	 * the other methods use them without checks, so they need it to be true.
	 */
	public boolean available = false;

	public GoogleCurator(final EnhancedActivity ctx) {
		int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		boolean isAvailable = (googlePlayServicesCheck == ConnectionResult.SUCCESS);
		this.available = isAvailable;
		if(isAvailable){
			this.context = ctx;
			// The client is assigned inside this runnable, so it is not ready until the UI thread
			// has run it. enableAutoManage ties connecting and disconnecting to the activity's
			// lifecycle.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
												.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
												.build();
					
					GoogleCurator.this.mGoogleApiClient = new GoogleApiClient.Builder(ctx)
												.enableAutoManage(ctx, ctx.getGoogleCurator())
												.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
												.build();
				}
			});
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		this.context.getUICurator().sendJavascript(
			"if(typeof _handleAndroidLogin == 'function'){_handleAndroidLogin({error: 'failed'});}",
			UICurator.PaneReference.MAIN
		);
	}
	
	/**
	 * Neither code is checked: whatever intent arrives is parsed as a sign-in result, and a failed
	 * result is reported as an error by sendToken.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		sendToken(result);
	}
	
	private void sendToken(final GoogleSignInResult result){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This is the failure script by default. It is replaced only when the result
				// succeeded and carries an account, and the ID token is then placed inside a
				// single-quoted JavaScript string.
				String eval = "if(typeof _handleAndroidLogin == 'function'){_handleAndroidLogin({error: 'failed'});}";
				if(result.isSuccess()){
					GoogleSignInAccount acct = result.getSignInAccount();
					if(acct != null){
						eval = "if(typeof _handleAndroidLogin == 'function'){_handleAndroidLogin({error: null, code:'" + acct.getIdToken() + "'});}";
					}
				}
				GoogleCurator.this.context.getUICurator().sendJavascript(eval, UICurator.PaneReference.MAIN);
			}
		}).start();
	}
	
	public void silentAuthLocalUser(){
		this.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isDone is true when a result is already available, so the token is sent at once.
				// Otherwise the callback sends it later, so either branch reaches the page exactly
				// once.
				OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(GoogleCurator.this.mGoogleApiClient);
				if (opr.isDone()) {
					sendToken(opr.get());
				} else {
					opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
						@Override
						public void onResult(GoogleSignInResult googleSignInResult) {
							sendToken(googleSignInResult);
						}
					});
				}
			}
		});
	}
	
	public void authLocalUser(){
		// The chosen account returns to the activity under RequestCodes.SIGN_IN, and
		// onActivityResult here turns it into a token.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mGoogleApiClient);
		this.context.startActivityForResult(signInIntent, RequestCodes.SIGN_IN);
	}
	
	public void logout(){
		// Sign-out is attempted only on a connected client. Otherwise nothing happens.
		if(mGoogleApiClient.isConnected()){
			Auth.GoogleSignInApi.signOut(mGoogleApiClient);
		}
	}

}
