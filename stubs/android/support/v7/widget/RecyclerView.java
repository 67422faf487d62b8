package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * Stand-in for the support library's RecyclerView: hands on to the framework's ListView, which
 * lays out, scrolls and recycles the rows that the adapter's view holders create and bind.
 */
public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** Every row has the list's size here, so there is nothing to fix. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * A view with no holder gives null here; the library throws IllegalArgumentException for a
     * view with another parent.
     */
    public ViewHolder getChildViewHolder(View child) {
        return ((Adapter<?>) getAdapter()).holders.get(child);
    }

    public int getChildLayoutPosition(View child) {
        return getPositionForView(child);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    /** The rows' layout parameters; rows of a list have no margins. */
    public static class LayoutParams extends AbsListView.LayoutParams {
        public int leftMargin;
        public int topMargin;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /** Holds one row's view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Creates the rows' holders and binds them to positions; the list asks it for each row. */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Gives the position, unlike the library, whose default is NO_ID.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : (VH) holders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holders.put(holder.itemView, holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** What the list knows of its current layout pass. */
    public static class State {
    }

    /** Adds offsets to rows and draws under them. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
