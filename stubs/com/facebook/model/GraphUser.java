/*
 * Stand-in for the Facebook SDK's user (a sign-in service is not rebuilt here).
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	
	String getId();
	
	String getName();
	
	String getFirstName();
	
	Map<String, Object> asMap();
}
