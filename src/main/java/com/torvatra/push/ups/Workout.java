/*
 * A workout is a push-up count plus a duration in milliseconds, stored in a PushUpsContainer
 * tagged Type.Workout. WorkoutWriter prints it as a tagged block with one tag or value per line,
 * and WorkoutReader parses such a block back, so the two must keep the same layout.
 */
package com.torvatra.push.ups;

import java.io.PrintStream;
import java.util.Scanner;

/**
 * One workout holds a push-up count and the milliseconds it took.
 */
public class Workout extends PushUpsContainer {
	private int pushUpCount;
	/**
	 * An int holds at most about 24.8 days of milliseconds.
	 */
	private int timeMillis;
	
	/************************************************************FUNCTIONS************************************************************/

	public Workout() {
		super(PushUpsContainer.Type.Workout);
		pushUpCount = 0;
		timeMillis = 0;
	}
	public Workout(int pushUpCount, int timeMillis) {
		super(PushUpsContainer.Type.Workout);
		this.pushUpCount = pushUpCount;
		this.timeMillis = timeMillis;
	}
	/************************************************************FUNCTIONS************************************************************/
	public int getPushUpCount() {
		return pushUpCount;
	}
	public void setPushUpCount(int pushUpCount) {
		this.pushUpCount = pushUpCount;
	}
	public int getTimeMillis() {
		return timeMillis;
	}
	public void setTimeMillis(int timeMillis) {
		this.timeMillis = timeMillis;
	}
	
	public static class WorkoutWriter {
		
		/**
		 * Each WorkoutWriter writes to the stream it was constructed with.
		 */
		private PrintStream output = null;
		
		public WorkoutWriter(PrintStream output) {
			this.output = output;
		}
		/**
		 * Emits eight lines; for 5 push-ups in 3000 ms: <workout>, <count>, 5, </count>, <time>,
		 * 3000, </time>, </workout>.
		 */
		public void writeWorkout(Workout w) {
			output.println("<workout>");
				
			output.println("<count>");
			output.println(w.getPushUpCount());
			output.println("</count>");
				
			output.println("<time>");
			output.println(w.getTimeMillis());
			output.println("</time>");
				
			output.println("</workout>");
		}
		
	}
	public static class WorkoutReader {
		
		private Scanner input;
		
		public WorkoutReader(Scanner input) {
			this.input = input;
		}
		/**
		 * Consumes lines until </workout> or end of input, skipping any other line such as the
		 * opening <workout>; a missing tag leaves that field at 0, and empty input returns a
		 * workout with both at 0. A non-numeric value throws NumberFormatException, a wrong
		 * closing tag throws Exception, and input that ends right after an opening tag makes
		 * nextLine throw.
		 */
		public Workout readNextWorkout() throws Exception {
			String line = null;
			Workout workout = new Workout();
			
			while(input.hasNextLine()) {
				line = input.nextLine();
				if(line.equals("<count>")) {
					workout.setPushUpCount(Integer.parseInt(input.nextLine()));
					line = input.nextLine();
					if(!line.equals("</count>")) {
						// Parser error
						throw new Exception("Parser error");
					}
				}
				else if(line.equals("<time>")) {
					workout.setTimeMillis(Integer.parseInt(input.nextLine()));
					line = input.nextLine();
					if(!line.equals("</time>")) {
						// Parser error
						throw new Exception("Parser error");
					}
				}
				else if(line.equals("</workout>")) {
					break;
				}
			}
			
			return workout;
		}
		
	}
}
