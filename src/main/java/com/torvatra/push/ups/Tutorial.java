/*
 * Shows one step of a guided tutorial as a popup with a spoken clip, chosen by the type of the
 * activity passed in and the step number from GlobalControls.getTutorialState(). Each step builds
 * a Popup over that screen's root layout, shows a message and starts a sound held in the shared
 * static player. The popup's first-button handler stops that sound and locks or unlocks screen
 * buttons, sometimes starting a blink on the button to tap next. cancelTutorial undoes those locks
 * and blinks on the menu and result screens.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ToggleButton;

public class Tutorial {
	
	/**
	 * Holds the clip of the latest step; every button handler reads this field when clicked, so it
	 * stops whichever player was assigned most recently, not necessarily the one created alongside
	 * its own popup.
	 */
	private static Alarm.Player player;
	
	/**
	 * Tests the four screen types in turn; an activity is only one of them, so at most one branch
	 * runs, and a step number with no case on that screen shows nothing. Step 12 has a case on
	 * both the menu and the result screen, so the screen decides which message appears.
	 */
	public static void show(final Activity activity) {
		
		// **************************************************************************************************
		// **************************************StatusIntro*************************************************
		// **************************************************************************************************
		
		// Intro process in welcome view
		if(activity instanceof PushUpsWelcome && GlobalControls.getTutorialState() == 0) {
			
			// Create popup and show it
			Popup p = new Popup(activity,
					(ViewGroup)activity.findViewById(R.id.activity_layout_welcome), 0, 0,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Add stop sound button
			p.setOnClickListenerButton1(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// player is assigned further down, after this listener is set; that order
					// works because the field is read only when the button is clicked.
					player.stopSound();
				}
			});
			
			p.show("Congratulations, you've just installed the best push-ups application on the market! " +
					"Among its countless features, it includes: voice assistance, workout scheduling and " +
					"alarms, elaborate analysis of push ups, charts , workout advisor and, of course, social " +
					"features. This truly is your personal workout trainer.\n" +
					"Enter your nickname and press \"Done\"", "Next >");
			
			player = new Alarm.Player(activity, R.raw.step0);
			player.playSound();
		}
			
			
		// **************************************************************************************************
		// **************************************StatusMenu**************************************************
		// **************************************************************************************************
					
		// Tutorial process in menu
		if(activity instanceof PushUpsMenu) {

			// Menu steps are 1, 9 and 12; the state is read once per call.
			int state = GlobalControls.getTutorialState();
			switch(state) {
			
			case 1:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_menu), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Locks four menu buttons and leaves simple_workout as the one pulsing
							// target, so step 1 can only continue through it.
							activity.findViewById(R.id.record_workout).setClickable(false);
							activity.findViewById(R.id.view_results).setClickable(false);
							activity.findViewById(R.id.change_name).setClickable(false);
							activity.findViewById(R.id.toggle_voice).setClickable(false);
							
							// Start blink animation
							AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
							// Alpha 0.5 to 1.0 over 500 ms, repeating forever and reversing each
							// time, gives one dim-bright-dim pulse per second; it runs until
							// cancelTutorial calls clearAnimation.
							anim.setDuration(500);
							anim.setRepeatCount(Animation.INFINITE);
							anim.setRepeatMode(Animation.REVERSE);
							activity.findViewById(R.id.simple_workout).startAnimation(anim);
							
							player.stopSound();
						}
					});
					
					p.show("Pushups are organized in sessions and workouts. Usually , a session contains more workouts.\n" +
							"This helps you to keep it organised.\nThe \"Begin workout\" button automatically creates a new session. " +
							"Let's do five pushups.\nTap \"Begin workout\".", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step1);
					player.playSound();
					
					break;
				}
				
			case 9:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_menu), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Mirror of step 1: simple_workout is locked here and record_workout
							// pulses instead, which is why cancelTutorial clears the animation on
							// both buttons.
							activity.findViewById(R.id.simple_workout).setClickable(false);
							activity.findViewById(R.id.view_results).setClickable(false);
							activity.findViewById(R.id.change_name).setClickable(false);
							activity.findViewById(R.id.toggle_voice).setClickable(false);
							
							// Start blink animation
							AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
							anim.setDuration(500);
							anim.setRepeatCount(Animation.INFINITE);
							anim.setRepeatMode(Animation.REVERSE);
							activity.findViewById(R.id.record_workout).startAnimation(anim);
							
							player.stopSound();
						}
					});
					
					p.show("Let's say you want to break the actual speed record.\nTap \"Break record\", " +
							"then \"Speed\" and get ready.", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step9);
					player.playSound();
					
					break;
				}
				
			case 12:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_menu), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The closing menu step stops the sound, then ends the tutorial from
							// this screen by unchecking toggle_tutorial.
							player.stopSound();
							// "button1" pressed. Uncheck toggle_tutorial
							((ToggleButton)activity.findViewById(R.id.toggle_tutorial)).setChecked(false);
						}
					});
					
					p.show("The tutorial is ending here. You can use the \"Settings\" button to login to Facebook " +
							"and share your workouts (including charts), or to schedule an alarm at any time with your favourite song!\n" +
							"Be more. Do more. Get ready!", "Done!");
					
					player = new Alarm.Player(activity, R.raw.step12_2);
					player.playSound();
					
					break;
				}
				
			default:
				break;
			}
		}
					

		// **************************************************************************************************
		// **************************************StatusWorkout***********************************************
		// **************************************************************************************************
		
		// Tutorial process in main
		if(activity instanceof PushUpsMain) {

			// Workout-screen steps are 2, 10 and 11.
			int state = GlobalControls.getTutorialState();
			switch(state) {
			
			case 2:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_main), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The cast requires PushUpsMain to implement OnClickListener,
							// otherwise it throws ClassCastException; taps on the root layout
							// reach the activity's own onClick only after this button is pressed.
							activity.findViewById(R.id.activity_layout_main).setOnClickListener((OnClickListener) activity);
							player.stopSound();
							// End workout stays locked until the step 11 handler makes it
							// clickable again.
							activity.findViewById(R.id.end_workout).setClickable(false);
						}
					});
					
					p.show("This app can count your pushups in two ways: with proximity sensor, or by " +
							"touching the screen with your nose or chin.\nYou cand combine these methods during workout.\n" +
							"The best count method is to place your phone under your chest.\n" +
							"Tap on screen, or wave above the sensor five times, then press \"End workout\".", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step2);
					player.playSound();
					
					break;
				}
				
			case 10:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_main), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same setup as step 2, for the fifteen-tap speed run of step 10.
							activity.findViewById(R.id.activity_layout_main).setOnClickListener((OnClickListener) activity);
							player.stopSound();
							activity.findViewById(R.id.end_workout).setClickable(false);
						}
					});
					
					p.show("Not ready? No problem, the stopwatch hasn't started yet.\nIt will start on your first pushup.\n" +
							"Let's simulate fifteen pushups fast.\nTap on screen, or wave above the sensor fifteen times quickly. ", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step10);
					player.playSound();
					
					break;
				}
				
			case 11:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_main), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.stopSound();
							// Unlocks End workout, which steps 2 and 10 locked.
							activity.findViewById(R.id.end_workout).setClickable(true);
						}
					});
					
					p.show("Don't worry about pressing \"End workout\" fast, this app records only the time you focused on workout.", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step11);
					player.playSound();
					
					break;
				}
				
			default:
				break;
			}
		}

					

		// **************************************************************************************************
		// **************************************StatusSession***********************************************
		// **************************************************************************************************
		
		// Tutorial process in result
		if(activity instanceof PushUpsResult) {
			
			// Result-screen steps are 3, 4, 5, 7, 8 and 12.
			int state = GlobalControls.getTutorialState();
			switch(state) {
			
			case 3:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disable clickable buttons
							activity.findViewById(R.id.new_session).setClickable(false);
							activity.findViewById(R.id.new_workout).setClickable(false);
							// After the three buttons are locked, every child of layout_res is
							// made clickable and enabled so the session chart can be tapped;
							// layout_res must be a ViewGroup and is looked up again on each pass.
							activity.findViewById(R.id.done).setClickable(false);
							// Re-enable clickable on current chart
							for(int i = 0; i < ((ViewGroup)activity.findViewById(R.id.layout_res)).getChildCount(); ++i) {
								((ViewGroup)activity.findViewById(R.id.layout_res)).getChildAt(i).setClickable(true);
								((ViewGroup)activity.findViewById(R.id.layout_res)).getChildAt(i).setEnabled(true);
							}
							player.stopSound();
						}
					});
					
					p.show("Now you can see all your session results here \n(you can also view them from " +
							"\"Main menu\" -> \"View results\").\n" +
							"Tap short on the green chart to view brief session details. You will see a toast message with " +
							"the number of push-ups you just made. ", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step3);
					player.playSound();
					
					break;
				}
				
			case 4:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Locks the same three buttons as step 3 but does not touch the
							// layout_res children.
							activity.findViewById(R.id.new_session).setClickable(false);
							activity.findViewById(R.id.new_workout).setClickable(false);
							activity.findViewById(R.id.done).setClickable(false);
							player.stopSound();
						}
					});
					
					p.show("Tap long on the green chart. You will see more detailed data about your session. " +
							"\nAfter that, touch and hold the orange chart to view the count and time of each workout.", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step4);
					player.playSound();
					
					break;
				}
				
			case 5:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// new_workout stays clickable and pulses, so it is the only way on
							// from step 5; cancelTutorial clears this animation.
							activity.findViewById(R.id.new_session).setClickable(false);
							activity.findViewById(R.id.done).setClickable(false);
							
							// Start blink animation
							AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
							anim.setDuration(500);
							anim.setRepeatCount(Animation.INFINITE);
							anim.setRepeatMode(Animation.REVERSE);
							activity.findViewById(R.id.new_workout).startAnimation(anim);
							
							player.stopSound();
						}
					});
					
					p.show("Ready for a new workout? Tap \"New workout\".", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step5);
					player.playSound();
					
					break;
				}
				
			case 7:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disable clickable buttons
							activity.findViewById(R.id.new_session).setClickable(false);
							// Same lock and chart re-enable as step 3.
							activity.findViewById(R.id.new_workout).setClickable(false);
							activity.findViewById(R.id.done).setClickable(false);
							// Re-enable clickable on current chart
							for(int i = 0; i < ((ViewGroup)activity.findViewById(R.id.layout_res)).getChildCount(); ++i) {
								((ViewGroup)activity.findViewById(R.id.layout_res)).getChildAt(i).setClickable(true);
								((ViewGroup)activity.findViewById(R.id.layout_res)).getChildAt(i).setEnabled(true);
							}
							player.stopSound();
						}
					});
					
					p.show("The session chart looks the same, because you just added a new workout to the last session. " +
							"\nTap long on the green chart to view detailed results.", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step7);
					player.playSound();
					
					break;
				}
				
			case 8:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// startActivity and finish only queue the screen change, so stopSound
							// below still runs on this click and stops the step 8 clip.
							Intent menu = new Intent(activity, PushUpsMenu.class);
							activity.startActivity(menu);
							activity.finish();
							player.stopSound();
						}
					});
					
					p.show("Tap \"Next\" to move to the last step of this tutorial.", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step8);
					player.playSound();
					
					break;
				}
				
			case 12:
				{
					Popup p = new Popup(activity, (ViewGroup)activity.findViewById(R.id.activity_layout_result), 0, 0,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					p.setOnClickListenerButton1(new OnClickListener() {
						@Override
						public void onClick(View v) {
							((PushUpsResult)activity).reset(null);
							player.stopSound();
						}
					});
					
					p.show("This was a demo only. Please reset the history.\nFor future resets, tap \"Reset workout\" (above).", "Next >");
					
					player = new Alarm.Player(activity, R.raw.step12);
					player.playSound();
					
					break;
				}
				
			default:
				break;
			}
		}
	}
	
	/**
	 * On the menu this makes all five buttons clickable and stops both possible pulses; on the
	 * result screen it unlocks the three buttons and stops the new_workout pulse. Other screens
	 * are left as they are, including end_workout and the layout click listener on the workout
	 * screen.
	 */
	public static void cancelTutorial(Activity activity) {
		// Desactivate tutorial blinking and clickable buttons
		// on menu activity
		if(activity instanceof PushUpsMenu) {
			activity.findViewById(R.id.record_workout).setClickable(true);
			activity.findViewById(R.id.simple_workout).setClickable(true);
			activity.findViewById(R.id.view_results).setClickable(true);
			activity.findViewById(R.id.change_name).setClickable(true);
			activity.findViewById(R.id.toggle_voice).setClickable(true);
			activity.findViewById(R.id.simple_workout).clearAnimation();
			activity.findViewById(R.id.record_workout).clearAnimation();
		}
		// Re-enable clickable buttons
		if(activity instanceof PushUpsResult) {
			activity.findViewById(R.id.new_session).setClickable(true);
			activity.findViewById(R.id.new_workout).setClickable(true);
			activity.findViewById(R.id.done).setClickable(true);
			activity.findViewById(R.id.new_workout).clearAnimation();
		}
	}
	
	/**
	 * Converts an sp size to pixels with the display metrics, truncating toward zero; for example
	 * 10 sp at a scaled density of 1.5 gives 15.
	 */
	private static int convert(Activity activity, int sp) {
		Resources r = activity.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}

}
