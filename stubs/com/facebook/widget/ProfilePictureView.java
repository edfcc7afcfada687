/*
 * Stand-in for the Facebook SDK's ProfilePictureView (a sign-in service, not rebuilt): a plain
 * square that keeps the profile id it is given.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

	private String mProfileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(59, 89, 152));
	}

	public void setProfileId(String profileId) {
		mProfileId = profileId;
	}
}
