/*
 * Stand-in for Glide, in the obfuscated form this project's code calls.
 * Written for this project; nothing loads images.
 */
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

/**
 * Configures the builder.
 */
public interface GlideModule {
	void a(GlideBuilder builder);
}
