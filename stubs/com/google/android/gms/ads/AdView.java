/*
 * Stand-in for the ad service's banner view (an ad service is not rebuilt here): a plain, empty
 * View that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	
	public AdView(Context context) {
		super(context);
	}
	
	/**
	 * Ignored; the SDK keeps this id.
	 */
	public void setAdUnitId(String adUnitId) {
	}
	
	public void setAdSize(AdSize adSize) {
	}
	
	/**
	 * No ad is ever loaded, so the banner takes no room.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
	
	/**
	 * There is no ad service here, so no ad is ever shown.
	 */
	public void loadAd(AdRequest request) {
	}
}
