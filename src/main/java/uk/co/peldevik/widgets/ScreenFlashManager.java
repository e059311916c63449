/*
 * Flashes a view by fading its alpha up and back down, and can reset it to invisible.
 */
package uk.co.peldevik.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class ScreenFlashManager {
    protected View target;

    public ScreenFlashManager(View target) {
        this.target = target;
    }

    public void doFlash() {
        if (target == null) return;

        // Posted to the view's queue, so doFlash can be called from any thread; alpha starts at 0,
        // rises to 1 in 100 ms, then falls back to 0 over 400 ms.
        target.post(
                () -> {
                    target.setAlpha(0f);

                    ObjectAnimator in = ObjectAnimator.ofFloat(target, View.ALPHA, 1f).setDuration(100);
                    ObjectAnimator out = ObjectAnimator.ofFloat(target, View.ALPHA, 0f).setDuration(400);

                    AnimatorSet as = new AnimatorSet();
                    as.playSequentially(in, out);
                    as.start();
                }
        );

    }

    public void reset() {
        if (target == null) return;

        // Sets alpha directly without posting, so unlike doFlash it must be called on the UI
        // thread.
        target.setAlpha(0);
    }
}
