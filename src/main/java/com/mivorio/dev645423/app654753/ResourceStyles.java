package com.mivorio.dev645423.app654753;

/**
 * The attribute arrays the app's controls read, handed on from R.styleable
 * (res/values/attrs_controls.xml).
 */
class ResourceStyles {

    static class Styleables {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
