package com.mivorio.dev645423.app654753;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first draw; 0 until then.
 */
class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
