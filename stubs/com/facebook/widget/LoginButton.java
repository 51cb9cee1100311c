/*
 * Stand-in for the Facebook SDK's login button (a sign-in service is not rebuilt here): a plain
 * Button with a word on it. There is no login screen to open, so it fetches no user.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

public class LoginButton extends Button {
	
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in");
	}
	
	/**
	 * Ignored; the SDK's button calls it.
	 */
	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
	}
	
	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}
}
