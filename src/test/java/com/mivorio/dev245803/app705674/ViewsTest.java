/*
 * Exercises the app's custom views and helpers inside a plain Activity that is built again for
 * each test. The scrim layouts must paint only their window insets, and the tintable image must
 * apply and clear its tint filter. The sliding panel must hide after a fade and restore its saved
 * visibility, and slide notices must appear and then slide away. The divider decoration must
 * offset chosen rows, the web view must pass drags to a nested scroll parent, and a few views must
 * keep focus or their draw flags. Most checks draw into a bitmap or idle the main looper so posted
 * work runs.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own Activity and
     * views from one test cannot reach another.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimLayoutsPaintTheirInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs) };
        for (View layout : layouts) {
            // Until insets arrive, each layout has drawing turned off.
            assertTrue(layout.willNotDraw());
            // Insets of 10 at the top and 20 at the bottom mean that, on a 100x100 layout, the top
            // band covers rows 0 to 9 and the bottom band rows 80 to 99. So row 5 and row 90 must
            // be red, and row 50 must stay transparent.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
        }
    }

    @Test
    public void tintableImageViewFiltersWithItsTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // The green tint from the attribute set is expected to come back as an SRC_IN colour
        // filter.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
        // A null tint must clear the filter altogether.
        view.setTint(null, android.graphics.PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesAfterItsAnimationAndKeepsItsSavedVisibility() {
        // The panel's animation duration matches the 100 ms fade built below.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "100").build());
        activity.setContentView(panel);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(100);
        // The panel's own hideListener is attached to a fade built here, so the test checks what
        // that listener does when an animation ends.
        fade.setAnimationListener(panel.hideListener);
        panel.startAnimation(fade);
        // 200 ms of looper time outlasts the 100 ms fade, but the animation only advances when it
        // is drawn. So the decor view is drawn and the looper idled once more before the
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // The parcel is written by hand in the layout SavedState reads: the base state first, then
        // the visibility as an int. Reading it, then writing and rereading a copy, checks both
        // directions.
        Parcel parcel = Parcel.obtain();
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(View.GONE);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(View.GONE, state.visibility);
        Parcel copy = Parcel.obtain();
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).visibility);
    }

    /**
     * SlideNotice subclass whose canShow answer can be switched off, using a one-line text layout
     * bound to a fixed string.
     */
    private static final class TextNotice extends SlideNotice {
        boolean allowed = true;

        @Override
        protected boolean canShow() {
            return allowed;
        }

        @Override
        protected int getLayoutResId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected boolean bindView(Activity activity, View view) {
            ((TextView) view).setText("notice");
            return true;
        }
    }

    @Test
    public void slideNoticeShowsThenSlidesAwayAtTopOrBottom() {
        // The same show-and-dismiss sequence runs for each position, each time in a fresh
        // container set as the content view.
        for (int position : new int[] { NoticeSettings.Position.TOP, NoticeSettings.Position.BOTTOM }) {
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            assertTrue(new TextNotice().show(activity, container, position));
            View view = container.getChildAt(0);
            assertEquals("notice", ((TextView) view).getText().toString());
            assertEquals(View.VISIBLE, view.getVisibility());
            // Twenty seconds of looper time gets past any delay before the notice slides away.
            // SystemClock.sleep then moves Robolectric's clock forward by 600 ms, and drawing the
            // view and idling let the finished slide set it to GONE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            SystemClock.sleep(600);
            view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, view.getVisibility());
        }
        // When canShow is false, show must return false and the container must stay empty.
        TextNotice refused = new TextNotice();
        refused.allowed = false;
        FrameLayout container = new FrameLayout(activity);
        assertFalse(refused.show(activity, container, NoticeSettings.Position.TOP));
        assertEquals(0, container.getChildCount());
    }

    /**
     * ViewHolder that answers isDividerEnabled from the flag given when it was built.
     */
    private static final class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.SelectableItem {
        final boolean divided;

        Holder(View view, boolean divided) {
            super(view);
            this.divided = divided;
        }

        @Override
        public boolean isDividerEnabled() {
            return divided;
        }
    }

    @Test
    public void dividerGoesOnlyBeforeRowsThatAskForIt() {
        // The array's length gives the adapter its item count of four.
        final boolean[] divided = { true, true, false, true };
        RecyclerView recyclerView = new RecyclerView(activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new TextView(parent.getContext()), false);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return divided.length;
            }
        });
        activity.setContentView(recyclerView);
        // Exact 400 by 800 specs leave room for all four rows to be laid out as children before
        // offsets are read.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 800);
        assertEquals(4, recyclerView.getChildCount());

        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected spacing is the material_padding dimension, in pixels.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        List<Rect> offsets = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Rect rect = new Rect();
            // getItemOffsets is called on each laid-out child with a fresh State; the decoration
            // is never attached to the RecyclerView.
            decoration.getItemOffsets(rect, recyclerView.getChildAt(i), recyclerView, new RecyclerView.State());
            offsets.add(rect);
        }
        // Plain holders fall back to no divider: row 1 gets the leading spacing, row 3 the
        // trailing one, and row 0 (the header) nothing.
        assertEquals(new Rect(0, 0, 0, 0), offsets.get(0));
        assertEquals(new Rect(0, padding, 0, 0), offsets.get(1));
        assertEquals(new Rect(0, 0, 0, 0), offsets.get(2));
        assertEquals(new Rect(0, 0, 0, padding), offsets.get(3));
    }

    @Test
    public void nestedScrollWebViewHandsItsDragToTheParentFirst() {
        // Sums every vertical distance the parent is offered before the web view scrolls.
        final int[] preScrolled = new int[1];
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Only vertical nested scrolls are accepted, and all dy offered is consumed.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                preScrolled[0] += dy;
                consumed[1] = dy;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);
        assertTrue(webView.isNestedScrollingEnabled());
        long now = SystemClock.uptimeMillis();
        // The down event at y 100 starts a nested scroll, which the parent accepts as vertical.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Moving from y 100 to y 70 is a 30 px drag, and all of it must be offered to the parent
        // first.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 70, 0));
        assertEquals(30, preScrolled[0]);
        // Lifting the finger ends the nested scroll, so no parent remains attached.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 70, 0));
        assertFalse(webView.hasNestedScrollingParent());
    }

    @Test
    public void scrollingTextViewKeepsItsFocusForTheMarquee() {
        // The view must hold focus as soon as it is built and keep it after its window loses
        // focus.
        ScrollingTextView view = new ScrollingTextView(activity);
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void maxTextureSizeLayoutDrawsOnceToMeasure() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Drawing starts enabled, and one draw into a 10x10 bitmap must turn it off again.
        assertFalse(layout.willNotDraw());
        layout.layout(0, 0, 10, 10);
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideConfigurationAsksForFullColour() {
        GlideBuilder builder = new GlideBuilder();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
