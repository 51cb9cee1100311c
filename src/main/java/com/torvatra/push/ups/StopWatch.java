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
	   * Returns -1 until start() has been called. Each unit's difference is taken separately and
	   * then summed, so a borrow between fields cancels out. Across a year boundary the day
	   * difference goes negative.
	   */
	  public int getTime() {		  
		  Calendar stop = Calendar.getInstance();		  
		  return ( ( start != null && stop != null ) ? 
		    ( ( stop.get( Calendar.DAY_OF_YEAR ) - start.get( Calendar.DAY_OF_YEAR ) ) * 86400000 +
			  ( stop.get( Calendar.HOUR_OF_DAY ) - start.get( Calendar.HOUR_OF_DAY ) ) * 3600000 + 
		      ( stop.get( Calendar.MINUTE ) - start.get( Calendar.MINUTE ) ) * 60000 +
		      ( stop.get( Calendar.SECOND ) - start.get( Calendar.SECOND ) ) * 1000 +
		      ( stop.get( Calendar.MILLISECOND ) - start.get( Calendar.MILLISECOND ) ) ) : -1 ); 
	  }
}
