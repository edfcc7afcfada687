/*
 * Keeps the id of the checked RadioButton in mCheckedId. Every RadioButton child gets the same
 * listener when it is added. Checking a button calls setChecked(false) on the one checked before,
 * and that call re-enters the same listener, which reports the uncheck to the outer listener.
 */
package com.cyrolio.myStyleDiary.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * A FlowLayout whose RadioButton children are one group: checking one unchecks the one checked
 * before, which is reported first.
 */
public class FlowRadioGroup extends FlowLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked);
	}

	private OnCheckedChangeListener mListener;
	private int mCheckedId = View.NO_ID;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			int id = button.getId();
			if (isChecked) {
				int previous = mCheckedId;
				// The old button's callback, run inside setChecked below, finds that it is no
				// longer current and only reports the uncheck.
				mCheckedId = id;
				if (previous != View.NO_ID && previous != id) {
					View old = findViewById(previous);
					if (old instanceof CompoundButton) ((CompoundButton) old).setChecked(false);
				}
			} else if (id == mCheckedId) {
				mCheckedId = View.NO_ID;
			}
			if (mListener != null) mListener.onCheckedChanged(FlowRadioGroup.this, id, isChecked);
		}
	};

	public FlowRadioGroup(Context context) {
		super(context);
	}

	public FlowRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (!(child instanceof RadioButton)) return;
		// Buttons without an id get a generated one, since the group finds the previous button by
		// id.
		if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
		RadioButton button = (RadioButton) child;
		button.setOnCheckedChangeListener(mChildListener);
		// A button that is already checked when added goes through the same path and unchecks any
		// button checked before it.
		if (button.isChecked()) mChildListener.onCheckedChanged(button, true);
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// Removing the checked button leaves none checked; the outer listener is not told.
		if (child.getId() == mCheckedId) mCheckedId = View.NO_ID;
	}
}
