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
}
