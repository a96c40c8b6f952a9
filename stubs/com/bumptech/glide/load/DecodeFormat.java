package com.bumptech.glide.load;

/** Stand-in for Glide's DecodeFormat: the one format the app sets (full ARGB_8888 decoding). */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
