/*
 * onMeasure and onLayout run the same wrapping pass over the visible children, each counted with
 * its margins. A child moves to a new line when it would pass the available width, unless it is
 * the first on its line. onMeasure keeps the widest line and the summed line heights to size the
 * view; onLayout places each child inside its margins. The generate and check overrides give
 * children MarginLayoutParams, which the casts rely on.
 */
package com.cyrolio.myStyleDiary.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one does not fit.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit, every child stays on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			// Measured against the parent's specs with nothing marked as used, so a child is not
			// narrowed to what is left of its line.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// x > 0 puts a child wider than the line on a line of its own, with no empty line
			// before it. Example: with maxWidth 300 and widths 120, 120, 120, the third would end
			// at 360, so it wraps.
			if (x > 0 && x + width > maxWidth) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			x += width;
			lineHeight = Math.max(lineHeight, height);
			widest = Math.max(widest, x);
		}
		// resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
		setMeasuredDimension(
				resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Right edge in the view's own coordinates, inside the right padding; x starts at the left
		// padding, so the line width matches onMeasure.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (x > getPaddingLeft() && x + width > maxWidth) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(),
					y + lp.topMargin + child.getMeasuredHeight());
			x += width;
			lineHeight = Math.max(lineHeight, height);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
