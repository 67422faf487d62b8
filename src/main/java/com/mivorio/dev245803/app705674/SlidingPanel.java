/*
 * LinearLayout that reads an animation duration from its styled attributes, defaulting to 300, and
 * loads a fade animation from R.anim.fade. SavedState carries a visibility int through a Parcel
 * after the base view state. hideListener sets the panel to GONE when an animation it listens to
 * finishes.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{

    static class SavedState extends BaseSavedState
    {
        /**
         * Rebuilds SavedState from a Parcel through the private Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
        {

            @Override
            public Object createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public Object[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        int visibility;

        /**
         * Reads the superclass state first and then the int, in the same order writeToParcel
         * writes them; changing one order without the other corrupts restored state.
         */
        private SavedState(Parcel in)
        {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.StyleAttributes.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; 300 is used when the attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationRepeat(Animation arg0)
        {
        }

        @Override
        public void onAnimationEnd(Animation arg0)
        {
            // The panel is hidden only at the end, so it stays visible while the animation plays.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animation arg0)
        {
        }

    };
}
