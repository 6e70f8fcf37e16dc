/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework toolbar under the support-library name the layouts use.
 */
public class Toolbar extends android.widget.Toolbar {
	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
