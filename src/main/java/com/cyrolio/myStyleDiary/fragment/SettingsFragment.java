/*
 * Shows the settings screen and reports theme and frame choices to the host activity. The host
 * must implement SettingsCallback, or onAttach throws. On each resume, the radio buttons whose
 * view tag equals the stored "BORDER" and "BACKGROUND" values in "msd_config" are checked; the
 * defaults are "frame_border" and "theme_cyan". Each button's view tag is the value passed to the
 * callback.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.layout.FlowRadioGroup;

public class SettingsFragment extends MSDFragment {

    private SettingsCallback mCallbacks;

    public interface SettingsCallback {
        void onThemeChanged(String theme);
        void onFrameChanged(String frame);
    }

    @Override
    public void onRestResult(boolean success, String method, String provider, Bundle extras) {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof SettingsCallback)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        mCallbacks = (SettingsCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onResume() {
        SharedPreferences prefs = getActivity().getSharedPreferences("msd_config", Activity.MODE_PRIVATE);
        // Looks up the button by its view tag rather than its id. If no button carries the stored
        // value, nothing is checked.
        RadioButton selectedItem = (RadioButton) getView().findViewWithTag(prefs
				.getString("BORDER", "frame_border"));
		
		if (selectedItem != null) {
			selectedItem.setChecked(true);
		}

        selectedItem = (RadioButton) getView().findViewWithTag(prefs
				.getString("BACKGROUND", "theme_cyan"));
		
		if (selectedItem != null) {
			selectedItem.setChecked(true);
		}

        getView().findViewById(R.id.myAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
		
		((FlowRadioGroup) getView().findViewById(R.id.radioTheme))
				.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(FlowRadioGroup group,
						int checkedId, boolean isChecked) {
						// A theme is reported only for the button being checked, not for the one
						// being unchecked.
						if (isChecked) {
                            mCallbacks.onThemeChanged((String) group.findViewById(checkedId).getTag());
						}						
					}
		});

		((FlowRadioGroup) getView().findViewById(R.id.radioFrame)).setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked) {
				// Unlike the theme group, this reports on every change, checked or not, using the
				// tag of the view with checkedId.
				mCallbacks.onFrameChanged((String) group.findViewById(checkedId).getTag());
			}	
		});

        super.onResume();
    }
}
