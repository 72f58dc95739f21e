/*
 * Fades a view out by animating its alpha down to 0, then hides it and puts back its earlier
 * alpha.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

// This animation decreases an object's alpha from 1.0f to 0.0f.
public class FadeOutAnimation extends BaseAnimation {

    public FadeOutAnimation(View view) {
        this.view = view;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.duration = 300L;
        this.startDelay = 0;
        this.listener = null;
    }

    public void start() {
        // Saved so the view has its earlier opacity when it is next made visible.
        final float alpha = view.getAlpha();
        animatorSet = new AnimatorSet();
        // With a single target value, the fade starts from whatever alpha the view has now.
        animatorSet.play(ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f));
        animatorSet.setInterpolator(interpolator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if( getListener() != null )
                    getListener().onAnimationStart(FadeOutAnimation.this);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden first, so restoring the alpha on the next line does not show the view
                // again.
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(alpha);
                if (getListener() != null)
                    getListener().onAnimationEnd(FadeOutAnimation.this);
                animatorSet = null;
            }
        });
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

    /**
     * Returns this for chaining. The new duration is used only by the next start.
     */
    public FadeOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationListener getListener() {
        return listener;
    }
}
