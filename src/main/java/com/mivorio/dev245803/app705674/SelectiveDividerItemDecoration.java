/*
 * Reserves space for a divider before items of a RecyclerView laid out by a LinearLayoutManager,
 * vertical or horizontal, and draws the theme's list divider in that space. getItemOffsets gives
 * the first content item leading spacing and the last item trailing spacing. It also adds padding
 * plus the divider's thickness before any item past position 0 that shouldDivide accepts. onDraw
 * then paints the divider in that gap for each accepted child after the first attached one.
 * shouldDivide asks view holders that implement SelectableItem, and uses drawUnselected for all
 * other holders.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Read from the theme's android:listDivider attribute. Its intrinsic height (vertical) or
     * width (horizontal) is the divider thickness used by both the offsets and the drawing.
     */
    private Drawable divider;

    private int orientation;

    /**
     * The answer shouldDivide gives for view holders that do not implement SelectableItem.
     */
    private boolean drawUnselected;

    /**
     * When true, position 0 is treated as a header, so the leading spacing goes to position 1
     * instead of position 0.
     */
    private boolean hasHeader;

    /**
     * Extra gap added before each divided item, on top of the divider thickness.
     */
    private int padding;

    /**
     * Leading gap for the first content item and trailing gap for the last item. It starts equal
     * to padding.
     */
    private int spacing;

    public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation)
    {
        // Only the listDivider attribute is read, and recycle() returns the TypedArray to its pool
        // once the drawable is taken.
        final TypedArray styledAttributes = ctx.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because the offset and
        // drawing code treat anything other than VERTICAL as horizontal.
        if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL))
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private boolean shouldDivide(final View view, final RecyclerView parent)
    {
        final RecyclerView.ViewHolder h = parent.getChildViewHolder(view);
        if (h instanceof SelectableItem)
        {
            return ((SelectableItem) h).isDividerEnabled();
        }
        else
        {
            return drawUnselected;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int top = 0;
        int bottom = 0;
        // Only one of the two spacings can apply to an item. When the first content item is also
        // the last, it gets the leading spacing only.
        if (position == (hasHeader ? 1 : 0))
        {
            top = spacing;
        }
        else if (position == (parent.getAdapter().getItemCount() - 1))
        {
            bottom = spacing;
        }

        // Position 0 never gets a divider gap. For example, with a header, padding 16, spacing 16
        // and a 1px divider, position 1 gets top = 16 + 16 = 32, and the offset becomes 33 on the
        // leading side.
        if ((position > 0) && shouldDivide(view, parent))
        {
            top += padding;
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Vertical lists put the leading gap on top and the trailing gap on the bottom;
                // the last of four items, if divided, gets (0, 17, 0, 16).
                outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        }
        else
        {
            // Items that are not divided still receive their spacing, but no divider gap.
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, top, 0, bottom);
            }
            else
            {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first attached child gets no divider drawn,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 and truncating rounds the translation, for example 12.6 becomes
                    // 13, so the divider follows items moved by animations.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits in the reserved gap, ending at the child's top edge minus
                    // its margin.
                    final int top = child.getTop() - params.topMargin - height + translation;
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(c);
                }
            }
        }
        else
        {
            // In the horizontal case the divider spans the parent's padded height and sits just
            // left of each divided child.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    // This mirrors the vertical case: the divider ends at the child's left edge
                    // minus its margin, shifted by the rounded translationX.
                    final int left = child.getLeft() - params.leftMargin - width + translation;
                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider precedes them.
     */
    public interface SelectableItem
    {
        boolean isDividerEnabled();
    }
}
