// Stand-in for the SlidingMenu library: a FrameLayout whose child 0 is the content and child 1
// the behind (menu) view. The behind view is GONE while closed; open, it covers the content
// except behindOffset px on the left. Opening and closing happen at once, without animation.
// In TOUCHMODE_MARGIN a leftward drag starting at the right edge opens the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    /** Told when the menu has opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Told when the menu has closed. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final int edgeMargin;
    private final int touchSlop;
    private int mode = RIGHT;
    private int touchMode = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private int behindOffset;
    private boolean showing;
    private boolean dragging;
    private float downX;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBehind();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setBehindOffset(int px) {
        behindOffset = px;
        updateBehind();
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void showMenu(boolean animate) {
        if (showing) {
            return;
        }
        showing = true;
        updateBehind();
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        if (!showing) {
            return;
        }
        showing = false;
        updateBehind();
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackEdgeDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackEdgeDrag(ev) || dragging || super.onTouchEvent(ev);
    }

    /** Follows a drag from the right edge; returns true once it has opened the menu. */
    private boolean trackEdgeDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = touchMode == TOUCHMODE_MARGIN && !showing && downX >= getWidth() - edgeMargin;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging && downX - ev.getX() > touchSlop) {
                    dragging = false;
                    showMenu(true);
                    return true;
                }
                return false;
            default:
                dragging = false;
                return false;
        }
    }

    /** Shows or hides the behind view, leaving behindOffset px of the content on the left. */
    private void updateBehind() {
        if (getChildCount() < 2) {
            return;
        }
        View behind = getChildAt(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) behind.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.leftMargin = behindOffset;
        behind.setLayoutParams(lp);
        behind.setVisibility(showing ? VISIBLE : GONE);
    }
}
