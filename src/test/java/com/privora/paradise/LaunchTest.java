package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** The start: the launcher activity comes up with both web views and the native UI. */
public class LaunchTest extends AppTest {
    @Test
    public void launcherActivityLoadsTheIndexPage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity.appView)).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.paneView));
        assertNotNull(activity.getUICurator().toolbarViewPager);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreen).getVisibility());
    }
}
