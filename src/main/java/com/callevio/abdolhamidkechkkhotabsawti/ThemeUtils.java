package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public class ThemeUtils {
	/** The colour the theme attribute resolves to, 0 when unresolved. */
	public static int getAttributeColor(Context context, int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource id the theme attribute refers to, 0 when unset. */
	public static int getAttributeResourceId(Context context, int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The default primary text colour of the themed context, used for icons and text alike. */
	public static int getForegroundColor(Context themed) {
		return getAttributeColor(themed, android.R.attr.textColorPrimary);
	}

	/** activeColor with its alpha multiplied by the theme's disabled alpha. */
	public static int getInactiveColor(Context themed, int activeColor) {
		final TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		final float disabledAlpha = a.getFloat(0, 1f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha), Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
