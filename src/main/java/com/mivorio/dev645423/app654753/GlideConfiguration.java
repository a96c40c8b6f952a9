/*
 * Sets Glide, when it starts, to decode images as ARGB_8888 for the whole app through the
 * GlideModule options hook.
 */
package com.mivorio.dev645423.app654753;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        // Change the default format for the entire app
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its stock components.
     */
    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
