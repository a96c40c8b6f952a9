/*
 * A LinearLayout panel whose constructor reads a sliding duration from its XML attributes (300
 * when unset) and loads a fade animation. An attached listener hides the panel, setting it to
 * GONE, once an animation it is registered on ends. SavedState carries one extra int alongside the
 * superclass view state through a Parcel.
 */
package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		// The default style attribute and resource are both 0, so only the XML attributes and the
		// theme supply values.
		final TypedArray arr = context.obtainStyledAttributes(attrs, ResourceStyles.Styleables.SlidingPanel, 0, 0);

		// 300 is used when the attribute is not set.
		duration = arr.getInt(R.styleable.SlidingPanel_slidingDuration, 300);

		// The array must be recycled only after every value has been read from it.
		arr.recycle();

		// Setup the fade animation
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Hides the panel when the animation it is set on finishes, so the view stops taking layout
	 * space.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(final Animation animation)
		{
		}


		@Override
		public void onAnimationEnd(final Animation animation)
		{
			setVisibility(View.GONE);
		}


		@Override
		public void onAnimationRepeat(final Animation animation)
		{
		}
	};


	/**
	 * The read order must mirror writeToParcel: superclass state first, then the int.
	 */
	static class SavedState extends BaseSavedState
	{
		int savedValue;

		private SavedState(Parcel in)
		{
			super(in);

			savedValue = in.readInt();
		}


		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}


		/**
		 * Parcelable requires this static CREATOR for Android to rebuild the state object from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}


			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
