/*
 * A TextView that applies a custom font from its XML attributes through FontManager, using the
 * GPTextView styleable.
 */
package uk.co.peldevik.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.privora.paradise.R;

import uk.co.peldevik.util.FontManager;

public class GPTextView extends AppCompatTextView {

    /**
     * Created from code without attributes, so FontManager is not called and the default typeface
     * stays.
     */
    public GPTextView(Context context) {
        super(context);
    }

    public GPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so FontManager works on a fully built view.
        FontManager.setCustomFont(this, context, attrs, R.styleable.uk_co_peldevik_widgets_GPTextView, 0);
    }

    public GPTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontManager.setCustomFont(this, context, attrs, R.styleable.uk_co_peldevik_widgets_GPTextView, 0);
    }
}
