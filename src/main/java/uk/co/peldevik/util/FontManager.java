package uk.co.peldevik.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies fonts from the app's assets to text views, loading each font file once.
 */
public class FontManager {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Reads the font name at index of the given styleable and applies that asset font to the view.
     * Without a font name the view keeps its current font.
     *
     * @param view      the view to set the font on
     * @param context   context whose assets hold the font files
     * @param attrs     the view's attributes
     * @param styleable the styleable the font name attribute belongs to
     * @param index     index of the font name attribute in the styleable
     */
    public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int index) {
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        String fontName = a.getString(index);
        a.recycle();

        if (fontName == null) {
            return;
        }

        Typeface typeface;
        synchronized (typefaces) {
            typeface = typefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                typefaces.put(fontName, typeface);
            }
        }
        view.setTypeface(typeface);
    }
}
