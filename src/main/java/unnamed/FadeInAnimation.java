/*
 * Fades a view in by animating its alpha up to fully opaque, with an accelerate-decelerate curve.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

//#######################################################################################
//#                        ANIMATIONS - These extend BaseAnimation                      #
//#######################################################################################

// This animation increases an object's alpha from 0.0f to 1.0f.
public class FadeInAnimation extends BaseAnimation {

    /**
     * Defaults: 300 ms, no start delay, no listener.
     */
    public FadeInAnimation(View view) {
        this.view = view;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.duration = 300L;
        this.startDelay = 0;
        this.listener = null;
    }

    public void start() {
        // The animator below has only a target value, so it starts from the current alpha. Setting
        // 0 first makes it fade in from fully transparent even if the view was already showing.
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
        animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f));
        animatorSet.setInterpolator(interpolator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end is reported to the listener. No start callback is sent.
                if( getListener() != null )
                    getListener().onAnimationEnd(FadeInAnimation.this);
                // Clears the set once finished, so a new one is built on each start.
                animatorSet = null;
            }
        });
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

    /**
     * Returns this for chaining. The new duration is used only by the next start.
     */
    public FadeInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationListener getListener() {
        return listener;
    }
}
