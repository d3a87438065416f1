/*
 * Copies each animated value into the SpeedView's progress field and invalidates the view so it
 * redraws. The animator must produce Float values, or the cast fails.
 */
package app.proxy;

import android.animation.ValueAnimator;

import com.nordevan.app.SpeedView;

public final class SpeedAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpeedView speedView;

    public SpeedAnimationListener(SpeedView speedView) {
        this.speedView = speedView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        SpeedView view = speedView;
        view.progress = (Float) valueAnimator.getAnimatedValue();
        view.invalidate();
    }
}
