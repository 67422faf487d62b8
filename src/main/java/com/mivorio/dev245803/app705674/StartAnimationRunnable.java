/*
 * Holds a view and an animation so that starting the animation can be handed off as a Runnable and
 * done whenever that Runnable runs.
 */
package com.mivorio.dev245803.app705674;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
final class StartAnimationRunnable implements Runnable
{
    private final View view;
    private final Animation animation;

    StartAnimationRunnable(View view, Animation animation)
    {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run()
    {
        view.startAnimation(animation);
    }
}
