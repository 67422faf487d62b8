/*
 * Paints a scrim drawable over the four inset bands of a relative layout, using the insets last
 * passed to fitSystemWindows. initAttributes reads the drawable from the same style attribute set
 * as the frame variant, and fitSystemWindows copies the insets and enables drawing only when a
 * scrim exists. draw paints the four bands over the children. The drawable's callback is set only
 * while the view is attached to a window.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}.
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Read from index 0 of the style array; without it no scrim is painted.
     */
    private Drawable scrim;

    /**
     * Copy of the most recent insets; until fitSystemWindows sets it, draw paints no bands.
     */
    private Rect insets;

    /**
     * Shared by the four band computations so draw does not allocate.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {

        TypedArray attributes = context.obtainStyledAttributes(
                attrs, ResourceIds.StyleAttributes.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (attributes != null) {
            scrim = attributes.getDrawable(0);
            // Recycled once the drawable is read; the array is not touched again.
            attributes.recycle();

            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the scrim after super places it above the children and background.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the visible edges during
            // scrolling.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Done
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Stored as a copy so the bands do not follow later edits to the caller's Rect.
        this.insets = new Rect(insets);
        // Enables draw only when there is a scrim to paint.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returns true without calling super: the insets count as handled and add no padding.
        return (true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable may ask this view to redraw while attached; the link is removed on detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }


    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }


    public static interface InsetsCallback {
    }
}
