/*
 * Builds four custom views from attribute sets made in code against a set-up Activity, then checks
 * what each view derived from its attributes: a measured size, a colour filter, a private field
 * read through reflection, and the limits written into the static fields of TextureLimits. No
 * layout XML is inflated, so each test feeds exactly one attribute or none.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each control built from a layout's attributes (the test layouts are built in code). */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawablesShape() {
        // With aspectAdjust set to "width" the view keeps the exact width and derives the height
        // from the drawable's proportions: 480 × 200 / 400 = 240, inside the AT_MOST bound of 800.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);

        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));

        assertEquals(480, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsColour() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintableColor, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);

        // The filters are compared by value, so the view is expected to hold a filter of exactly
        // the given colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slidingDuration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);

        // duration is private, so reflection reads it; the attribute string "500" must arrive as
        // the int 500.
        assertEquals(500, (int) ReflectionHelpers.<Integer>getField(panel, "duration"));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheAcceleratedCanvasLimitsOnItsFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity,
                Robolectric.buildAttributeSet().build());
        layout.layout(0, 0, 10, 10);
        // Overriding isHardwareAccelerated lets a plain bitmap canvas pass as accelerated, the
        // case in which the layout records the limits.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }
        };

        layout.draw(canvas);

        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        // Once the limits are recorded, the layout is expected to have turned off its own drawing.
        assertTrue(layout.willNotDraw());
    }
}
