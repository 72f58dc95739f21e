/*
 * Common state for view animations; subclasses fill these package-private fields and run the
 * animation in start().
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.view.View;

public abstract class BaseAnimation {
    View view;
    TimeInterpolator interpolator;
    long duration;
    long startDelay;
    AnimationListener listener;
    int direction;
    AnimatorSet animatorSet;

    public abstract void start();
}
