package com.bumptech.glide.load;

import android.graphics.Bitmap;

/** Stand-in for Glide's DecodeFormat: the framework Bitmap.Config it stands for. */
public enum DecodeFormat {
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888);

    public final Bitmap.Config config;

    DecodeFormat(Bitmap.Config config) {
        this.config = config;
    }
}
