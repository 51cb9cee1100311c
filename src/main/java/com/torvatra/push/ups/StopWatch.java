package com.torvatra.push.ups;

import java.util.Calendar;

/**
 * Helper class that keeps track of time. Use start() to start timing; getTime() returns the
 * milliseconds elapsed since then.
 */

public class StopWatch 
{	
	  /**
	   * stop is set by stop(), but getTime ignores it and measures up to the moment of the call.
	   */
	  private Calendar start;
	  private Calendar stop;
	  
	  public StopWatch() {}
	  public void start() { start = Calendar.getInstance(); }
	  public void stop() { stop = Calendar.getInstance(); }
	  public void reset() { start = stop = null; }
	  
	  /**
	   * Returns -1 until start() has been called. The difference of the two instants is taken, so
	   * a year end or a clock change in between does not count.
	   */
	  public int getTime() {		  
		  Calendar stop = Calendar.getInstance();		  
		  return ( ( start != null && stop != null ) ? 
		    ( int ) ( stop.getTimeInMillis() - start.getTimeInMillis() ) : -1 ); 
	  }
}
