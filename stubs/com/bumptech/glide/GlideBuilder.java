package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's GlideBuilder: holds the decode format a module sets. No image loading exists. */
public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
