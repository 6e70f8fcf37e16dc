package com.callevio.abdolhamidkechkkhotabsawti;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override public final void a(GlideBuilder builder) {
    // Decoded images prefer full ARGB_8888 quality, at four bytes per pixel.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
