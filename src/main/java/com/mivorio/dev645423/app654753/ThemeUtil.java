package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the music controls, read from the app's theme and from the toolbar theme.
 */
class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * A context whose theme is the given theme (for instance the toolbar theme).
     */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of a themed context.
     */
    static int getPrimaryTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The secondary (dimmed) text colour of a themed context; half of the active colour when the
     * theme has none.
     */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        return getThemeColor(themed, android.R.attr.textColorSecondary, getMutedColor(activeColor, activeColor));
    }

    /**
     * A colour attribute of the context's theme, 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    /**
     * The colour a style gives its background (colorPrimary, else colorBackground).
     */
    static int getStyleColor(Context context, int styleRes) {
        Context themed = createThemedContext(context, styleRes);
        int color = getThemeColor(themed, android.R.attr.colorPrimary, 0);
        return color != 0 ? color : getThemeColor(themed, android.R.attr.colorBackground, Color.BLACK);
    }

    /**
     * White on a dark colour, black on a light one.
     */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active colour halfway toward the background colour, at half its alpha.
     */
    static int getMutedColor(int backgroundColor, int activeColor) {
        int alpha = Color.alpha(activeColor) / 2;
        return Color.argb(alpha,
                (Color.red(activeColor) + Color.red(backgroundColor)) / 2,
                (Color.green(activeColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(activeColor) + Color.blue(backgroundColor)) / 2);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
