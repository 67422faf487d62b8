package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: the RecyclerView stand-in lays its
 * rows out in a vertical list, and this asks it for positions.
 */
public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }

    /** The first row that shows whole, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            android.view.View child = recyclerView.getChildAt(i);
            if (child.getTop() >= recyclerView.getPaddingTop()
                    && child.getBottom() <= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
