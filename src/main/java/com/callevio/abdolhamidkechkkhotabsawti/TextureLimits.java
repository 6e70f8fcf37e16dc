package com.callevio.abdolhamidkechkkhotabsawti;

/** The largest bitmap size of a hardware canvas, recorded by MaxTextureSizeLinearLayout. */
class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
