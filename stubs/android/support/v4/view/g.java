/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.view;

/**
 * Obfuscated name of {@link MenuItemCompat}; inherits its static methods.
 */
public class g extends MenuItemCompat {
}
