package com.privora.paradise;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import uk.co.peldevik.ext.EnhancedActivity;
import uk.co.peldevik.widgets.RelativeLayoutState;

/** NativeUIPlugin through the main page's bridge, and the native controls answering the pages. */
public class NativeUITest extends AppTest {
    private static final String PANE = "file:///android_asset/www/platforms/shared/";

    private String ui(String action, String args) throws Exception {
        String r = exec("NativeUIPlugin", action, args);
        idle();
        return r;
    }

    private static void has(String all, String part) {
        assertTrue(all, all.contains(part));
    }

    /** Each "action:args" answers error 0. */
    private void error0(String... calls) throws Exception {
        for (String c : calls) {
            has(ui(c.substring(0, c.indexOf(':')), c.substring(c.indexOf(':') + 1)), " n0");
        }
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void is(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibility, v(id).getVisibility());
        }
    }

    private int imageRes(int id) {
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean rightPaneShown() {
        return activity.paneView.getView().isShown();
    }

    private String paneUrl() {
        return shadowOf(webView(activity.paneView)).getLastLoadedUrl();
    }

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void swipeFromRightEdge() {
        View s = v(R.id.paneSlider);
        int w = s.getWidth();
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 2, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w - 150, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w - 150, 100, 0));
    }

    @Test
    public void showUIAndAnimatedHideUI() throws Exception {
        is(GONE, R.id.headerbar, R.id.footerbar);
        ui("showUI", "[]");
        is(VISIBLE, R.id.headerbar, R.id.footerbar);
        View game = v(R.id.gameContainingView);
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.appview_padding_top), game.getPaddingTop());
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.appview_padding_bottom), game.getPaddingBottom());
        swipeFromRightEdge();
        assertTrue(rightPaneShown());

        // What an animated hide closes: the input with its settings popup, and an image dialog.
        ui("requestInput", "[\"message\", 0]");
        v(R.id.quickbuttonsettings).performClick();
        assertTrue(popup().isShowing());
        ui("requestImage", "[]");
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());

        ui("hideUI", "[]");
        is(GONE, R.id.headerbar, R.id.footerbar, R.id.inputview);
        assertEquals(0, game.getPaddingTop() + game.getPaddingBottom());
        assertFalse(rightPaneShown());
        swipeFromRightEdge();
        assertFalse(rightPaneShown());
        assertFalse(popup().isShowing());
        assertFalse(image.isShowing());
        assertNull(paneUrl());
        idleFor(1500);
        assertEquals(PANE + "blank.html", paneUrl());

        // Without animation the input stays and no blank page follows.
        ui("showUI", "[false]");
        ui("requestInput", "[\"chat\", 1]");
        ui("hideUI", "[false]");
        ui("setPane", "[\"right\",\"x\"]");
        idleFor(2000);
        is(GONE, R.id.headerbar);
        is(VISIBLE, R.id.inputview);
        assertEquals(PANE + "comms-pane/pane.html", paneUrl());
    }

    @Test
    public void updateUIAndItsPartialForms() throws Exception {
        ui("hideLoadingScreen", "[]");
        ui("showUI", "[]");
        has(ui("updateUI", "[\"Turf Wars\",\"custom\",\"Turf\",\"raid\",true,{},true,1,0,2,3,true,false,\"\"]"), "S01 cb3");
        assertEquals("Turf Wars", text(R.id.toolbar_title));
        is(VISIBLE, R.id.customButton, R.id.jailbar_layout, R.id.logo_jailed, R.id.logo_loading,
                R.id.homeBadge, R.id.turfBadge, R.id.coopBadge);
        is(GONE, R.id.helpButton, R.id.actionsBadge);
        // The jail bars stay within the header, which keeps its title bar and statbar height.
        idleFor(100);
        assertEquals(v(R.id.headerTitleBar).getHeight() + v(R.id.headerToolbarPager).getHeight(),
                v(R.id.headerbar).getHeight());
        assertEquals(R.drawable.raid, imageRes(R.id.customButton));
        assertTrue(v(R.id.turfButton).isSelected());
        assertEquals("1 2 3", text(R.id.homeBadge) + " " + text(R.id.turfBadge) + " " + text(R.id.coopBadge));
        assertEquals(R.drawable.raid, imageRes(R.id.coopButtonImage));

        ui("updateTitle", "[\"Actions\"]");
        assertEquals("Actions", text(R.id.toolbar_title));
        ui("updateBottomBar", "[\"Home\",0,0,0,0,false,true]");
        assertTrue(v(R.id.homeButton).isSelected());
        assertFalse(v(R.id.turfButton).isSelected());
        is(GONE, R.id.homeBadge, R.id.coopBadge);
        assertTrue(((RelativeLayoutState) v(R.id.coopButton)).getState());
        assertEquals(R.drawable.comms, imageRes(R.id.coopButtonImage));
        ui("updateLoadingStatus", "[false]");
        ui("updateTabBadge", "[\"actions\",4]");
        ui("updateRaidTracker", "[true]");
        assertEquals(R.drawable.raid, imageRes(R.id.coopButtonImage));
        ui("updateCommsCount", "[7]");
        is(GONE, R.id.logo_loading);
        is(VISIBLE, R.id.actionsBadge, R.id.coopBadge);
        assertEquals("4 7", text(R.id.actionsBadge) + " " + text(R.id.coopBadge));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void headerButtonModesBrokenByAndBadArguments() throws Exception {
        ui("hideLoadingScreen", "[]");
        ui("showUI", "[]");
        idleFor(100); // a 640 px header, 320 dp: narrower than the 400 dp that forces the comms button
        String args = "[\"Home\",\"%s\",\"Home\",\"\",false,{},false,0,0,0,0,false,false,\"%s\"]";
        ui("updateUI", String.format(args, "help", ""));
        is(VISIBLE, R.id.helpButton);
        ui("updateUI", String.format(args, "back", ""));
        is(VISIBLE, R.id.backButton);
        is(GONE, R.id.helpButton);
        ui("updateUI", String.format(args, "other", ""));
        is(GONE, R.id.helpButton, R.id.backButton, R.id.customButton, R.id.commsToggleLayout);
        ui("updateUI", String.format(args, "comms-trigger", ""));
        is(VISIBLE, R.id.commsToggleLayout);
        is(GONE, R.id.commsCounter);
        ui("updateCommsCount", "[5]");
        is(VISIBLE, R.id.commsCounter);
        assertEquals("5", text(R.id.commsCounter));

        // Broken by someone: that title with the key icon, until an update without it.
        ui("updateUI", String.format(args, "none", "Broken by Fred"));
        assertEquals("Broken by Fred", text(R.id.toolbar_title));
        assertNotNull(((TextView) v(R.id.toolbar_title)).getCompoundDrawables()[0]);
        ui("updateUI", String.format(args, "none", ""));
        assertEquals("Home", text(R.id.toolbar_title));
        assertNull(((TextView) v(R.id.toolbar_title)).getCompoundDrawables()[0]);

        // A bad argument answers error 0 and changes nothing.
        has(ui("updateUI", "[\"Bad\",\"help\",\"Turf\",\"\",false,{},false,0,0,0,\"x\",false,false,\"\"]"), "F09 cb10 n0");
        error0("updateBottomBar:[\"Turf\",1]", "updateTitle:[]", "updateLoadingStatus:[\"x\"]",
                "updateTabBadge:[\"home\",\"x\"]", "updateRaidTracker:[]", "updateCommsCount:[\"x\"]");
        assertEquals("Home", text(R.id.toolbar_title));
        assertFalse(v(R.id.turfButton).isSelected());
    }

    @Test
    public void statbarPagesAndValues() throws Exception {
        ui("hideLoadingScreen", "[]");
        ui("showUI", "[]");
        idleFor(100);
        ui("renderStatbar", "[[\"charName\",\"credits\",\"money\",\"rankrep\",\"turns\",\"bullets\"]]");
        ui("updateStatbar", "[{\"money\":\"$9\",\"turns\":\"12\"}]");
        idleFor(100);
        ViewPager pager = v(R.id.headerToolbarPager);
        // 320 dp of header hold four 75 dp elements a page.
        assertEquals(2, pager.getAdapter().getCount());
        StringBuilder texts = new StringBuilder("|");
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(p);
            for (int e = 0; e < page.getChildCount(); e++) {
                texts.append(((TextView) ((ViewGroup) page.getChildAt(e)).getChildAt(1)).getText()).append('|');
            }
        }
        // Pages are added in front: the second page (turns, bullets) comes first.
        assertEquals("|12||||$9||", texts.toString());
        error0("renderStatbar:[\"money\"]", "updateStatbar:[[]]");
    }

    @Test
    public void loadingScreenAndSplash() throws Exception {
        ViewSwitcher switcher = v(R.id.viewSwitcher);
        View loading = v(R.id.loadingScreen);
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

        // Shown again, a new splash gets its picture; a hidden one is shown again, not replaced.
        activity.showSplashScreen();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(splash, again);
        assertEquals(EnhancedActivity.getSplashDrawable(activity),
                shadowOf(again.findViewById(R.id.splashRoot).getBackground()).getCreatedFromResId());
        again.hide();
        activity.showSplashScreen();
        idle();
        assertSame(again, ShadowDialog.getLatestDialog());
        assertTrue(again.isShowing());
    }

    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void pageChangeShowsExitAndHelpOffTheIndex() throws Exception {
        assertFalse(menu().findItem(R.id.exit_to_login).isVisible());
        ui("pageChange", "[\"game\"]");
        assertTrue(menu().findItem(R.id.exit_to_login).isVisible());
        assertTrue(menu().findItem(R.id.help_button).isVisible());
        ui("pageChange", "[\"index\"]");
        assertFalse(menu().findItem(R.id.exit_to_login).isVisible());
        assertFalse(menu().findItem(R.id.help_button).isVisible());
    }

    @Test
    public void rightPaneLoadsAndXPaneScripts() throws Exception {
        paneMessages();
        ui("setPane", "[\"left\",\"x\"]");
        assertNull(paneUrl());
        has(ui("setPane", "[\"right\"]"), "F09 cb2 n0");
        ui("setPane", "[\"right\",\"x\"]");
        assertEquals(PANE + "comms-pane/pane.html", paneUrl());

        ui("xPane", "[\"beginCompose\",\"Al 'x'\"]");
        has(paneMessages(), "CoOpPanel.messages.beginCompose('Al \\u0027x\\u0027');");
        assertTrue(rightPaneShown());
        has(ui("xPane", "[\"loadProfile\",\"Bo\"]"), "GenericLoadProfile('Bo');");
        assertFalse(rightPaneShown());
        ui("xPane", "[\"onReceiveMessage\"]");
        has(paneMessages(), "CoOpPanel.messages.receiveMessage();");
        has(ui("xPane", "[\"receiveUnreadMessageCount\",4]"), "GPUI.receiveUnreadMessageCount(4);");
        has(ui("xPane", "[\"loadTutorial\",\"t/1\"]"), "GenericLoadTutorial('t\\u002f1');");
        has(ui("xPane", "[\"showTradeScreen\"]"), "changePage('fragments/Trade/trade.html');");
        has(ui("xPane", "[\"loadGangProfile\",\"G&G\"]"), "gang_name : 'G\\u0026G'");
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
        has(m, "GPUI.receiveButtonPress('custom');");
        has(m, "GPUI.receiveButtonPress('help');");
        has(m, "GPUI.receiveButtonPress('back');");
        int[] tabs = {R.id.homeButton, R.id.turfButton, R.id.actionsButton, R.id.coopButton};
        for (int i = 0; i < tabs.length; i++) {
            v(tabs[i]).performClick();
            m = "";
            for (int wait = 0; wait < 50 && m.isEmpty(); wait++) { // sent from a background thread
                Thread.sleep(100);
                m = mainMessages();
            }
            has(m, "GPUI.receiveButtonPress('tab', " + i + ");");
        }
    }

    /** The settings popup's button "settings_button_" + name. */
    private View setting(String name) {
        return popup().getContentView().findViewById(activity.getResources().getIdentifier("settings_button_" + name, "id", activity.getPackageName()));
    }

    private void settings(String name) {
        v(R.id.quickbuttonsettings).performClick();
        setting(name).performClick();
    }

    @Test
    public void chatInputSendsToTheRightPane() throws Exception {
        paneMessages();
        ui("requestInput", "[\"message\", 0]");
        is(VISIBLE, R.id.inputview);
        EditText input = v(R.id.quickinput);
        input.setText("it's \"ok\"");
        v(R.id.quickbuttonsend).performClick();
        has(paneMessages(), "CoOpPanel.receiveNativeEvent('input_submit', 'it\\'s \\\"ok\\\"');");
        assertFalse(v(R.id.quickbuttonsend).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", paneMessages());
        ui("setInputState", "[\"enable\"]");
        assertTrue(v(R.id.quickbuttonsend).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        has(paneMessages(), "'input_submit', 'it\\'s \\\"ok\\\"'");
        ui("setInputState", "[\"clear\"]");
        assertEquals("", text(R.id.quickinput));

        for (String e : ("leave=leave_room online=view_online hide=hide_conversation hide_all=hide_all block=block_conversation"
                + " delete=delete_conversation profile=view_profile rename=rename_conversation").split(" ")) {
            settings(e.split("=")[0]);
            has(paneMessages(), "CoOpPanel.receiveNativeEvent('" + e.split("=")[1] + "');");
        }

        // The extended input sends its text and empties the quick input.
        input.setText("draft");
        settings("einput");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText extended = dialog.findViewById(R.id.androidPromptInput);
        assertEquals("draft", extended.getText().toString());
        extended.setText("long text");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        has(paneMessages(), "CoOpPanel.receiveNativeEvent('input_submit', 'long text');");
        assertEquals("", text(R.id.quickinput));
        assertFalse(v(R.id.quickbuttonsend).isEnabled());

        ui("cancelRequestInput", "[]");
        is(GONE, R.id.inputview);
    }

    @Test
    public void requestInputSetsTheSettingsButtonsForEachPaneType() throws Exception {
        String[] ids = "leave online colour block hide hide_all delete profile image einput rename".split(" ");
        String[] shown = {"chat 11100000000", "message 00011011110", "groupmessage 11001000111",
                "groupgangmessage 01000000110", "massmessage 00001111110"};
        v(R.id.quickbuttonsettings).performClick();
        for (String s : shown) {
            ui("setInputState", "[\"disable\"]");
            ((EditText) v(R.id.quickinput)).setText("old");
            ui("requestInput", "[\"" + s.split(" ")[0] + "\", 3]");
            for (int i = 0; i < ids.length; i++) {
                assertEquals(s + " " + i, s.split(" ")[1].charAt(i) == '1' ? VISIBLE : GONE, setting(ids[i]).getVisibility());
            }
            assertEquals("", text(R.id.quickinput));
            assertTrue(v(R.id.quickbuttonsend).isEnabled());
            is(VISIBLE, R.id.inputview);
        }
        ui("requestInput", "[\"chat\", 3]");
        assertEquals("Exit Room", ((TextView) setting("leave")).getText().toString());
        Spinner colour = (Spinner) setting("colour");
        assertEquals(2, colour.getSelectedItemPosition());
        idleFor(100);
        paneMessages();
        colour.setSelection(3);
        idleFor(100);
        has(paneMessages(), "CoOpPanel.receiveNativeEvent('change_colour', 4);");
        ui("requestInput", "[\"chat\", -1]");
        assertEquals(GONE, colour.getVisibility());
    }

    @Test
    public void unknownActionIsLoggedAndBadArgumentsAnswerError0() throws Exception {
        has(ui("noSuchAction", "[]"), "F07");
        assertFalse(ui("cancelRequestInput", "[]").contains("F07"));
        assertTrue(ShadowLog.getLogsForTag("NativeUIPlugin").stream()
                .anyMatch(l -> l.msg.equals("No handler for action: noSuchAction")));
        error0("pageChange:[]", "requestInput:[\"chat\"]", "setInputState:[]", "xPane:[]", "xPane:[\"loadProfile\"]");
        is(GONE, R.id.inputview);
    }
}
