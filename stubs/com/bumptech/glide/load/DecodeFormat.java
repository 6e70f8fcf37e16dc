/*
 * Stand-in for Glide, in the obfuscated form this project's code calls.
 * Written for this project; nothing loads images.
 */
package com.bumptech.glide.load;

/**
 * Bitmap decode format.
 */
public enum DecodeFormat {
	PREFER_ARGB_8888
}
