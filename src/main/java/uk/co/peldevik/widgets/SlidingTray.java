package uk.co.peldevik.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import uk.co.peldevik.util.Side;

/**
 * The tutorial drawer. Child 0 is the handle and child 1 the content; tapping the handle shows or
 * hides the content. The drawer starts closed.
 */
public class SlidingTray extends LinearLayout {

    /**
     * Called when a tap on the handle opens the drawer.
     */
    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    /**
     * Called when a tap on the handle closes the drawer.
     */
    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;
    private boolean opened = false;

    public SlidingTray(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children exist only once inflation has finished, so the content is hidden and the handle
     * wired up here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setVisibility(View.GONE);
        getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    /**
     * Places the handle along the given edge, across the orientation: in horizontal orientation
     * TOP is the top, CENTER the vertical middle and BOTTOM the bottom; in vertical orientation
     * LEFT, CENTER and RIGHT work the same way horizontally. Call it after setOrientation, since
     * the gravity is chosen for the current orientation.
     */
    public void setHandlePosition(Side side) {
        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        int gravity;
        switch (side) {
            case CENTER:
                gravity = horizontal ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
                break;
            case BOTTOM:
            case RIGHT:
                gravity = horizontal ? Gravity.BOTTOM : Gravity.RIGHT;
                break;
            default:
                gravity = horizontal ? Gravity.TOP : Gravity.LEFT;
                break;
        }
        View handle = getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) handle.getLayoutParams();
        params.gravity = gravity;
        handle.setLayoutParams(params);
    }

    /**
     * Shows the content if it is hidden and hides it otherwise, then tells the matching listener.
     */
    private void toggle() {
        opened = !opened;
        getChildAt(1).setVisibility(opened ? View.VISIBLE : View.GONE);
        // Both listeners are set right after inflation, before any tap can arrive.
        if (opened) {
            onDrawerOpenListener.onDrawerOpened();
        } else {
            onDrawerCloseListener.onDrawerClosed();
        }
    }
}
