// Stand-in for Google Play services' ConnectionResult: the SUCCESS code, and the type passed to
// connection-failure listeners.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
