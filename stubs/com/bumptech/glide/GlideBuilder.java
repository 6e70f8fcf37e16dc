/*
 * Stand-in for Glide, in the obfuscated form this project's code calls.
 * Written for this project; nothing loads images.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Holds the decode format a module sets.
 */
public class GlideBuilder {
	/**
	 * Decode format.
	 */
	public DecodeFormat g;
}
