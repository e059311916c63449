/*
 * Adds a custom drawable state to RelativeLayout. setState stores a flag and calls
 * refreshDrawableState, which makes Android call onCreateDrawableState; when the flag is true that
 * merges R.attr.state_set into the state array, so state-list drawables can style the set state.
 */
package uk.co.peldevik.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.privora.paradise.R;

/**
 * Helper class which makes it easier to use our State Sets
 */
public class RelativeLayoutState extends RelativeLayout {

    public RelativeLayoutState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RelativeLayoutState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutState(Context context) {
        super(context);
    }

    private static final int[] STATE_SET = {R.attr.state_set};
    private boolean state_set = false;

    public void setState(boolean s) {
        state_set = s;
        refreshDrawableState();
    }

    public boolean getState() {
        return state_set;
    }

    @Override
    protected int[] onCreateDrawableState(int p) {
        // Asks for one extra slot so mergeDrawableStates has room for the single added state.
        final int[] drawableState = super.onCreateDrawableState(p + 1);
        if (getState()) {
            mergeDrawableStates(drawableState, STATE_SET);
        }
        return drawableState;
    }

}
