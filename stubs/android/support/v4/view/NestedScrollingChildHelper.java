/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Passes one child view's nested scrolling to the first ancestor that accepts it.
 */
public class NestedScrollingChildHelper {
	private boolean nestedScrollingEnabled;
	private final View view;
	private ViewParent nestedParent;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		if (!enabled) {
			stopNestedScroll(0);
		}
		nestedScrollingEnabled = enabled;
	}

	public boolean isNestedScrollingEnabled() {
		return nestedScrollingEnabled;
	}

	/**
	 * The type argument is ignored here and in stopNestedScroll and hasNestedScrollingParent, so
	 * one parent serves every scroll type, unlike the support library, which keeps separate touch
	 * and non-touch parents.
	 */
	public boolean startNestedScroll(int axes, int type) {
		if (nestedParent != null) {
			return true;
		}
		if (nestedScrollingEnabled) {
			View child = view;
			for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
				if (parent.onStartNestedScroll(child, view, axes)) {
					nestedParent = parent;
					parent.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (parent instanceof View) {
					child = (View) parent;
				}
			}
		}
		return false;
	}

	public void stopNestedScroll(int type) {
		if (nestedParent != null) {
			nestedParent.onStopNestedScroll(view);
			nestedParent = null;
		}
	}

	public boolean hasNestedScrollingParent(int type) {
		return nestedParent != null;
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (!nestedScrollingEnabled || nestedParent == null) {
			return false;
		}
		if (dx == 0 && dy == 0) {
			clearOffset(offsetInWindow);
			return false;
		}
		final int[] start = windowLocation(offsetInWindow);
		// A null consumed array throws here in this stub, while the support library substitutes
		// its own scratch array.
		consumed[0] = 0;
		consumed[1] = 0;
		nestedParent.onNestedPreScroll(view, dx, dy, consumed);
		fillOffset(start, offsetInWindow);
		return consumed[0] != 0 || consumed[1] != 0;
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		if (!nestedScrollingEnabled || nestedParent == null) {
			return false;
		}
		if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
			clearOffset(offsetInWindow);
			return false;
		}
		final int[] start = windowLocation(offsetInWindow);
		nestedParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		fillOffset(start, offsetInWindow);
		return true;
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollingEnabled && nestedParent != null && nestedParent.onNestedPreFling(view, velocityX, velocityY);
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollingEnabled && nestedParent != null && nestedParent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	/**
	 * The view's window location before the parent acts, or null when no offset is wanted.
	 */
	private int[] windowLocation(int[] offsetInWindow) {
		if (offsetInWindow == null) {
			return null;
		}
		final int[] location = new int[2];
		view.getLocationInWindow(location);
		return location;
	}

	/**
	 * Stores how far the view moved in its window since start.
	 */
	private void fillOffset(int[] start, int[] offsetInWindow) {
		if (offsetInWindow != null) {
			view.getLocationInWindow(offsetInWindow);
			offsetInWindow[0] -= start[0];
			offsetInWindow[1] -= start[1];
		}
	}

	private static void clearOffset(int[] offsetInWindow) {
		if (offsetInWindow != null) {
			offsetInWindow[0] = 0;
			offsetInWindow[1] = 0;
		}
	}
}
