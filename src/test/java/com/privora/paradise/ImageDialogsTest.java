/*
 * Exercises the image dialogs: requestImage from the pane page's bridge and from the chat settings
 * popup, local uploads through a mock server, and the viewImage viewer. A remote URL or an
 * uploaded image's URL is wrapped in [img] tags and sent to the pane as an image_return event, or
 * put into the chat input when the settings popup started it. A local pick goes through an
 * activity result, then an upload whose failures show an alert and return to the source choice.
 * The viewer's buttons copy, save with a storage permission, report to the pane, and close along
 * with hideUI.
 */
package com.privora.paradise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** ImgurHelper (requestImage, the chat settings' image button) and UserImageView (viewImage). */
public class ImageDialogsTest extends UploadTest {
    Dialog requestImage() throws Exception {
        // requestImage goes through the pane view's bridge, not the main page's.
        exec(activity.paneView, "NativeUIPlugin", "requestImage", "[]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    void insertRemote(Dialog dialog, String url) {
        dialog.findViewById(R.id.imgur_source_remote).performClick();
        ((TextView) dialog.findViewById(R.id.imgur_remote_url)).setText(url);
        dialog.findViewById(R.id.imgur_remote_insert).performClick();
        // Inserting closes the dialog.
        assertFalse(dialog.isShowing());
    }

    void pickLocal(Dialog dialog) {
        dialog.findViewById(R.id.imgur_source_local).performClick();
        // The local source starts an activity for result with request code 100; receiveResult
        // hands back an OK result carrying the picked image's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image()));
    }

    @Test
    public void remoteImageUrlGoesToThePaneOrTheChatInput() throws Exception {
        // The URL's / and ' reach the pane script escaped as \/ and \'.
        insertRemote(requestImage(), "http://img.test/it's.png");
        has(paneMessages(), "CoOpPanel.receiveNativeEvent('image_return', '[img]http:\\/\\/img.test\\/it\\'s.png[/img]');");

        // Started from the chat settings' image button, the same dialog puts the plain tagged URL
        // into the quick input instead.
        activity.findViewById(R.id.quickbuttonsettings).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.settings_button_image).performClick();
        insertRemote(ShadowDialog.getLatestDialog(), "http://img.test/b.png");
        idle();
        assertEquals("[img]http://img.test/b.png[/img]", ((TextView) activity.findViewById(R.id.quickinput)).getText().toString());
    }

    @Test
    public void localImageIsUploadedShowingProgress() throws Exception {
        startServer(new MockResponse().setBody("https://i.test/up.png"));
        Dialog dialog = requestImage();
        pickLocal(dialog);
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        // The upload is a multipart request with a userfile part, sent with the session cookie.
        assertTrue(upload.getPath().startsWith("/imgur_upload?_="));
        assertEquals("session=s1", upload.getHeader("Cookie"));
        has(upload.getBody().readUtf8(), "name=\"userfile\"");
        // The pane's event arrives from background work, so this waits on the pane's messages for
        // "[img]".
        has(await("", activity.paneView, "[img]"), "receiveNativeEvent('image_return', '[img]https:\\/\\/i.test\\/up.png[/img]');");
        assertTrue(await(() -> !dialog.isShowing()));
        // The progress text reads 100% once the upload has finished and the dialog has closed.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.imgur_remote_text)).getText().toString());
    }

    @Test
    public void rejectedOrFailedUploadShowsErrorAndReturnsToSourceChoice() throws Exception {
        // The first upload gets a "<0>" body and the second a dropped connection; both must end
        // the same way.
        startServer(new MockResponse().setBody("<0>"), new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        Dialog dialog = requestImage();
        View sources = (View) dialog.findViewById(R.id.imgur_source_local).getParent();
        for (int i = 0; i < 2; i++) {
            pickLocal(dialog);
            // Done when an alert has replaced the image dialog as the latest and the source choice
            // is visible again.
            assertTrue(await(() -> ShadowDialog.getLatestDialog() != dialog && sources.getVisibility() == View.VISIBLE));
            Dialog alert = ShadowDialog.getLatestDialog();
            has(((TextView) alert.findViewById(android.R.id.message)).getText().toString(), "problem occurred");
            alert.dismiss();
            // The image dialog stays open behind the alert, so the next pick reuses it.
            assertTrue(dialog.isShowing());
        }
    }

    /** The viewer's buttons by label (child 0 is the image). */
    static View button(Dialog dialog, String label) {
        // The content view's child 0 is the viewer layout; its child 0 is the image, so the search
        // starts at 1 and returns null for a hidden button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 1; i < layout.getChildCount(); i++) {
            if (((TextView) layout.getChildAt(i)).getText().toString().equals(label)) return layout.getChildAt(i);
        }
        return null;
    }

    @Test
    public void imageViewerReportsCopiesSavesAndClosesWithTheUi() throws Exception {
        Buffer png = new Buffer();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        startServer(new MockResponse().setBody(png));
        String url = "https://" + GPAppActivity.API_ENDPOINT + "/u/a.png";
        paneMessages(); // the pane page's bridge is up

        // context, closeIcon (Report), modalClose (Copy), socialShare (Save)
        exec("NativeUIPlugin", "viewImage", "[\"" + url + "\",\"orig\",\"chat\",false,true,false]");
        // With those flags only Copy of the three appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(button(dialog, "Report"));
        assertNull(button(dialog, "Save"));
        assertNotNull(button(dialog, "Copy"));

        // With just URL and id, Copy, Report, Save and Close are all present.
        exec("NativeUIPlugin", "viewImage", "[\"" + url + "\",\"orig\"]");
        Dialog viewer = ShadowDialog.getLatestDialog();
        button(viewer, "Copy").performClick();
        assertEquals(url, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        ImageView image = (ImageView) ((ViewGroup) button(viewer, "Close").getParent()).getChildAt(0);
        // Save needs the loaded picture, so this waits until the image holds a BitmapDrawable.
        assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable));
        // Where the picture store writes the new image (a registered stream needs no file descriptor).
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        // Save asks for WRITE_EXTERNAL_STORAGE; the grant and the result are delivered by hand,
        // after which the PNG is written to the registered stream.
        button(viewer, "Save").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(stored.size() > 0);

        button(viewer, "Report").performClick();
        // Report sends the pane the escaped URL, the id and 'coop', then closes the viewer.
        has(paneMessages(), "receiveNativeEvent('report_image', '" + url.replace("/", "\\/") + "', 'orig', 'coop');");
        assertFalse(viewer.isShowing());

        exec("NativeUIPlugin", "viewImage", "[\"" + url + "\",\"orig\"]");
        viewer = ShadowDialog.getLatestDialog();
        // hideUI also closes an open viewer.
        exec("NativeUIPlugin", "hideUI", "[]");
        idle();
        assertFalse(viewer.isShowing());
    }
}
