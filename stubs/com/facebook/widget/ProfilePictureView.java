/*
 * Stand-in for the Facebook SDK's profile picture (a sign-in service is not rebuilt here): a plain
 * View that fetches no picture.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
	
	public static final int SMALL = -2;
	public static final int NORMAL = -3;
	public static final int LARGE = -4;
	
	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPresetSize(int sizeType) {
	}
	
	/**
	 * Ignored; the SDK loads this picture.
	 */
	public void setProfileId(String profileId) {
	}
}
