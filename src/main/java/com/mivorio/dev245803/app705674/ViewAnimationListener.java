package com.mivorio.dev245803.app705674;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view once the animation that moves it out of sight ends.
 */
final class ViewAnimationListener implements Animation.AnimationListener
{
    private final View view;

    ViewAnimationListener(View view)
    {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // GONE takes the view out of layout as well as out of sight once it has moved away.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
