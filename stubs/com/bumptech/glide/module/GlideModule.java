package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

/** Stand-in for Glide's GlideModule under the obfuscated member name the app implements. */
public interface GlideModule {
    void a(GlideBuilder builder);
}
