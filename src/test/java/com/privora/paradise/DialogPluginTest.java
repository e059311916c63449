/*
 * Drives DialogPlugin's Prompt, Captcha and ModalInput actions through the main page's bridge with
 * exec, then finds the resulting AlertDialog among Robolectric's shown dialogs by a view id it
 * contains, acts on it by button, text, key or touch, and checks what is queued for the page.
 * JUnit builds a fresh instance per test, so callback ids restart at cb1 in each test; a success
 * reads "S01 cbN {json}", while a failure carries an F code with "n0". The captcha tests put a
 * MockWebServer behind the API endpoint and answer it with a PNG of known size or with a 404.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The page's dialogs: prompt, captcha and the two-field modal input. */
public class DialogPluginTest extends AppTest {
    /**
     * The newest dialog holding the view: not the splash screen, nor Cordova's page-load timeout
     * error, which a slow run may show.
     */
    private static AlertDialog dialog(int id) {
        // Searched newest first, so after several prompts in one test the latest dialog with that
        // layout is found rather than an earlier closed one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) {
                return (AlertDialog) shown.get(i);
            }
        }
        // Null when no shown dialog holds the id; view passes that on, while text and press would
        // throw.
        return null;
    }

    /**
     * The generic return lets callers assign straight to EditText or View without a cast.
     */
    private static <T extends View> T view(int id) {
        AlertDialog dialog = dialog(id);
        return dialog == null ? null : dialog.findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void press(int id, int button) {
        dialog(id).getButton(button).performClick();
        // Idling runs what the click posted to the main thread, so the answer is queued before
        // mainMessages reads it.
        idle();
    }

    @Test
    public void promptAnswersTheTextOnOkAndNoReplyOnCancel() throws Exception {
        // Arguments are message, OK label, cancel label, default text and a flag; true here gives
        // the input a PasswordTransformationMethod, as asserted below.
        exec("DialogPlugin", "Prompt", "[\"Your name?\", \"OK\", \"Cancel\", \"Vito\", true]");
        assertEquals("Your name?", text(R.id.androidPromptLabel));
        EditText input = view(R.id.androidPromptInput);
        assertEquals("Vito", input.getText().toString());
        // Selection start 4 is the length of "Vito": the cursor is placed after the default text.
        assertEquals(4, input.getSelectionStart());
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        input.append("ne");
        press(R.id.androidPromptInput, DialogInterface.BUTTON_POSITIVE);
        // "Vito" plus the appended "ne" gives "Vitone", answered with reply true.
        assertTrue(mainMessages().contains("S01 cb1 {\"reply\":true,\"message\":\"Vitone\"}"));

        exec("DialogPlugin", "Prompt", "[\"Again?\", \"OK\", \"No\", \"\", false]");
        press(R.id.androidPromptInput, DialogInterface.BUTTON_NEGATIVE);
        // Cancel is still a success status, with reply false and no message.
        assertTrue(mainMessages().contains("S01 cb2 {\"reply\":false}"));

        // Back closes it as Cancel does.
        exec("DialogPlugin", "Prompt", "[\"Once more?\", \"OK\", \"No\", \"\", false]");
        dialog(R.id.androidPromptInput).onBackPressed();
        idle();
        assertTrue(mainMessages().contains("S01 cb3 {\"reply\":false}"));
    }

    /**
     * A blank 40 by 20 image; these sizes come back as the last two numbers of the captcha code.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Waits for the captcha dialog: it is built on another thread. */
    private static void awaitCaptcha() throws Exception {
        // The captcha dialog comes from another thread, so this polls for up to 5 s instead of a
        // single idle.
        assertTrue(await(() -> view(R.id.captchaStatus) != null));
    }

    @Test
    public void captchaLoadsTheImageWithTheCookieAndAnswersATap() throws Exception {
        MockWebServer server = TestServer.start();
        try {
            String url = "https://" + GPAppActivity.API_ENDPOINT + "/captcha.png";
            // The cookie stored for the captcha URL must travel with the image request, as the
            // Cookie header check further down shows.
            CookieManager.getInstance().setCookie(url, "session=abc");
            exec("DialogPlugin", "Captcha", "[\"" + url + "\"]");
            awaitCaptcha();
            assertEquals("Loading Captcha...", text(R.id.captchaStatus));

            // The response is queued only after the status shows "Loading Captcha...", so the
            // loading state is seen before the image arrives.
            server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
            assertTrue(await(() -> view(R.id.captchaStatus).getVisibility() == View.GONE));
            assertEquals("session=abc", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Cookie"));

            View image = view(R.id.captchaDisplay);
            long t = SystemClock.uptimeMillis();
            // A tap at (10, 5): the code begins "10.0,5.0,", then two integers, then the image
            // size 40,20.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 5, 0));
            assertFalse(dialog(R.id.captchaDisplay).isShowing());
            String messages = mainMessages();
            // (?s) lets . cross line breaks, since several messages may be read at once.
            assertTrue(messages, messages.matches("(?s).*S01 cb1 \\{\"response\":true,\"code\":\"10.0,5.0,\\d+,\\d+,40,20\"}.*"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void captchaLoadFailureCancelAndBadUrl() throws Exception {
        // A string that is no URL fails at once: the bridge call's own answer already holds F09
        // cb1 n0.
        assertTrue(exec("DialogPlugin", "Captcha", "[\"not a url\"]").contains("F09 cb1 n0"));
        MockWebServer server = TestServer.start();
        try {
            // The 404 is queued before the call, so the load fails as soon as it is made.
            server.enqueue(new MockResponse().setResponseCode(404));
            exec("DialogPlugin", "Captcha", "[\"https://" + GPAppActivity.API_ENDPOINT + "/gone.png\"]");
            awaitCaptcha();
            assertTrue(await(() -> "Error loading Captcha.".equals(text(R.id.captchaStatus))));
            // Cancel after a failed load is a success status with response false and an empty
            // code.
            press(R.id.captchaStatus, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(mainMessages().contains("S01 cb2 {\"response\":false,\"code\":\"\"}"));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Builds one field object for ModalInput; extra is appended as it stands, so it must be empty
     * or start with a comma.
     */
    private static String field(String title, boolean visible, String type, String value, String extra) {
        return "{\"title\":\"" + title + "\",\"visible\":" + visible + ",\"type\":\"" + type
                + "\",\"value\":\"" + value + "\"" + extra + "}";
    }

    @Test
    public void modalInputShowsConfiguredFieldsAndAnswersDone() throws Exception {
        // minLines 2, maxLines 4 and isSelected true give the first field those line limits, the
        // focus and a cursor after "Vito".
        String first = field("Name", true, "textarea", "Vito", ",\"minLines\":2,\"maxLines\":4,\"isSelected\":true");
        // ModalInput takes a single argument, an array of two field objects; the empty title hides
        // the second label.
        exec("DialogPlugin", "ModalInput", "[[" + first + "," + field("", true, "password", "pw", "") + "]]");
        assertEquals("Name", text(R.id.textfield1Label));
        assertEquals(View.GONE, view(R.id.textfield2Label).getVisibility());
        EditText one = view(R.id.textfield1), two = view(R.id.textfield2);
        assertEquals(2, one.getMinLines());
        assertEquals(4, one.getMaxLines());
        assertTrue(one.isFocused());
        assertEquals(4, one.getSelectionStart());
        assertTrue(two.getTransformationMethod() instanceof PasswordTransformationMethod);

        press(R.id.textfield1, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mainMessages().contains("S01 cb1 {\"f1\":\"Vito\",\"f2\":\"pw\"}"));
    }

    @Test
    public void modalInputHiddenFieldKeyboardDoneCancelAndBadConfiguration() throws Exception {
        // A field with visible false is GONE and answers an empty f1 rather than its value "x";
        // focus goes to the visible field.
        String hidden = field("", false, "text", "x", ",\"isSelected\":false");
        String town = field("Town", true, "text", "NY", "");
        exec("DialogPlugin", "ModalInput", "[[" + hidden + "," + town + "]]");
        EditText two = view(R.id.textfield2);
        assertEquals(View.GONE, view(R.id.textfield1).getVisibility());
        assertTrue(two.isFocused());
        // Done on the keyboard closes the dialog and answers as the positive button does.
        two.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(dialog(R.id.textfield2).isShowing());
        assertTrue(mainMessages().contains("S01 cb1 {\"f1\":\"\",\"f2\":\"NY\"}"));

        exec("DialogPlugin", "ModalInput", "[[" + hidden + "," + town + "]]");
        // Cancel answers an error, F09 cb2 n0, unlike Prompt's reply false.
        press(R.id.textfield1, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mainMessages().contains("F09 cb2 n0"));

        // A field with only a title is rejected: no new dialog appears, so the latest one is still
        // the previous dialog, and nothing for cb3 is queued afterwards.
        AlertDialog last = dialog(R.id.textfield1);
        exec("DialogPlugin", "ModalInput", "[[" + hidden + ",{\"title\":\"Town\"}]]");
        assertSame(last, dialog(R.id.textfield1));
        assertFalse(mainMessages().contains("cb3"));
    }
}
