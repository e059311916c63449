// Stand-in for the Toasty library: plain platform toasts, without Toasty's styling.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public final class Toasty {
    private Toasty() {
    }

    /** Makes an ordinary toast with the text and duration; the caller shows it. */
    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
