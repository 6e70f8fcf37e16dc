/*
 * A WebView that acts as a nested scrolling child, so a scrolling parent can consume vertical
 * drags both before and after the page scrolls. The NestedScrollingChild methods forward to a
 * NestedScrollingChildHelper created in every constructor, and onTouchEvent drives them. A down
 * starts a vertical nested scroll. Each move offers the drag to the parent first, scrolls the
 * page, then hands back what the page couldn't use. Up, cancel and pointer changes stop the nested
 * scroll.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  private int lastTouchY;
  /**
   * Total distance the view has moved in its window during the current gesture, reset on each
   * down.
   */
  private int nestedOffsetY;
  private NestedScrollingChildHelper nestedHelper;
  /**
   * Reused buffers for the helper's window offset and consumed distance; index 1 holds the
   * vertical value.
   */
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];

  public NestedScrollWebView(Context context) {
    super(context);
    initNestedHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedHelper();
  }

  private void initNestedHelper() {
    nestedHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
    return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    // Type 0 is the support library's touch type, matching start and stop below.
    return nestedHelper.hasNestedScrollingParent(0);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return nestedHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;

    MotionEvent eventCopy = MotionEvent.obtain(event);
    int actionMasked = event.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
      nestedOffsetY = 0;
    }
    // Read before the offset below, so lastTouchY and deltaY use the raw touch position.
    int y = (int) event.getY();
    // Shifts the event by the view's accumulated movement, so the page sees coordinates as if the
    // view hadn't moved.
    event.offsetLocation(0.0f, nestedOffsetY);
    switch (actionMasked) {
      case MotionEvent.ACTION_DOWN:
        lastTouchY = y;
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        result = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up. Example: lastTouchY 500 and y 480 give 20; if the
        // parent consumes 12, then 8 remain for the page.
        int deltaY = lastTouchY - y;
        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          deltaY -= scrollConsumed[1];
          eventCopy.offsetLocation(0.0f, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }
        int oldY = getScrollY();
        lastTouchY = y - scrollOffset[1];
        // Scrolling can't go above the top: at scrollY 0 a deltaY of -10 gives newScrollY 0, so
        // dyConsumed is 0 and all -10 goes to the parent as unconsumed.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
          lastTouchY -= scrollOffset[1];
          eventCopy.offsetLocation(0.0f, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }
        // Moves pass the shifted copy, which also carries the window offsets reported during this
        // move.
        result = super.onTouchEvent(eventCopy);
        break;
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_DOWN:
        stopNestedScroll();
        result = super.onTouchEvent(event);
        break;
      default:
        break;
    }
    // The copy is obtained for every action, so it is recycled for every action.
    eventCopy.recycle();
    return result;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    nestedHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return nestedHelper.startNestedScroll(axes, 0);
  }

  @Override
  public void stopNestedScroll() {
    nestedHelper.stopNestedScroll(0);
  }
}
