/*
 * Slides a view out by animating its translation to just beyond one edge of the parent, then hides
 * it.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

// This animation slides an object out to an offscreen location and then hides it.
// The direction picks the side to leave through: 1 left, 2 right, 3 top, 4 bottom.
public class SlideValueAnimation extends BaseAnimation {

    /**
     * Holds the last translation animator built by start. The type is ValueAnimator, but the value
     * stored is an ObjectAnimator.
     */
    ValueAnimator animator;
    /**
     * Defaults: direction 4, 300 ms, no start delay, no listener.
     */
    public SlideValueAnimation(View view) {
        this.view = view;
        this.direction = 4;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.duration = 300L;
        this.startDelay = 0;
        this.listener = null;
    }

    public void start() {
        final ViewGroup parent = (ViewGroup)view.getParent();
        // Each case gives only an end value, so the slide starts from the view's current
        // translation.
        switch (direction) {
            case 1:
                // For example, left 40 and width 200 give -240, which moves the view's right edge
                // onto the parent's left edge.
                int widthLeft = view.getWidth() + view.getLeft();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -widthLeft);
                break;
            case 2:
                // For example, a parent 1080 wide and left 40 give 1040, which moves the view's
                // left edge onto the parent's right edge.
                int widthRight = parent.getWidth() - view.getLeft();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, widthRight);
                break;
            case 3:
                int heightTop = view.getHeight() + view.getTop();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -heightTop);
                break;
            case 4:
                // For example, a parent 1920 high and top 1500 give 420, which moves the view's
                // top onto the parent's bottom edge.
                int heightBottom = parent.getHeight() - view.getTop();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, heightBottom);
                break;
        }
        animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setInterpolator(interpolator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if( getListener() != null ) {
                    getListener().onAnimationStart(SlideValueAnimation.this);
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The translation stays at the offscreen value. SlideAnimation sets both its start
                // and end values, so it can bring the view back from here.
                view.setVisibility(View.INVISIBLE);
                if (getListener() != null)
                    getListener().onAnimationEnd(SlideValueAnimation.this);
            }
        });
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

    public AnimationListener getListener() {
        return listener;
    }
}
