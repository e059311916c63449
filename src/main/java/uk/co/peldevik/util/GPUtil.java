package uk.co.peldevik.util;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Utility class for some random stuff
 *
 * Rect returned: [ left, top, width, height ]
 */
public class GPUtil {
    /**
     * Returns [left, top, width, height] of the drawn image in view pixels. Returns all zeros when
     * the view or its drawable is null.
     */
    public static int[] getBitmapPositionInsideImageView(ImageView imageView) {
        int[] returner = new int[4];
        if (imageView == null || imageView.getDrawable() == null) return returner;

        // Cached bounds of final w&h
        int width;
        int height;

        // Get original dimensions
        float[] f = new float[9];
        // Only the scale entries of the matrix are read. The translation entries are not used.
        imageView.getImageMatrix().getValues(f);

        // Extract ImageView's scale factors
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];

        // Get Drawable
        final Drawable d = imageView.getDrawable();

        // Get dimensions of the drawable
        final int intrinsicWidth = d.getIntrinsicWidth();
        final int intrinsicHeight = d.getIntrinsicHeight();

        // Calculate Rendered Dimensions
        width = Math.round(intrinsicWidth * scaleX);
        height = Math.round(intrinsicHeight * scaleY);

        returner[2] = width;
        returner[3] = height;

        // Extract Offset Assuming behaviour of CENTER_INSIDE
        int left = (imageView.getWidth() - width) / 2;
        int top = (imageView.getHeight() - height) / 2;

        returner[0] = left;
        returner[1] = top;

        return returner;
    }
}
