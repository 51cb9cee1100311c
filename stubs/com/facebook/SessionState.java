/*
 * Stand-in for the Facebook SDK's session states (a sign-in service is not rebuilt here).
 */
package com.facebook;

public enum SessionState {
	OPENED, CLOSED
}
