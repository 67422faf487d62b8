/*
 * ImageView that tints its image with a ColorStateList applied as a color filter, using the color
 * for the current drawable state. init reads index 0 of the TintableImageView styleable. It
 * prefers a resource reference resolved through AppCompatResources and otherwise falls back to an
 * inline color. drawableStateChanged reapplies the color for stateful tints, and setTint replaces
 * both the tint and the mode at runtime.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void updateTintColor()
    {
        if (tint != null)
        {
            // A color of 0 is used when no state in the list matches the current drawable state.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        ResourceIds.StyleAttributes.TintableImageView, defStyle, 0);
                int resourceId = a.getResourceId(0, 0);
                // A nonzero id means the attribute is a resource reference, which
                // AppCompatResources resolves into a color list.
                if (resourceId != 0)
                {
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                }
                else
                {
                    tint = a.getColorStateList(0);
                }
                a.recycle();
                updateTintColor();
            }
        }
        catch (Resources.NotFoundException e)
        {
            // a missing tint resource leaves the image untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tint = tint;
        this.tintMode = tintMode;
        // A null tint clears any existing filter instead of leaving the last color in place.
        if (tint != null)
        {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A non-stateful tint has a single color that is already applied, so only stateful tints
        // need recomputing when the state changes.
        if ((tint != null) && tint.isStateful())
        {
            updateTintColor();
        }
    }
}
