package com.callevio.abdolhamidkechkkhotabsawti;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
public class TimeFormat {
	/**
	 * @return m:ss, or h:mm:ss from one hour; "0:00" for a negative time
	 */
	public static String format(int ms) {
		if (ms < 0)
			return "0:00";
		final int seconds = ms / 1000;
		final int hours = seconds / 3600;
		final int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
