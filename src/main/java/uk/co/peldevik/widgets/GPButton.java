/*
 * A Button that applies a custom font from its XML attributes through FontManager, using the
 * GPButton styleable.
 */
package uk.co.peldevik.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.privora.paradise.R;

import uk.co.peldevik.util.FontManager;

public class GPButton extends AppCompatButton {

    /**
     * Created from code without attributes, so no custom font is applied and the default typeface
     * stays.
     */
    public GPButton(Context context) {
        super(context);
    }

    public GPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so the view exists before FontManager changes its font.
        FontManager.setCustomFont(this, context, attrs, R.styleable.uk_co_peldevik_widgets_GPButton, 0);
    }

    public GPButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontManager.setCustomFont(this, context, attrs, R.styleable.uk_co_peldevik_widgets_GPButton, 0);
    }
}
