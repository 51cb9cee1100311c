/*
 * Callback that receives status and error text from the server.
 */
package com.torvatra.server;

public interface Message {
	
	public void printMessage(String message);
	
}
