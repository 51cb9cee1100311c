/*
 * Gets the app to its menu: it creates the data folder, seeds infos.txt with zero records on first
 * run and starts the tutorial there, and otherwise forwards the saved name to PushUpsMenu unless
 * it was opened to change the name. When GlobalControls reports that a conversion is needed, a
 * popup first offers to split results.txt into per-month files on a ConversionThread. That thread
 * reports progress and completion through the two callback interfaces, and both callbacks post
 * their view work back with runOnUiThread. done() saves the typed name to infos.txt and opens the
 * menu.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class PushUpsWelcome extends Activity {
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_ups_welcome);
		
		// Check if the application was launched from settings.
		// In that case, change welcome text.
		Intent intent = getIntent();
		// Besides the heading text, this extra also keeps the existing-file branch below from
		// jumping to the menu, so the name field stays usable.
		if (intent.hasExtra(Constants.change_name_message)) {
			((TextView)findViewById(R.id.textview_welcome_welcome_text))
				.setText("Change name");
		}
		
		// Check if the user folder exists. If it doesn't, we need to create it.
		
		File directory = new File(Constants.app_data_path);
		// mkdirs also creates missing parent folders and does nothing when the folder already
		// exists, so listFiles below has a folder to list.
		directory.mkdirs();
		
		final File[] files = directory.listFiles();
		
		int fileIndex = 0;
		// Linear search for infos.txt; fileIndex equals files.length only when it is absent.
		while (fileIndex < files.length) {
			if (files[fileIndex].getName().equals("infos.txt"))
				break;
			fileIndex++;
		}
		
		// If infos.txt was not found, then we need to initialize things.
		if (fileIndex == files.length) {
			// Write "empty" soon-to-be-set infos.
			final GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
			// Records and totals start at zero; speed needs a float so the menu's Float cast works.
			g.add(GeneralInfo.RECORD_COUNT_SESSION, 0);
			g.add(GeneralInfo.RECORD_COUNT_WORKOUT, 0);
			g.add(GeneralInfo.RECORD_SPEED, 0.0f);
			g.add(GeneralInfo.TOTAL_PUSHUPS, 0);
			g.add(GeneralInfo.TOTAL_TIME, 0);
			// All five values are added first and then committed with one update call, the same
			// add-then-update order done() uses.
			g.update();
			
			findViewById(R.id.lightning)
				.startAnimation(AnimationUtils.loadAnimation(this, 
						R.anim.lightning_pulse));
			
			// Check if we need to display the tutorial.
			if (GlobalControls.getTutorialEnabled()) {
				// PushUpsMenu adds one to this state before showing the tutorial, so the menu's
				// first step is state 1, which beginWorkout checks.
				GlobalControls.setTutorialState(0);
				Tutorial.show(this);
			}
			
			// A fresh install has nothing in results.txt to convert, so the flag the other branch
			// tests is cleared here.
			GlobalControls.setConversionNeeded(false);
		} else if (!intent.hasExtra(Constants.change_name_message)) {
			// Read data from file.
			GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
			
			// Set up intent for launching menu activity.
			final Intent menuIntent = new Intent(this, PushUpsMenu.class);
			menuIntent.putExtra(Constants.name_message, (String)g.read(GeneralInfo.NAME));
			
			// Apply starts the conversion, while Cancel goes straight to the menu without clearing
			// the flag.
			if (GlobalControls.getConversionNeeded()) {
				// Hide the name field.
				findViewById(R.id.enter_name).setVisibility(View.INVISIBLE);
				findViewById(R.id.done).setVisibility(View.INVISIBLE);
				
				// Update the main welcome text.
				((TextView)findViewById(R.id.textview_welcome_welcome_text))
					.setText("Converting...");
				
				// Final because the completion callback builds its own popup on this same layout.
				final ViewGroup welcomeLayout = (ViewGroup) findViewById(R.id.activity_layout_welcome);
				
				// Display the popup for the first conversion.
				final Popup p = new Popup(this, welcomeLayout, 0, 0,
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				p.setOnClickListenerButton1(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// convert calls onIncrement for every session, so this uses the
						// three-argument constructor, which sets the progress callback.
						ConversionThread convThr = new ConversionThread(
								Constants.app_data_path + "results.txt", new OnCompleteConversion() {
									
									@Override
									public void onComplete() {
										// onComplete is called on the conversion thread, so the
										// view change and the new popup are posted to the UI
										// thread.
										PushUpsWelcome.this.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												((TextView)findViewById(R.id.textview_welcome_welcome_text))
													.setText("Converted");
												GlobalControls.setConversionNeeded(false);
												
												// Tell the user the conversion is complete.
												final Popup done = new Popup(PushUpsWelcome.this, welcomeLayout, 0, 0,
														ViewGroup.LayoutParams.WRAP_CONTENT, 
														ViewGroup.LayoutParams.WRAP_CONTENT);
												done.setOnClickListenerButton1(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// Launch program normally.
														startActivity(menuIntent);
														finish();
													}
												});
												
												// A one-button popup, so only its first listener is
												// set.
												done.show("Conversion complete.",
														"OK");

											}
										});
									}
						}, new OnIncrementLoading() {
							
							@Override
							public void onIncrement(final int percent) {
								PushUpsWelcome.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										((TextView) PushUpsWelcome.this.findViewById(R.id.textview_welcome_welcome_text)).
											setText("Converting..." + percent + "% complete");
									}
								});
							}
						});
						
						// start runs run() on a new thread, which converts and then calls
						// onComplete, leaving the UI thread free to show progress.
						convThr.start();
					}
				});
				p.setOnClickListenerButton2(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Launch program normally.
						startActivity(menuIntent);
						finish();
					}
				});
				
				p.show("Old version detected. A conversion is required.",
						"Apply conversion", "Cancel");
				
				
			} else {
				// Launch program normally.
				startActivity(menuIntent);
				// Finishing removes this screen, so Back from the menu does not return here.
				finish();
			}
		}
		
		// finish does not stop onCreate, so this line runs on every path.
		findViewById(R.id.lightning)
			.startAnimation(AnimationUtils.loadAnimation(this, 
					R.anim.lightning_pulse));
	}
	
	// Done pressed.
	public void done (View view) {
		// Get entered name.
		EditText editText = (EditText) findViewById(R.id.enter_name);
		String name = editText.getText().toString();
		
		// Save entered name in infos.txt.
		GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
		// Newlines in the typed name become spaces, so "Al\nBo" is stored as "Al Bo".
		name = name.replace("\n", " ");
    	g.add(GeneralInfo.NAME, name);
    	g.update();
		
		// Continue to menu.
		Intent intent = new Intent(this, PushUpsMenu.class);
		// The menu takes the name from this extra; it reads infos.txt only when the extra is
		// missing.
		intent.putExtra(Constants.name_message, name);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Holds the source file name and both callbacks; run works through them in order: convert
	 * first, then onComplete.
	 */
	class ConversionThread 
	extends Thread {
		String filename;
		OnCompleteConversion callback;
		OnIncrementLoading incrementCallback;
		
		public ConversionThread (String filename, OnCompleteConversion callback) {
			this.filename = filename;
			this.callback = callback;
		}
		
		public ConversionThread (String filename, OnCompleteConversion callback,
				OnIncrementLoading incrementCallback) {
			this.filename = filename;
			this.callback = callback;
			this.incrementCallback = incrementCallback;
		}
		
		@Override
		public void run () {
			convert(filename);
			callback.onComplete();
		}
		
		/**
		 * Reads every session from the file, writes older months to their own month files right
		 * away, and buffers current-month sessions to write last, while summing push-ups and
		 * seconds.
		 */
		public void convert (String filename) {
			Session.SessionReader reader = new Session.SessionReader(filename);
			ArrayList<Session> buffer = new ArrayList<Session>();
			ArrayList<Session> totalSessions = new ArrayList<Session>();
			Session session;
			
			Calendar cal = Calendar.getInstance();
			
			try {
				int totalPushups = 0;
				int totalTime = 0;
				
				while ((session = reader.readNextSession()) != null)
					totalSessions.add(session);
	
				for (int i = 0; i < totalSessions.size(); i++) {
					session = totalSessions.get(i);
					String date = session.getDate();
					// The first and third tokens are skipped; the second must be a three-letter
					// month name and the fourth the year.
					StringTokenizer tok = new StringTokenizer(date);
					tok.nextToken();
					String monthName = tok.nextToken();
					tok.nextToken();
					String year = tok.nextToken();
					
					// An unknown month name leaves this empty, so parseInt below throws and the
					// catch ends the conversion.
					String monthNumber = "";
					if (monthName.equals("Jan"))
						monthNumber = "1";
					else if (monthName.equals("Feb"))
						monthNumber = "2";
					else if (monthName.equals("Mar"))
						monthNumber = "3";
					else if (monthName.equals("Apr"))
						monthNumber = "4";
					else if (monthName.equals("May"))
						monthNumber = "5";
					else if (monthName.equals("Jun"))
						monthNumber = "6";
					else if (monthName.equals("Jul"))
						monthNumber = "7";
					else if (monthName.equals("Aug"))
						monthNumber = "8";
					else if (monthName.equals("Sep"))
						monthNumber = "9";
					else if (monthName.equals("Oct"))
						monthNumber = "10";
					else if (monthName.equals("Nov"))
						monthNumber = "11";
					else if (monthName.equals("Dec"))
						monthNumber = "12";
					
					// Month "3" with year token Y gives "results date 3 Y.txt".
					String monthFileName = "results date " + monthNumber + " " + year + ".txt";
					
					// Calendar.MONTH counts from 0, so one is added to compare with monthNumber's
					// 1 to 12.
					if ((Integer.parseInt(monthNumber) == cal.get(Calendar.MONTH)+1) && 
							Integer.parseInt(year) == cal.get(Calendar.YEAR)) {
						buffer.add(session);
					} else {
						Session.SessionWriter writer = new Session.SessionWriter(Constants.app_data_path + monthFileName);
						writer.writeSession(session, false);
						writer.finalizeSession();
					}
					
					// Update totals.
					for (Workout workout : session.getWorkouts()) {
						totalPushups += workout.getPushUpCount();
						// Dividing by 1000 turns milliseconds into seconds; for example
						// 45000 adds 45.
						totalTime += (workout.getTimeMillis() / 1000);
					}
					
					// Reported before the next session starts, so 4 sessions give 0, 25, 50 and
					// 75; an empty file reports nothing.
					incrementCallback.onIncrement((int)
							((float)i / (float)totalSessions.size() * 100));
				}
				
				// Update totals.
				GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
				// Written only after the loop, so an exception in the loop skips saving the
				// totals.
				g.add(GeneralInfo.TOTAL_PUSHUPS, totalPushups);
				g.add(GeneralInfo.TOTAL_TIME, totalTime);
				g.update();
				
				if (buffer.size() > 0) {
					Session.SessionWriter writer;
					
					// A new writer is opened on the same file for each session, and
					// finalizeSession follows all but the last; with 3 buffered sessions it runs
					// after the first two.
					for (int i = 0; i < buffer.size(); i++) {
						writer = new Session.SessionWriter(Constants.app_data_path + "results date "
								+ (cal.get(Calendar.MONTH)+1) + " " + cal.get(Calendar.YEAR) + ".txt");
						
						writer.writeSession(buffer.get(i), false);
						if (i < buffer.size() - 1)
							writer.finalizeSession();
					}
				}
			} catch (Exception e) {
				// The exception is only printed, so run still calls onComplete and the screen
				// shows "Converted".
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called once by ConversionThread.run, off the UI thread.
	 */
	interface OnCompleteConversion {
		public void onComplete ();
	}
	
	/**
	 * Receives a percent from 0 up to below 100, once per session, off the UI thread.
	 */
	interface OnIncrementLoading {
		public void onIncrement (int percent);
	}
}
