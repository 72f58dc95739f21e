/*
 * Slides a view into place by animating its translation from just beyond one edge of the parent
 * back to 0.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

// This animation slides an object in from an offscreen location to its final position.
// The direction picks the side to start from: 1 left, 2 right, 3 top, 4 bottom.
public class SlideAnimation extends BaseAnimation {

    /**
     * Defaults: direction 4, 300 ms, no start delay, no listener.
     */
    public SlideAnimation(View view) {
        this.view = view;
        this.direction = 4;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.duration = 300L;
        this.startDelay = 0;
        this.listener = null;
    }

    public void start() {
        // The parent's size is needed only for directions 2 and 4.
        final ViewGroup parent = (ViewGroup)view.getParent();
        ObjectAnimator animator = null;
        switch (direction) {
            case 1:
                // For example, left 40 and width 200 give a start of -240, which puts the view's
                // right edge on the parent's left edge.
                int widthLeft = view.getWidth() + view.getLeft();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -widthLeft, 0);
                break;
            case 2:
                // For example, a parent 1080 wide and left 40 give a start of 1040, which puts the
                // view's left edge on the parent's right edge.
                int widthRight = parent.getWidth() - view.getLeft();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, widthRight, 0);
                break;
            case 3:
                // For example, top 100 and height 300 give a start of -400, just above the
                // parent's top edge.
                int heightTop = view.getHeight() + view.getTop();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -heightTop, 0);
                break;
            case 4:
                // For example, a parent 1920 high and top 1500 give a start of 420, just below the
                // parent's bottom edge.
                int heightBottom = parent.getHeight() - view.getTop();
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, heightBottom, 0);
                break;
        }
        animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setInterpolator(interpolator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible only when the set reports its start, so it can stay
                // hidden until the slide begins.
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end is sent on to the listener. The start is not reported.
                if (getListener() != null)
                    getListener().onAnimationEnd(SlideAnimation.this);
            }
        });
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

    public AnimationListener getListener() {
        return listener;
    }
}
