/*
 * Stand-in for the SlidingMenu library's SlidingMenu view (not served by any registry): only what
 * MainActivity calls. Its first child is the content above, its second the menu behind; showing
 * the menu lays it over the content, without the sliding animation.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private OnOpenedListener mOpenedListener;
	private OnCloseListener mCloseListener;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(1).setVisibility(View.GONE);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isBehindShowing() {
		return getChildAt(1).getVisibility() == View.VISIBLE;
	}

	public void showBehind() {
		if (isBehindShowing()) return;
		getChildAt(1).setVisibility(View.VISIBLE);
		if (mOpenedListener != null) mOpenedListener.onOpened();
	}

	public void showAbove() {
		if (!isBehindShowing()) return;
		getChildAt(1).setVisibility(View.GONE);
		if (mCloseListener != null) mCloseListener.onClose();
	}
}
