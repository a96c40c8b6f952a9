/*
 * Measures an ImageView so that its size follows the drawable's aspect ratio, on the axes picked
 * by a bit-flag attribute. The size can first be capped by an ancestor chosen by id, scaled by a
 * width and height ratio. Attributes are read once in the constructor. onMeasure caps the
 * available space, then derives one or both dimensions from the drawable's intrinsic size, falling
 * back to ImageView's own measuring when it can't.
 */
package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that also adjusts the dimensions to preserve the aspect ratio if requested (otherwise
 * the default behavior takes over.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 1 of aspectAdjust, for example a value of 3 sets both this flag and
	 * adjustHeight.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Both ratios default to 1. When both stay 1, the ancestor cap in onMeasure is skipped even if
	 * ratioViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * A value of View.NO_ID means no ancestor is used to clamp the size.
	 */
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, ResourceStyles.Styleables.AspectRatioImageView,
                /*defStyleAttr*/defStyle, /*defStyleRes*/0);

		// Bit flags: 1 and 2 select which dimensions are adjusted
		int dimensions = a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);

		adjustWidth = (dimensions & 1) == 1;
		adjustHeight = (dimensions & 2) == 2;

		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, View.NO_ID);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth;
		int measuredHeight;

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space is the spec size minus padding. It can go negative when padding is larger
		// than the spec.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		double w;
		double h;

		// The ancestor cap applies only when an ancestor id is set and at least one ratio differs
		// from 1.
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View ancestor;
			// Iterate up the view hierarchy until we find the view to scale against
			for (ancestor = (View) getParent(); ancestor != null; ancestor = (View) ancestor.getParent()) {
				if (ancestor.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size in pixels. MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured width. For example, a width of 400, ratio 0.5 and padding 20
						// give w = 180.
						if (lp.width > 0) {
							w = (lp.width * widthRatio) - horizontalPadding;
						} else {
							w = (ancestor.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						if (lp.height > 0) {
							h = (lp.height * heightRatio) - verticalPadding;
						} else {
							h = (ancestor.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						// The cap can only shrink the space. For example, w = 180 against maxWidth
						// 280 lowers maxWidth to 180, while a w of 0 or less is ignored.
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
					}
					// The search stops at the first ancestor with the matching id, even when it
					// has no layout params.
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				w = drawable.getIntrinsicWidth();
				h = drawable.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// The smaller scale keeps the drawable inside both limits. For example, a
					// 200x100 drawable in 180x300 gives min(0.9, 3) = 0.9, so 180x90 plus padding.
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					measuredWidth = (int) (w * ratio + 0.5) + horizontalPadding;
					measuredHeight = (int) (h * ratio + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				w = drawable.getIntrinsicWidth();
				if (w > 0) {
					// Height follows the capped width by the drawable's ratio, and the width spec
					// passes through unchanged. For example, maxWidth 180 with a 200x100 drawable
					// gives a height of 90 plus padding.
					measuredHeight = (int) (((maxWidth * drawable.getIntrinsicHeight()) / w) + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				h = drawable.getIntrinsicHeight();
				if (h > 0) {
					// The mirror of the width case: width follows the capped height, and the
					// height spec is kept.
					measuredWidth = (int) (((maxHeight * drawable.getIntrinsicWidth()) / h) + 0.5)
							+ horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
