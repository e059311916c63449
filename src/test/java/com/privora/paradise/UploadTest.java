/*
 * Base for upload tests: startServer brings up the HTTPS server with a session cookie and queued
 * replies, awaitPicker polls for the picker the app starts from background work, and image
 * registers readable content under a fresh URI.
 */
package com.privora.paradise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.After;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** A signed-in page, the upload server, a picked image and bounded waits for background work. */
public abstract class UploadTest extends AppTest {
    MockWebServer server;

    @After
    public void stopServer() throws Exception {
        // server stays null in tests that never start it.
        if (server != null) server.shutdown();
    }

    void startServer(MockResponse... replies) throws Exception {
        server = TestServer.start();
        // The cookie is set for the endpoint's https URL so uploads carry session=s1; replies are
        // served in the order given.
        CookieManager.getInstance().setCookie("https://" + GPAppActivity.API_ENDPOINT, "session=s1");
        for (MockResponse reply : replies) server.enqueue(reply);
    }

    ShadowActivity.IntentForResult awaitPicker() throws Exception {
        // At most 500 polls 10 ms apart, about five seconds, idling the main looper on each.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
        }
        throw new AssertionError("no picker");
    }

    static void has(String all, String part) {
        assertTrue(all, all.contains(part));
    }

    /** A picked image whose stream Robolectric opens; like many content streams, it tells no size. */
    Uri image() {
        // nanoTime keeps each URI unique so several picks in one test never reuse a registration.
        Uri uri = Uri.parse("content://media/pic" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("PNGDATA".getBytes()) {
            @Override
            public synchronized int available() {
                // With no size from available(), uploads of this stream still report
                // Content-Length: 7 for the seven bytes of PNGDATA.
                return 0;
            }
        });
        return uri;
    }
}
