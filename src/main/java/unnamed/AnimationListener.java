package unnamed;

//#######################################################################################
//#                               ANIMATION LISTENER                                    #
//#######################################################################################

// Implement animation listener to be notified of animation start and end events.
public interface AnimationListener {
    /**
     * Both callbacks receive the animation that fired them, so one listener can serve several
     * animations.
     */
    public abstract void onAnimationStart(BaseAnimation animation);
    public abstract void onAnimationEnd(BaseAnimation animation);
}
