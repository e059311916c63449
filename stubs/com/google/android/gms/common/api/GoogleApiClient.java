// Stand-in for Google Play services' GoogleApiClient: holds the app context; a client built with
// enableAutoManage counts as connected. The context of the last built client is kept for
// sign-in calls that get no client.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public class GoogleApiClient {
    private static Context lastContext;

    private final Context context;
    private final boolean connected;

    private GoogleApiClient(Context context, boolean connected) {
        this.context = context;
        this.connected = connected;
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The application context of the most recently built client, or null if none was built. */
    public static Context getLastBuiltContext() {
        return lastContext;
    }

    /** Builds a client for a context. */
    public static class Builder {
        private final Context context;
        private boolean autoManaged;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            lastContext = context;
            return new GoogleApiClient(context, autoManaged);
        }
    }
}
