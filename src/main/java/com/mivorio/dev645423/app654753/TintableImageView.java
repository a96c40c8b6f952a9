package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extension of ImageView that adds tint attribute support.
 */
public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN stays in use until setTint passes another mode; the XML attributes never change it.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}


	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}


	private void applyTint()
	{
		if (tintList != null)
		{
			// Color 0 (transparent) is used when no state in the list matches, and with SRC_IN
			// that draws the image fully transparent.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}


	/**
	 * Load tint attributes. The tint is loaded from a color resource if one is set,
	 * otherwise from the attribute's color value.
	 *
	 * @param context View context.
	 * @param attrs   Attribute set.
	 */
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		try
		{
			// A null context leaves the view untinted.
			if (context != null)
			{
				// Load the view attributes
				final TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceStyles.Styleables.TintableImageView, defStyleAttr, 0);

				// A resource id of 0 means the attribute is not a resource reference, either
				// because it holds a literal color or because it is unset.
				final int colorResourceId = arr.getResourceId(R.styleable.TintableImageView_tintableColor, 0);
				if (colorResourceId != 0)
				{
					// If the tintable color attribute has been set to a color resource then load the color resolved by the theme
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorResourceId);
				}
				else
				{
					// Tintable color attribute was not assigned to a color resource so try to load the value as a color
					tintList = arr.getColorStateList(R.styleable.TintableImageView_tintableColor);
				}

				// Recycle the array reference now that we have finished loading attributes
				arr.recycle();

				// Apply the current tint
				applyTint();
			}
		}
		catch (Resources.NotFoundException ex)
		{
			// Missing resources leave the view untinted
		}
	}


	/**
	 * Set tint for image source.
	 */
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;

		// A null list clears any existing filter, but the new tintMode is still stored.
		if (tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}


	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// Only stateful lists need re-applying on a state change; a single-color list keeps the
		// filter set earlier.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
