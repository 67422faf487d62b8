/*
 * Base for a notice view that is inflated into a container and may later slide out of sight.
 * Subclasses supply the layout, decide through canShow whether the notice may appear, and fill the
 * inflated view in bindView. show chains these steps and returns whether a view was added. For the
 * BOTTOM and TOP positions, when NoticeSettings.Motion is enabled, it posts a 500 ms accelerating
 * slide by the view's own height, to start 20 seconds later.
 */
package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideNotice
{
    NoticeCallback callback;
    private boolean pending = false;
    boolean shown = false;

    /**
     * Checked before inflation; when it returns false, show adds nothing and returns false.
     */
    protected abstract boolean canShow();

    protected abstract int getLayoutResId();

    /**
     * Called with the freshly inflated view, before that view is added to the container.
     */
    protected abstract boolean bindView(Activity activity, View view);

    protected void onAttach(Activity activity)
    {
    }

    protected void onResume(Activity activity)
    {
    }

    protected void onPause(Activity activity)
    {
    }

    /**
     * Returns false when the activity or container is null, when canShow refuses, or when
     * inflation yields no view. In every other case it adds the view and returns true, whatever
     * the position.
     */
    public boolean show(final Activity activity, final ViewGroup container, final int position)
    {
        if ((activity != null) && (container != null))
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            final int appendLayoutResId = getLayoutResId();
            View view = null;
            if (canShow() && (layoutInflater != null))
            {
                // The view is inflated with a null root, so the XML root's layout params are
                // dropped and addView supplies the container's default params.
                view = layoutInflater.inflate(appendLayoutResId, null);
                if (view != null)
                {
                    bindView(activity, view);
                }
            }

            if (view != null)
            {
                container.addView(view);
                // slide the notice out of view after a delay
                switch (position)
                {
                    case NoticeSettings.Position.BOTTOM:
                        if (NoticeSettings.Motion.isEnabled(activity))
                        {
                            // new Handler() binds to the calling thread's Looper, so show must run
                            // on a Looper thread such as the UI thread.
                            final Handler handler = new Handler();
                            // The Y offset moves from 0 to 1 times the view's own height, which
                            // carries it downward out of view; the TOP case uses -1 to move it
                            // upward.
                            final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1);
                            animation.setDuration(500);
                            animation.setInterpolator(new AccelerateInterpolator(1.0f));
                            animation.setAnimationListener(new ViewAnimationListener(view));
                            // The 500 ms slide starts 20000 ms (20 s) after the notice is added.
                            handler.postDelayed(new StartAnimationRunnable(view, animation), 20000);
                        }
                        return true;
                    case NoticeSettings.Position.TOP:
                        if (NoticeSettings.Motion.isEnabled(activity))
                        {
                            final Handler handler = new Handler();
                            final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1);
                            animation.setDuration(500);
                            animation.setInterpolator(new AccelerateInterpolator(1.0f));
                            animation.setAnimationListener(new ViewAnimationListener(view));
                            handler.postDelayed(new StartAnimationRunnable(view, animation), 20000);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }
}
