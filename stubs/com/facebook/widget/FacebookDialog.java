/*
 * Stand-in for the Facebook SDK's share dialog (a sign-in service is not rebuilt here): there is
 * no Facebook app on this host, so it can never present.
 */
package com.facebook.widget;

import android.content.Context;

public class FacebookDialog {
	
	public enum ShareDialogFeature { SHARE_DIALOG }
	
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}
}
