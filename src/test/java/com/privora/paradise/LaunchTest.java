package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher activity comes up with both web views and the native UI. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherActivityLoadsTheIndexPage() {
        ActivityController<GPAppActivity> controller = Robolectric.buildActivity(GPAppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GPAppActivity activity = controller.get();

        WebView main = (WebView) activity.appView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(main).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.paneView));
        assertNotNull(activity.getUICurator().toolbarViewPager);
    }
}
