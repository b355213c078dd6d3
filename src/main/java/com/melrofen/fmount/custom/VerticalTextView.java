/*
 * TextView drawn turned by 90 degrees: it measures and lays out its text as if horizontal with
 * width and height swapped, then rotates the canvas when drawing.
 */
package com.melrofen.fmount.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	final boolean rotateClockwise;
	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int gravity = getGravity();
		// A bottom vertical gravity selects counter-clockwise rotation and is replaced by top
		// gravity, keeping the horizontal part; any other gravity rotates clockwise.
		if (Gravity.isVertical(gravity) && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotateClockwise = false;
		} else {
			rotateClockwise = true;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (rotateClockwise) {
			canvas.translate(getHeight(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getWidth());
			canvas.rotate(-90);
		}

		canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
		super.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the specs swapped, then reports the sizes swapped: text measured as 200x40
		// is reported as 40x200.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Swaps the frame back, so a slot 40 wide and 200 tall becomes a 200x40 frame; the text
		// lays out horizontally and draw then rotates it.
		return super.setFrame(l, t, l + (b - t), t + (r - l));
	}

}
