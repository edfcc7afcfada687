/*
 * Inflates the info layout and loads a fixed HTML page from the app's assets into its WebView.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrolio.myStyleDiary.R;

/**
 * Shows the info page shipped with the app.
 */
public class InfoFragment extends Fragment {

	public static final String INFO_PAGE = "file:///android_asset/info.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.info, container, false);
		((WebView) v.findViewById(R.id.info_webview)).loadUrl(INFO_PAGE);
		return v;
	}
}
