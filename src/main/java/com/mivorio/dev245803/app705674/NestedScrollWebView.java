/*
 * Lets a WebView act as a nested-scrolling child, so an enclosing nested-scrolling parent can
 * share vertical drags with it. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper that the constructors create, using type 0, the touch type, where a
 * type is passed. onTouchEvent drives these methods. A down starts a vertical nested scroll, and
 * each move offers its delta to the parent before and after the page's own scroll. An up, a cancel
 * or a pointer change stops it.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;

/**
 * Web view with nested scroll capability.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

  private NestedScrollingChildHelper childHelper;
  /**
   * Y of the previous touch event, adjusted for window shifts reported by the parent; the next
   * move's delta is measured from it.
   */
  private int lastMotionY;
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Passed as the consumed array of dispatchNestedPreScroll, so index 1 receives the vertical
   * distance the parent took before the page scrolls.
   */
  private final int[] scrollOffset = new int[2];
  /**
   * Passed as the window-offset array of both dispatch calls, so index 1 receives how far the
   * parent moved this view on screen.
   */
  private final int[] scrollConsumed = new int[2];
  /**
   * Reset on each down; it sums the window shifts during one gesture and is added to every event,
   * so coordinates follow the moving view.
   */
  private int nestedOffsetY;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return childHelper.hasNestedScrollingParent(0);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;

    MotionEvent event2 = MotionEvent.obtain(event);
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      nestedOffsetY = 0;
    }
    // y is read before the offset is applied, so lastMotionY and deltaY stay in raw view
    // coordinates.
    int y = (int) event.getY();
    event.offsetLocation(0, nestedOffsetY);
    event2.offsetLocation(0, nestedOffsetY);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastMotionY = y;
        // start NestedScroll
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up: lastMotionY 500 and y 460 give 40, which scrolls the
        // page down.
        int deltaY = lastMotionY - y;
        // NestedPreScroll
        if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
          deltaY -= scrollOffset[1];
          event2.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }
        int oldY = getScrollY();
        lastMotionY = y - scrollConsumed[1];

        // Scroll is clamped only at the top: with oldY 5 and deltaY -20, newScrollY is 0, so
        // dyConsumed -5 and dyUnconsumed -15 go to the parent.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;

        // NestedScroll
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
          lastMotionY -= scrollConsumed[1];
          event2.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }
        returnValue = super.onTouchEvent(event2);
        event2.recycle();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
      default:
        break;
    }
    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes, 0);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll(0);
  }
}
