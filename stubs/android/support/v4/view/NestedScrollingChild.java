/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.view;

/**
 * Marker for views that take part in nested scrolling; the methods themselves are on View.
 */
public interface NestedScrollingChild {
}
