package com.privora.paradise;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewAnimator;

import uk.co.peldevik.widgets.RelativeLayoutState;

/** NativeUIPlugin through the main page's bridge, and the native controls answering the pages. */
@Config(shadows = NativeUITest.ShadowSwitcher.class)
public class NativeUITest extends AppTest {
    /** Robolectric's ShadowViewAnimator keeps its own displayed child; the next view must follow it. */
    @Implements(ViewSwitcher.class)
    public static class ShadowSwitcher extends ShadowViewAnimator {
        @Implementation
        protected View getNextView() {
            return ((ViewGroup) realView).getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        }
    }

    private static final String PANE = "file:///android_asset/www/platforms/shared/";

    private String ui(String action, String args) throws Exception {
        String r = exec("NativeUIPlugin", action, args);
        idle();
        return r;
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private int vis(int id) {
        return v(id).getVisibility();
    }

    private int imageRes(int id) {
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean rightPaneShown() {
        return activity.paneView.getView().isShown();
    }

    /** Lets the window lay itself out (the header has no width while it has never been measured). */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A leftward drag from the right edge of the pane slider, as a finger would do it. */
    private void swipeFromRightEdge() {
        SlidingMenu s = v(R.id.paneSlider);
        int w = s.getWidth();
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 2, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w - 150, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w - 150, 100, 0));
    }

