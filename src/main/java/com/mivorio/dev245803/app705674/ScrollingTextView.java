/*
 * TextView that behaves as if it never loses focus: isFocused always returns true, and focus and
 * window-focus changes reach TextView only when focus is gained, so losses are dropped.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always report focus so the text keeps scrolling
    @Override
    public boolean isFocused() {
        return (true);
    }

    @Override
    protected void onFocusChanged(
            final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {

        // A loss of focus is swallowed, so TextView never runs its blur handling, such as stopping
        // a marquee.
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {

        // Losing window focus is likewise not passed on; only gains reach TextView.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
