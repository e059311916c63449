/*
 * Calls the Drawer plugin through the main page's bridge and checks the activity's views. The tray
 * is reached as the grandparent of the header text, with the handle image as its child 0 and the
 * content as child 1. A simulated drag from the right edge of the SlidingMenu shows whether the
 * right pane can still open, which opening the drawer blocks. Success reads "S01 cbN", bad
 * arguments F08 and unknown actions F07.
 */
package com.privora.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;

/** The tutorial drawer, driven by the page through the Drawer plugin. */
public class DrawerTest extends AppTest {
    private View view(int id) {
        return activity.findViewById(id);
    }

    private LinearLayout tray() {
        // This relies on the header text sitting two levels below the tray in the layout.
        return (LinearLayout) view(R.id.drawertoptext).getParent().getParent();
    }

    private Button button() {
        return (Button) view(R.id.drawerprogressbutton);
    }

    private boolean handleShows(int drawable) {
        ImageView handle = (ImageView) tray().getChildAt(0);
        // Each getDrawable call gives a new Drawable, so images are compared by constant state.
        return handle.getDrawable().getConstantState().equals(activity.getDrawable(drawable).getConstantState());
    }

    /** A leftward drag from the right edge of the main pane; true when it opened the right pane. */
    private boolean swipeOpensRightPane() {
        SlidingMenu slider = (SlidingMenu) view(R.id.paneSlider);
        // Starts 5 px inside the right edge at mid height and drags 200 px left.
        float x = slider.getWidth() - 5, y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        boolean opened = slider.isMenuShowing();
        // Closing the pane without animation puts the main pane back, so the next swipe starts
        // from the same place.
        slider.showContent(false);
        return opened;
    }

    @Test
    public void showHideAndIsVisible() throws Exception {
        assertTrue(exec("Drawer", "show", "[]").contains("S01 cb1 sOK"));
        assertEquals(View.VISIBLE, tray().getVisibility());
        assertTrue(exec("Drawer", "isVisible", "[]").contains("S01 cb2 sOK"));

        exec("Drawer", "hide", "[]");
        assertEquals(View.INVISIBLE, tray().getVisibility());
        // hide used cb3, so the failed isVisible answer is cb4.
        assertTrue(exec("Drawer", "isVisible", "[]").contains("F09 cb4"));
    }

    @Test
    public void headerAndFooterTexts() throws Exception {
        exec("Drawer", "setHeader", "[\"Welcome\"]");
        exec("Drawer", "setFooter", "[\"Good luck\"]");
        assertEquals("Welcome", ((TextView) view(R.id.drawertoptext)).getText().toString());
        assertEquals("Good luck", ((TextView) view(R.id.drawerbottomtext)).getText().toString());
    }

    @Test
    public void checklistRowsDriveTheProgressButton() throws Exception {
        // Arguments are row id, title, description and checked; with one of two rows unchecked the
        // progress button stays GONE.
        exec("Drawer", "setChecklist", "[1, \"Rob\", \"Do a crime\", true]");
        exec("Drawer", "setChecklist", "[2, \"Train\", \"Go to the gym\", false]");
        LinearLayout list = (LinearLayout) view(R.id.drawerchecklist);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, button().getVisibility());

        // Reusing id 2 updates that row in place: still two rows, now all checked, so the button
        // shows, enabled, as "Continue".
        exec("Drawer", "setChecklist", "[2, \"Trained\", \"ignored\", true]");
        assertEquals(2, list.getChildCount());
        // Each checklist row is a LinearLayout whose child 0 is the CheckedTextView.
        CheckedTextView row = (CheckedTextView) ((LinearLayout) list.getChildAt(1)).getChildAt(0);
        assertEquals("Trained", row.getText().toString());
        assertTrue(row.isChecked());
        assertEquals(View.VISIBLE, button().getVisibility());
        assertTrue(button().isEnabled());
        assertEquals("Continue", button().getText().toString());

        exec("Drawer", "clearChecklist", "[]");
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void setButtonStateShowsAVisibleDisabledButton() throws Exception {
        exec("Drawer", "setButtonState", "[true, false, \"Wait\"]");
        assertEquals(View.VISIBLE, button().getVisibility());
        assertFalse(button().isEnabled());
        assertEquals("Wait", button().getText().toString());
    }

    @Test
    public void grabAttentionAndOpeningTheDrawerLocksTheRightPane() throws Exception {
        exec("Drawer", "show", "[]");
        exec("Drawer", "grabAttention", "[]");
        // grabAttention switches the handle to bar_on; opening the drawer switches it back to bar.
        assertTrue(handleShows(R.drawable.bar_on));
        View handle = tray().getChildAt(0), content = tray().getChildAt(1);

        // Clicks toggle the content: open blocks the right-pane swipe, closed allows it, and
        // opening again blocks it again.
        handle.performClick();
        idle();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(handleShows(R.drawable.bar));
        assertFalse(swipeOpensRightPane());

        handle.performClick();
        idle();
        assertEquals(View.GONE, content.getVisibility());
        assertTrue(swipeOpensRightPane());

        handle.performClick();
        idle();
        assertFalse(swipeOpensRightPane());
    }

    @Test
    public void progressButtonPressTellsThePageOnce() throws Exception {
        exec("Drawer", "setChecklist", "[1, \"Rob\", \"Do a crime\", true]");
        // Reading the queue first leaves only what the button press queues.
        mainMessages();
        // With its single row checked the button shows; pressing it sends the script, then reads
        // "Loading" and is disabled.
        button().performClick();
        assertTrue(mainMessages().contains("ui.dnd_tutorial.receiveButtonPress();"));
        assertEquals("Loading", button().getText().toString());
        assertFalse(button().isEnabled());

        // A second press queues nothing more for the page.
        button().performClick();
        assertFalse(mainMessages().contains("receiveButtonPress"));
    }

    @Test
    public void badArgumentsAndUnknownActions() throws Exception {
        // Missing or wrongly typed arguments answer F08, and the rejected checklist call adds no
        // row; an unknown action answers F07.
        assertTrue(exec("Drawer", "setHeader", "[]").contains("F08 cb1"));
        assertTrue(exec("Drawer", "setChecklist", "[\"one\", \"Rob\", \"Do a crime\", true]").contains("F08 cb2"));
        assertTrue(exec("Drawer", "setButtonState", "[true, false]").contains("F08 cb3"));
        assertEquals(0, ((LinearLayout) view(R.id.drawerchecklist)).getChildCount());
        assertTrue(exec("Drawer", "fly", "[]").contains("F07 cb4"));
    }
}
