package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * How tracks are played; stored by name as the default play mode preference.
 */
public enum PlayMode {
	STREAM
}