    @Test
    public void showUIAndAnimatedHideUI() throws Exception {
        assertEquals(GONE, vis(R.id.headerbar));
        ui("showUI", "[]");
        frames();
        assertEquals(VISIBLE, vis(R.id.headerbar));
        assertEquals(VISIBLE, vis(R.id.footerbar));
        View game = v(R.id.gameContainingView);
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.appview_padding_top), game.getPaddingTop());
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.appview_padding_bottom), game.getPaddingBottom());
        assertTrue(game.getPaddingTop() > 0);
        swipeFromRightEdge();
        assertTrue(rightPaneShown());

        // What an animated hide closes: the input with its settings popup, and an image dialog.
        ui("requestInput", "[\"message\", 0]");
        v(R.id.quickbuttonsettings).performClick();
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        ui("requestImage", "[]");
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());

        ui("hideUI", "[]");
        assertEquals(GONE, vis(R.id.headerbar));
        assertEquals(GONE, vis(R.id.footerbar));
        assertEquals(0, game.getPaddingTop());
        assertEquals(0, game.getPaddingBottom());
        assertFalse(rightPaneShown());
        swipeFromRightEdge();
        assertFalse(rightPaneShown());
        assertEquals(GONE, vis(R.id.inputview));
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(image.isShowing());

        String pane = shadowOf(webView(activity.paneView)).getLastLoadedUrl();
        assertNotEquals(PANE + "blank.html", pane);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PANE + "blank.html", shadowOf(webView(activity.paneView)).getLastLoadedUrl());
    }

    @Test
    public void hideUIWithoutAnimationLeavesTheInputOpen() throws Exception {
        ui("showUI", "[false]");
        ui("requestInput", "[\"chat\", 1]");
        ui("hideUI", "[false]");
        assertEquals(GONE, vis(R.id.headerbar));
        assertEquals(VISIBLE, vis(R.id.inputview));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(webView(activity.paneView)).getLastLoadedUrl());
    }

    @Test
    public void updateUIAndItsPartialForms() throws Exception {
        ui("showUI", "[]");
        String r = ui("updateUI", "[\"Turf Wars\",\"custom\",\"Turf\",\"raid\",true,{},true,1,0,2,3,true,false,\"\"]");
        assertTrue(r, r.contains("S01 cb2"));
        assertEquals("Turf Wars", text(R.id.toolbar_title));
        assertEquals(VISIBLE, vis(R.id.customButton));
        assertEquals(R.drawable.raid, imageRes(R.id.customButton));
        assertEquals(GONE, vis(R.id.helpButton));
        assertTrue(v(R.id.turfButton).isSelected());
        assertFalse(v(R.id.homeButton).isSelected());
        assertEquals(VISIBLE, vis(R.id.jailbar_layout));
        assertEquals(VISIBLE, vis(R.id.logo_jailed));
        assertEquals(VISIBLE, vis(R.id.logo_loading));
        assertEquals("1", text(R.id.homeBadge));
        assertEquals(VISIBLE, vis(R.id.homeBadge));
        assertEquals(GONE, vis(R.id.actionsBadge));
        assertEquals("2", text(R.id.turfBadge));
        assertEquals("3", text(R.id.coopBadge));
        assertEquals(VISIBLE, vis(R.id.coopBadge));
        assertTrue(((RelativeLayoutState) v(R.id.coopButton)).getState());
        assertEquals(R.drawable.raid, imageRes(R.id.coopButtonImage));

        ui("updateTitle", "[\"Actions\"]");
        assertEquals("Actions", text(R.id.toolbar_title));
        ui("updateBottomBar", "[\"Home\",0,0,0,0,false,true]");
        assertTrue(v(R.id.homeButton).isSelected());
        assertFalse(v(R.id.turfButton).isSelected());
        assertEquals(GONE, vis(R.id.homeBadge));
        assertEquals(GONE, vis(R.id.coopBadge));
        assertTrue(((RelativeLayoutState) v(R.id.coopButton)).getState());
        assertEquals(R.drawable.comms, imageRes(R.id.coopButtonImage));
        ui("updateLoadingStatus", "[false]");
        assertEquals(GONE, vis(R.id.logo_loading));
        ui("updateTabBadge", "[\"actions\",4]");
        assertEquals("4", text(R.id.actionsBadge));
        assertEquals(VISIBLE, vis(R.id.actionsBadge));
        ui("updateRaidTracker", "[true]");
        assertEquals(R.drawable.raid, imageRes(R.id.coopButtonImage));
        ui("updateCommsCount", "[7]");
        assertEquals("7", text(R.id.coopBadge));
        assertEquals(VISIBLE, vis(R.id.coopBadge));
    }

    @Test
    public void headerButtonModesBrokenByAndBadArguments() throws Exception {
        ui("showUI", "[]");
        String args = "[\"Home\",\"%s\",\"Home\",\"\",false,{},false,0,0,0,%s,false,false,\"%s\"]";
        ui("updateUI", String.format(args, "help", 0, ""));
        assertEquals(VISIBLE, vis(R.id.helpButton));
        ui("updateUI", String.format(args, "back", 0, ""));
        assertEquals(VISIBLE, vis(R.id.backButton));
        assertEquals(GONE, vis(R.id.helpButton));
        ui("updateUI", String.format(args, "other", 0, ""));
        for (int id : new int[] {R.id.helpButton, R.id.backButton, R.id.customButton, R.id.commsToggleLayout}) {
            assertEquals(GONE, vis(id));
        }
        ui("updateUI", String.format(args, "comms-trigger", 0, ""));
        assertEquals(VISIBLE, vis(R.id.commsToggleLayout));
        assertEquals(GONE, vis(R.id.commsCounter));
        ui("updateCommsCount", "[5]");
        assertEquals("5", text(R.id.commsCounter));
        assertEquals(VISIBLE, vis(R.id.commsCounter));

        // Broken by someone: that title with the key icon, until an update without it.
        ui("updateUI", String.format(args, "none", 0, "Broken by Fred"));
        assertEquals("Broken by Fred", text(R.id.toolbar_title));
        assertNotNull(((TextView) v(R.id.toolbar_title)).getCompoundDrawables()[0]);
        ui("updateUI", String.format(args, "none", 0, ""));
        assertEquals("Home", text(R.id.toolbar_title));
        assertNull(((TextView) v(R.id.toolbar_title)).getCompoundDrawables()[0]);

        // A bad argument answers error 0 and changes nothing.
        String bad = ui("updateUI", "[\"Bad\",\"help\",\"Home\",\"\",false,{},false,0,0,0,\"x\",false,false,\"\"]");
        assertTrue(bad, bad.contains("F09") && bad.contains(" n0"));
        assertEquals("Home", text(R.id.toolbar_title));
        assertEquals(GONE, vis(R.id.helpButton));
        for (String[] call : new String[][] {{"updateBottomBar", "[\"Turf\",1]"}, {"updateTitle", "[]"},
                {"updateLoadingStatus", "[\"x\"]"}, {"updateTabBadge", "[\"home\",\"x\"]"},
                {"updateRaidTracker", "[]"}, {"updateCommsCount", "[\"x\"]"}}) {
            assertTrue(call[0], ui(call[0], call[1]).contains(" n0"));
        }
        assertFalse(v(R.id.turfButton).isSelected());
        assertEquals("Home", text(R.id.toolbar_title));
        assertEquals("5", text(R.id.commsCounter));
    }

    @Test
    public void statbarPagesAndValues() throws Exception {
        ui("hideLoadingScreen", "[]");
        ui("showUI", "[]");
        frames();
        ui("renderStatbar", "[[\"charName\",\"credits\",\"money\",\"rankrep\",\"turns\",\"bullets\"]]");
        ui("updateStatbar", "[{\"money\":\"$9\",\"turns\":\"12\"}]");
        frames();
        ViewPager pager = v(R.id.headerToolbarPager);
        // 320 dp of header holds four 75 dp elements a page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        int elements = 0;
        StringBuilder texts = new StringBuilder("|");
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(p);
            elements += page.getChildCount();
            for (int e = 0; e < page.getChildCount(); e++) {
                texts.append(((TextView) ((ViewGroup) page.getChildAt(e)).getChildAt(1)).getText()).append('|');
            }
        }
        assertEquals(6, elements);
        assertTrue(texts.toString(), texts.toString().contains("|$9|"));
        assertTrue(texts.toString(), texts.toString().contains("|12|"));
        assertTrue(ui("renderStatbar", "[\"money\"]").contains(" n0"));
        assertTrue(ui("updateStatbar", "[[]]").contains(" n0"));
    }

    @Test
    public void loadingScreenAndSplash() throws Exception {
        ViewSwitcher switcher = v(R.id.viewSwitcher);
        View loading = v(R.id.loadingScreen);
        assertSame(loading, switcher.getCurrentView());
        ui("showLoadingScreen", "[]");
        assertSame(loading, switcher.getCurrentView());
        ui("hideLoadingScreen", "[]");
        ui("hideLoadingScreen", "[]");
        assertNotSame(loading, switcher.getCurrentView());
        ui("showLoadingScreen", "[]");
        ui("showLoadingScreen", "[]");
        assertSame(loading, switcher.getCurrentView());

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ui("removeSplashScreen", "[]");
        assertFalse(splash.isShowing());
    }

    private Menu preparedMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void pageChangeShowsExitAndHelpOffTheIndex() throws Exception {
        assertFalse(preparedMenu().findItem(R.id.exit_to_login).isVisible());
        ui("pageChange", "[\"game\"]");
        assertTrue(preparedMenu().findItem(R.id.exit_to_login).isVisible());
        assertTrue(preparedMenu().findItem(R.id.help_button).isVisible());
        ui("pageChange", "[\"index\"]");
        assertFalse(preparedMenu().findItem(R.id.help_button).isVisible());
        assertFalse(preparedMenu().findItem(R.id.exit_to_login).isVisible());
    }

    @Test
    public void rightPaneLoadsAndXPaneScripts() throws Exception {
        paneMessages();
        ui("setPane", "[\"left\",\"x\"]");
        assertNull(shadowOf(webView(activity.paneView)).getLastLoadedUrl());
        assertTrue(ui("setPane", "[\"right\"]").contains("F09 cb2 n0"));
        ui("setPane", "[\"right\",\"x\"]");
        assertEquals(PANE + "comms-pane/pane.html", shadowOf(webView(activity.paneView)).getLastLoadedUrl());

        ui("xPane", "[\"beginCompose\",\"Al 'x'\"]");
        assertTrue(paneMessages().contains("CoOpPanel.messages.beginCompose('Al \\u0027x\\u0027');"));
        assertTrue(rightPaneShown());
        assertTrue(ui("xPane", "[\"loadProfile\",\"Bo\"]").contains("GenericLoadProfile('Bo');"));
        assertFalse(rightPaneShown());
        ui("xPane", "[\"onReceiveMessage\"]");
        assertTrue(paneMessages().contains("CoOpPanel.messages.receiveMessage();"));
        assertTrue(ui("xPane", "[\"receiveUnreadMessageCount\",4]").contains("GPUI.receiveUnreadMessageCount(4);"));
        assertTrue(ui("xPane", "[\"loadTutorial\",\"t/1\"]").contains("GenericLoadTutorial('t\\u002f1');"));
        assertTrue(ui("xPane", "[\"showTradeScreen\"]").contains("changePage('fragments/Trade/trade.html');"));
        ui("xPane", "[\"beginCompose\",\"\"]");
        assertTrue(rightPaneShown());
        assertTrue(ui("xPane", "[\"loadGangProfile\",\"G&G\"]").contains("gang_name : 'G\\u0026G'"));
        assertFalse(rightPaneShown());
        ui("xPane", "[\"beginCompose\",\"\"]");
        ui("xPane", "[\"showMainPane\"]");
        assertFalse(rightPaneShown());

        // The header comms toggle opens the right pane; back returns to the main one.
        v(R.id.commsToggleLayout).performClick();
        assertTrue(rightPaneShown());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(rightPaneShown());
    }

    @Test
    public void nativeButtonsTellTheMainPage() throws Exception {
        mainMessages();
        v(R.id.customButton).performClick();
        v(R.id.helpButton).performClick();
        v(R.id.backButton).performClick();
        String m = mainMessages();
        assertTrue(m, m.contains("GPUI.receiveButtonPress('custom');"));
        assertTrue(m, m.contains("GPUI.receiveButtonPress('help');"));
        assertTrue(m, m.contains("GPUI.receiveButtonPress('back');"));
        int[] tabs = {R.id.homeButton, R.id.turfButton, R.id.actionsButton, R.id.coopButton};
        for (int i = 0; i < tabs.length; i++) {
            v(tabs[i]).performClick();
            m = "";
            for (int wait = 0; wait < 50 && m.isEmpty(); wait++) {
                Thread.sleep(100);
                m = mainMessages();
            }
            assertTrue(m, m.contains("GPUI.receiveButtonPress('tab', " + i + ");"));
        }
    }

    private void settings(int button) {
        v(R.id.quickbuttonsettings).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    @Test
    public void chatInputSendsToTheRightPane() throws Exception {
        paneMessages();
        ui("requestInput", "[\"message\", 0]");
        assertEquals(VISIBLE, vis(R.id.inputview));
        EditText input = v(R.id.quickinput);
        input.setText("it's \"ok\"");
        v(R.id.quickbuttonsend).performClick();
        idle();
        assertTrue(paneMessages().contains("CoOpPanel.receiveNativeEvent('input_submit', 'it\\'s \\\"ok\\\"');"));
        assertFalse(v(R.id.quickbuttonsend).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", paneMessages());
        ui("setInputState", "[\"enable\"]");
        assertTrue(v(R.id.quickbuttonsend).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(paneMessages().contains("'input_submit', 'it\\'s \\\"ok\\\"'"));
        ui("setInputState", "[\"clear\"]");
        assertEquals("", input.getText().toString());
        assertTrue(v(R.id.quickbuttonsend).isEnabled());

        String[][] events = {{"leave_room", "" + R.id.settings_button_leave}, {"view_online", "" + R.id.settings_button_online},
                {"hide_conversation", "" + R.id.settings_button_hide}, {"hide_all", "" + R.id.settings_button_hide_all},
                {"block_conversation", "" + R.id.settings_button_block}, {"delete_conversation", "" + R.id.settings_button_delete},
                {"view_profile", "" + R.id.settings_button_profile}, {"rename_conversation", "" + R.id.settings_button_rename}};
        for (String[] e : events) {
            settings(Integer.parseInt(e[1]));
            assertTrue(e[0], paneMessages().contains("CoOpPanel.receiveNativeEvent('" + e[0] + "');"));
            assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        }

        // The extended input sends its text and empties the quick input.
        input.setText("draft");
        settings(R.id.settings_button_einput);
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText extended = dialog.findViewById(R.id.androidPromptInput);
        assertEquals("draft", extended.getText().toString());
        extended.setText("long text");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(paneMessages().contains("CoOpPanel.receiveNativeEvent('input_submit', 'long text');"));
        assertEquals("", input.getText().toString());
        assertFalse(v(R.id.quickbuttonsend).isEnabled());

        ui("cancelRequestInput", "[]");
        assertEquals(GONE, vis(R.id.inputview));
    }

    @Test
    public void requestInputSetsTheSettingsButtonsForEachPaneType() throws Exception {
        int[] ids = {R.id.settings_button_leave, R.id.settings_button_online, R.id.settings_button_colour,
                R.id.settings_button_block, R.id.settings_button_hide, R.id.settings_button_hide_all,
                R.id.settings_button_delete, R.id.settings_button_profile, R.id.settings_button_image,
                R.id.settings_button_einput, R.id.settings_button_rename};
        String[][] shown = {{"chat", "11100000000"}, {"message", "00011011110"}, {"groupmessage", "11001000111"},
                {"groupgangmessage", "01000000110"}, {"massmessage", "00001111110"}};
        ui("showUI", "[]");
        v(R.id.quickbuttonsettings).performClick();
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (String[] s : shown) {
            ui("setInputState", "[\"disable\"]");
            ((EditText) v(R.id.quickinput)).setText("old");
            ui("requestInput", "[\"" + s[0] + "\", 3]");
            String flags = s[1];
            for (int i = 0; i < ids.length; i++) {
                assertEquals(s[0] + " " + i, flags.charAt(i) == '1' ? VISIBLE : GONE, popup.findViewById(ids[i]).getVisibility());
            }
            assertEquals("", text(R.id.quickinput));
            assertTrue(v(R.id.quickbuttonsend).isEnabled());
            assertEquals(VISIBLE, vis(R.id.inputview));
        }
        ui("requestInput", "[\"chat\", 3]");
        assertEquals("Exit Room", ((TextView) popup.findViewById(R.id.settings_button_leave)).getText().toString());
        android.widget.Spinner colour = popup.findViewById(R.id.settings_button_colour);
        assertEquals(2, colour.getSelectedItemPosition());
        paneMessages();
        frames();
        colour.setSelection(3);
        frames();
        assertTrue(paneMessages().contains("CoOpPanel.receiveNativeEvent('change_colour', 4);"));
        ui("requestInput", "[\"chat\", -1]");
        assertEquals(GONE, colour.getVisibility());
    }

    @Test
    public void unknownActionIsLoggedAndBadArgumentsAnswerError0() throws Exception {
        ui("noSuchAction", "[]");
        assertTrue(ShadowLog.getLogsForTag("NativeUIPlugin").stream()
                .anyMatch(l -> l.msg.equals("No handler for action: noSuchAction")));
        for (String[] call : new String[][] {{"pageChange", "[]"}, {"requestInput", "[\"chat\"]"},
                {"setInputState", "[]"}, {"xPane", "[]"}, {"xPane", "[\"loadProfile\"]"}}) {
            assertTrue(call[0], ui(call[0], call[1]).contains(" n0"));
        }
        assertEquals(GONE, vis(R.id.inputview));
    }
}
