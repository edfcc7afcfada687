package com.cyrolio.myStyleDiary.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tab buttons, its children; the listener decides whether a tapped tab becomes selected.
 */
public class TabBar extends LinearLayout implements View.OnClickListener {

	public interface OnTabSelectionChanged {
		/**
		 * Returns true when the tab becomes the selected one.
		 */
		boolean onTabSelectionChanged(int tabIndex, boolean clicked, View view);
	}

	private OnTabSelectionChanged mListener;

	public TabBar(Context context) {
		super(context);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Every child becomes a tab. This replaces any click listener it had.
		child.setOnClickListener(this);
	}

	public void setOnTabSelectionListener(OnTabSelectionChanged listener) {
		mListener = listener;
	}

	public void setCurrentTab(int index) {
		// clicked is false, so the listener can tell a change made in code from a tap.
		select(index, false);
	}

	@Override
	public void onClick(View view) {
		select(indexOfChild(view), true);
	}

	private void select(int index, boolean clicked) {
		// An index out of range gives a null view to the listener.
		View tab = getChildAt(index);
		// Without a listener every tap selects. A listener that returns false leaves the selection
		// as it was.
		if (mListener == null || mListener.onTabSelectionChanged(index, clicked, tab)) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == index);
			}
		}
	}
}
