/*
 * Stand-in for the ad service's banner sizes (an ad service is not rebuilt here).
 */
package com.google.android.gms.ads;

public class AdSize {
	
	public static final AdSize BANNER = new AdSize();
}
