package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio. It can also cap the available space at a fraction
 * of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet set)
	{
		this(context, set, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet set, final int defStyle)
	{
		super(context, set, defStyle);

		final TypedArray a = context.obtainStyledAttributes(set, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit flag. Bit 1 adjusts height, bit 2 adjusts width, and the value 3 sets
		// both.
		this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor was given, and the ancestor cap below is skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available content size is the spec size minus padding. A side whose spec is UNSPECIFIED
		// does not limit the size, so it starts unbounded.
		double width = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double height = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;

		// Limit the available size to a fraction of the given ancestor's size
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View parent = (getParent() instanceof View) ? (View) getParent() : null;

			// Walks up the View ancestors until the first with a matching id. If none matches, the
			// size is left uncapped.
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					final ViewGroup.LayoutParams p = parent.getLayoutParams();

					if (p != null)
					{
						final double maxWidth;

						// A fixed layout size (above 0) wins over the measured size. MATCH_PARENT
						// and WRAP_CONTENT are negative and fall through to the measured size.
						if (p.width > 0)
						{
							maxWidth = p.width * widthRatio - paddingWidth;
						}
						else
						{
							// Example: parent measured at 1000px, ratio 0.5 and padding 20 give a
							// cap of 480.
							maxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}

						final double maxHeight;

						if (p.height > 0)
						{
							maxHeight = p.height * heightRatio - paddingHeight;
						}
						else
						{
							maxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						}

						// A cap of 0 or less, for example from a parent not yet measured, is
						// ignored rather than collapsing the view.
						if (maxWidth > 0.0)
						{
							if (width > maxWidth)
							{
								width = maxWidth;
							}
						}

						if (maxHeight > 0.0)
						{
							if (height > maxHeight)
							{
								height = maxHeight;
							}
						}
					}

					break;
				}

				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		final Drawable d = getDrawable();

		if (d != null)
		{
			if (adjustHeight && adjustWidth)
			{
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();

				// Drawables with no intrinsic size (reported as -1) cannot give a ratio, so normal
				// measuring is used.
				if ((drawableWidth <= 0) || (drawableHeight <= 0))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Fits inside both limits. Example: 400x300 available for a 200x100 drawable
					// gives scale 2 and a 400x200 size plus padding.
					final double scaleW = Math.abs(width / drawableWidth);
					final double scaleH = Math.abs(height / drawableHeight);
					double scale = Math.min(scaleW, scaleH);

					// With both sides unbounded the drawable keeps its own size.
					if (Double.isInfinite(scale))
					{
						scale = 1.0;
					}

					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					final int finalWidth = (int) (drawableWidth * scale + 0.5) + paddingWidth;
					final int finalHeight = (int) (drawableHeight * scale + 0.5) + paddingHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustHeight)
			{
				final double drawableWidth = d.getIntrinsicWidth();

				if (drawableWidth <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Height follows the width. Example: width 300 with a 200x100 drawable gives
					// height 150 plus padding.
					// An unbounded width is the drawable's own.
					final double contentWidth = Double.isInfinite(width) ? drawableWidth : width;
					final int finalHeight = (int) (0.5 + contentWidth * d.getIntrinsicHeight() / drawableWidth) + paddingHeight;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustWidth)
			{
				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Width follows the height, mirroring the height-only case above.
					final double contentHeight = Double.isInfinite(height) ? drawableHeight : height;
					final int finalWidth = (int) (0.5 + contentHeight * d.getIntrinsicWidth() / drawableHeight) + paddingWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
