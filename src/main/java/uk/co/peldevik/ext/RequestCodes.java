package uk.co.peldevik.ext;

/**
 * Basic class implementing the initialisation of the request codes for the underlying libraries
 */
public class RequestCodes {
    /**
     * Integer request code for the Imgur helper
     */
    public static final int IMGUR_HELPER = 100;
    /**
     * Integer request code for sign in requests
     */
    public static final int SIGN_IN = 101;
    /**
     * Integer request code for Google Play services resolution requests
     */
    public static final int PLAY_SERVICES_RESOLUTION = 105;

    /**
     * Codes must stay distinct from each other and from fu_state keys. Results with unlisted codes
     * fall through to Cordova in EnhancedActivity.
     */
    public static final int BILLING = 104;
}
