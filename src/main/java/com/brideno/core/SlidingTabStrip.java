/*
 * Draws a colored bar along the bottom edge of one child tab view and slides it between tabs as
 * the pager scrolls. onViewPagerPageChanged stores the page and its fractional offset, the two
 * color setters pick either a colorizer callback or a cycling color array, and each call
 * invalidates so onDraw repaints from that state.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws the selected tab's indicator under the tab,
 * moving it with the pager's scroll.
 */
class SlidingTabStrip extends LinearLayout {

	private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

	private final int selectedIndicatorThickness;
	private final Paint selectedIndicatorPaint = new Paint();
	private SlidingTabLayout.TabColorizer customTabColorizer;
	private int[] indicatorColors = {Color.TRANSPARENT};
	private int selectedPosition;
	private float selectionOffset;

	SlidingTabStrip(Context context) {
		super(context);
		// LinearLayout skips onDraw by default, so without this the indicator is never painted.
		setWillNotDraw(false);
		// Converts 3 dips to pixels, for example 6 px at density 2.0.
		selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		this.customTabColorizer = customTabColorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		customTabColorizer = null;
		indicatorColors = colors;
		invalidate();
	}

	void onViewPagerPageChanged(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	private int indicatorColor(int position) {
		// Array colors cycle by position: with two colors, tab 3 gets indicatorColors[1].
		return customTabColorizer != null ? customTabColorizer.getIndicatorColor(position)
				: indicatorColors[position % indicatorColors.length];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing before tabs are added, or when the stored position is past the current
		// child count.
		if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
			return;
		}
		View selectedTitle = getChildAt(selectedPosition);
		int left = selectedTitle.getLeft();
		int right = selectedTitle.getRight();
		if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
			View nextTitle = getChildAt(selectedPosition + 1);
			// Blends linearly toward the next tab: offset 0.25, left 0 and next left 100 give 25.
			// The last tab has no next tab, so it keeps its own bounds.
			left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
			right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
		}
		selectedIndicatorPaint.setColor(indicatorColor(selectedPosition));
		canvas.drawRect(left, getHeight() - selectedIndicatorThickness, right, getHeight(), selectedIndicatorPaint);
	}
}
