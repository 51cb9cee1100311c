/*
 * Holds one workout session, a list of Workout objects plus a date string, with nested classes
 * that write sessions to a tagged text file and read them back. SessionWriter appends a
 * "<session>" line, a "<date>" block and each workout through Workout.WorkoutWriter;
 * finalizeSession then appends the closing "</session>" once. SessionReader walks the same layout
 * line by line and passes its Scanner to Workout.WorkoutReader for each "<workout>" block. The
 * date is either built from the current clock by setDate() or taken as it stands from the file.
 */
package com.torvatra.push.ups;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

/**
 * Container for a series of Workouts.
 * @param workoutList ArrayList of Workouts that are a component of this Session. 
 */

public class Session extends PushUpsContainer {

	/**
	 * Kept by reference: the list constructor stores the caller's list and getWorkouts returns
	 * this same list, so changes made outside show up here.
	 */
	private ArrayList<Workout> workoutList;
	private String date;
	
	public Session() {
		super( PushUpsContainer.Type.Session );
		workoutList = new ArrayList<Workout>();
		// setDate() appends with +=, so the field must start empty; if it were left null the text
		// would begin with "null".
		date = "";
		setDate();
	}
	
	public Session( boolean dateEn ) {
		super( PushUpsContainer.Type.Session ); 
		workoutList = new ArrayList<Workout>();
		date = "";
		if ( dateEn ) setDate();
	}
	
	public Session( ArrayList<Workout> wlist ) {
		super( PushUpsContainer.Type.Session ); 
		workoutList = wlist;
		date = "";
		setDate();
	}
	
	public void addWorkout( Workout workout ) {
		workoutList.add( workout );
	}
	
	public ArrayList<Workout> getWorkouts() {
		return workoutList;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate( Date date ) {
		this.date = date.toString();
	}
	
	public void setDate( String date ) {
		this.date = date;
	}
	
	/**
	 * Builds the date by appending to the current value, so it expects an empty field, and a
	 * second call adds a second timestamp. The format is weekday, month, day of month, year and
	 * 24-hour time with no zero padding, so 9:07 in the morning ends in "9:7".
	 */
	public void setDate() {
		Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
	         case Calendar.SUNDAY:
	        	 date += "Sun";
	            break;
	         case Calendar.MONDAY:
	        	 date += "Mon";
	            break;
	         case Calendar.TUESDAY:
	        	 date += "Tue";
	            break;
	         case Calendar.WEDNESDAY:
	        	 date += "Wed";
	            break;
	         case Calendar.THURSDAY:
	        	 date += "Thu";
	            break;
	         case Calendar.FRIDAY:
	        	 date += "Fri";
	            break;
	         case Calendar.SATURDAY:
	        	 date += "Sat";
	            break;
	         default:
	            break;
	    }
        date += " ";
        
        // Calendar.MONTH is zero-based, so 0 is January and 11 is December.
        switch (cal.get(Calendar.MONTH)) {
	        case 0:
	        	date += "Jan";
	        	break;
	        case 1:
	        	date += "Feb";
	        	break;
	        case 2:
	        	date += "Mar";
	        	break;
	        case 3:
	        	date += "Apr";
	        	break;
	        case 4:
	        	date += "May";
	        	break;
	        case 5:
	        	date += "Jun";
	        	break;
	        case 6:
	        	date += "Jul";
	        	break;
	        case 7:
	        	date += "Aug";
	        	break;
	        case 8:
	        	date += "Sep";
	        	break;
	        case 9:
	        	date += "Oct";
	        	break;
	        case 10:
	        	date += "Nov";
	        	break;
	        case 11:
	        	date += "Dec";
	        	break;
	        default:
	            break;
        }
        
        date += " " + cal.get(Calendar.DAY_OF_MONTH) + " " + 
                  cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
	}

	/**
	 * Reads session file for data. A session file can contain multiple workouts.
	 */
	
	public static class SessionReader {

		/**
		 * Static, so every reader shares one Scanner and constructing a second reader redirects
		 * the first; the earlier file is closed then. If the file is missing it stays null and
		 * readNextSession returns null.
		 */
		private static Scanner input = null;
			
		public SessionReader( String inputFileName ) {
			File file = new File( inputFileName );				
			if ( input != null ) input.close();
			input = null;
			try {
				input = new Scanner( file );
			} catch ( FileNotFoundException e ) { e.printStackTrace(); }
		}
		
		/**
		 * Returns the next session or null. The first line read must be "<session>"; otherwise
		 * nothing is parsed, null comes back and the Scanner stays open. Other lines are skipped
		 * until "</session>" or the end of input.
		 */
		public Session readNextSession() throws Exception {
			Session s = new Session(false);
			if ( input != null && input.hasNextLine() ) {
				// It is given this Scanner rather than a file name, so both read from the same
				// position.
				Workout.WorkoutReader wreader = new Workout.WorkoutReader( input );			
				if ( input.nextLine().equals( "<session>" ) ) {
					String line;
					while ( input.hasNextLine() ) {						
						line = input.nextLine();
						if ( line.equals( "<date>" ) ) {
							s.setDate( input.nextLine() );
							// The date must be exactly one line; anything other than "</date>"
							// right after it aborts the read with an exception.
							if ( !input.nextLine().equals( "</date>" )) throw new Exception( "Parser exception" );
						} 
						else if ( line.equals( "<workout>" ) ) { 
							// A workout that fails to parse is reported and skipped, and the
							// session keeps the workouts read so far.
							try {
								s.addWorkout( wreader.readNextWorkout() );
							}
							catch ( Exception e ) { e.printStackTrace(); }
						}						
						else if ( line.equals( "</session>" ) ) break;
					}					
				}
				// A session with no workouts comes back as null, the same value used at end of
				// input, so a caller that loops until null stops here too.
				if ( s.workoutList.isEmpty() ) s = null;
			} else {
				// The end of the file closes it.
				if ( input != null ) input.close();
				input = null;
				s = null;
			}
			return s;
		}

	}
	
	/**
	 * Writes session to a file. A session file can write multiple workouts.
	 */
	
	public static class SessionWriter {
		
		/**
		 * Set by the first finalizeSession call and never cleared, so each writer writes the
		 * closing tag at most once.
		 */
		private boolean isFinalized; 
		private String fileName;
		private PrintStream output;
		
		public SessionWriter( String outputFileName ) {
			fileName = outputFileName;
		}
		
		/**
		 * Each call opens the file in append mode and closes it again, so sessions pile up across
		 * calls. It writes no "</session>"; finalizeSession must follow to close the block the
		 * reader looks for.
		 */
		public void writeSession( Session s, boolean finalize ) {
			try {
				FileOutputStream f = new FileOutputStream( fileName, true );
				output = new PrintStream( f );
			} catch ( FileNotFoundException e ) { e.printStackTrace(); }
			output.println( "<session>" );
			output.println( "<date>" );
			output.println( s.getDate() );
			output.println( "</date>" );
			Workout.WorkoutWriter writer = new Workout.WorkoutWriter( output );
			for ( Workout workout : s.getWorkouts() ) {
				writer.writeWorkout( workout );
			}
			output.close();
		}
		
		/**
		 * Appends the closing "</session>" line; later calls do nothing.
		 */
		public void finalizeSession() {
			if ( !isFinalized ) {
				try {
					FileOutputStream f = new FileOutputStream( fileName, true );
					output = new PrintStream( f );
				} catch ( FileNotFoundException e ) { e.printStackTrace(); }
				output.println( "</session>" );
				output.close();
			}
			isFinalized = true;
		}
		
		public boolean isFinalized() {
			return isFinalized;
		}
	}
}
