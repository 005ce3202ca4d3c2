/*
 * Measures an ImageView so its width fills what the parent offers and its height follows the
 * drawable's aspect ratio, capped by any height limit.
 */
package fr.alnelin.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that stretches its image to its whole width, its height following the image's
 * proportions.
 */
public class StretchyImageView extends ImageView {

	public StretchyImageView(Context context) {
		super(context);
	}

	public StretchyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StretchyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// Without a drawable of known size, or with no width given, there is nothing to scale
		// from, so the normal ImageView measuring applies.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer math rounds down: a width of 1080 with a 400x300 drawable gives a height of 810.
		int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}
}
