package com.brideno.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A view that draws one filled rectangle, such as the indicator beside a touched button.
 */
public class LVADrawRectangle extends View {

	private final int left, top, right, bottom;
	private final Paint paint = new Paint();

	public LVADrawRectangle(Context context, int left, int top, int right, int bottom, int color) {
		super(context);
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(left, top, right, bottom, paint);
	}
}
