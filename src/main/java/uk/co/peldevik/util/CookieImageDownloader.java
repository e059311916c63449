package uk.co.peldevik.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A Picasso downloader that sends the WebView's cookies with each image request, so images behind
 * the site's login load the same way they do in the web pages.
 */
public class CookieImageDownloader extends UrlConnectionDownloader {

    public CookieImageDownloader(Context context) {
        super(context);
    }

    /**
     * Opens the connection as Picasso does, then adds the cookies the WebView holds for the URL.
     * When there are none, no Cookie header is added.
     */
    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }
}
