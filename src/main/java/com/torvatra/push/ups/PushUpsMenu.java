package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

/**
 * Main menu: launches workouts and results, keeps the voice and tutorial toggles in step with
 * GlobalControls, and greets the user by speech once the TTS engine is ready.
 */
public class PushUpsMenu extends Activity implements TextToSpeech.OnInitListener {
	private String myName;
	private TextToSpeech myTTS;
	private int MY_DATA_CHECK_CODE = 1;
	/**
	 * Stays true only when a name came in the launch intent or could be read from infos.txt;
	 * onInit speaks the greeting only when it is true.
	 */
	private boolean hasName = true;
	private Settings settings;
	private boolean voiceEnabled = true;
	private Menu menu;
	private boolean tutorialEnabled = true;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_ups_menu);
		
		// Force portrait mode on the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Set up text to speech.
	    Intent checkIntent = new Intent();
	    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	    // Every result with this request code creates the TTS engine in onActivityResult, whatever
	    // the result code says.
	    startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	    
	    // Check if we have name.
	    Intent intent = getIntent();
	    if (intent.hasExtra(Constants.name_message)) {
	    	myName = intent.getStringExtra(Constants.name_message);
	    } else {
	    	hasName = false;
	    	final GeneralInfo info = new GeneralInfo(Constants.app_data_path + "infos.txt");
	    	
	    	// infos.txt holds the name that done() in PushUpsWelcome saves.
	    	myName = (String)info.read(GeneralInfo.NAME);
	    	if (myName != null)
	    		hasName = true;
	    }
	    
	    // Query the Facebook login state.
	    GlobalControls.getFacebookLoggedIn();
	    
	    // Update the state of the 'voice enabled' toggle button.
	    voiceEnabled = GlobalControls.getVoiceEnabled();
	    ((ToggleButton)findViewById(R.id.toggle_voice)).setChecked(voiceEnabled);
	    
	    // Update the state of the 'tutorial enabled' toggle button.
	    tutorialEnabled = GlobalControls.getTutorialEnabled();
	    ((ToggleButton)findViewById(R.id.toggle_tutorial)).setChecked(tutorialEnabled);
	    
	    // Play menu entrance animation.
	    this.animateMenuEntrance();
	    
	    // Play record panel entrance animation.
	    this.animateRecordPanelEntrance();
	    
	    // Play animations on record panel lights.
	    this.animateRecordPanelLights();
	    
	    // Check if we need to display the tutorial.
	    if (tutorialEnabled) {
	    	// Advance the tutorial state and show the current step.
	    	GlobalControls.setTutorialState(GlobalControls.getTutorialState()+1);
	    	// The state is raised before Tutorial.show, so each creation of this screen moves the
	    	// tutorial on by one step.
	    	Tutorial.show(this);
	    }
	}
	
	@Override
	public void onResume () {
		super.onResume();
		if (tutorialEnabled) {
			// Show the tutorial again when the state is 8 or 12.
			if ((GlobalControls.getTutorialState() == 8) || 
					(GlobalControls.getTutorialState() == 12)) {
				// Only state 8 is raised here, so a later resume with state 9 shows nothing; state
				// 12 is shown on every resume without moving on.
				if (GlobalControls.getTutorialState() == 8)
					GlobalControls.setTutorialState(GlobalControls.getTutorialState()+1);
				Tutorial.show(this);
			}
		}
	}
	
	@Override
	public void onStart () {
		super.onStart();
		// The panel is read again on each start, so records written by other screens appear when
		// the user returns.
		updateRecordsPanel();
		// Add all listeners to respective buttons.
		((ToggleButton) findViewById(R.id.toggle_voice))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						voiceEnabled = isChecked;
						GlobalControls.setVoiceEnabled(voiceEnabled);
					}
				});
		((ToggleButton) findViewById(R.id.toggle_tutorial))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						tutorialEnabled = isChecked;
						GlobalControls.setTutorialEnabled(tutorialEnabled);
						// Any change of the toggle, on or off, cancels the tutorial that is on
						// screen.
						Tutorial.cancelTutorial(PushUpsMenu.this);
					}
				});
		// The menu is null until onCreateOptionsMenu has run, which can be after the first
		// onStart.
		if (menu != null)
			Settings.updateSettings(menu);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
		      // The check result is handled first. A request code that reaches containsRequestCode
		      // assumes settings was set by onOptionsItemSelected; if no menu item was picked yet,
		      // settings is still null there.
		      myTTS = new TextToSpeech(this, this);
		}
		else if (settings.containsRequestCode(requestCode)) {
			// Resolve result from settings activities.
			settings.onActivityResult(requestCode, resultCode, data);
		}
	    else {
	        // Any other request code starts the TTS data install screen.
	        Intent installIntent = new Intent();
	        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	        startActivity(installIntent);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// The speech engine keeps its service connection until it is shut down.
		if (myTTS != null)
			myTTS.shutdown();
		super.onDestroy();
	}
	
	// Launch a simple workout when the Simple button is clicked.
	public void beginWorkout(View view) {
		
		// State 1 is the tutorial step that animates the simple workout button; the animation
		// stops once the user taps it.
		if (tutorialEnabled && GlobalControls.getTutorialState() == 1)
			findViewById(R.id.simple_workout).clearAnimation();
		
		Intent intent = new Intent(this, PushUpsMain.class);
		intent.putExtra(Constants.voice_enabled_message, 
				String.valueOf(voiceEnabled));
		// Extras go as strings, for example "true" and not a boolean, so the receiving screen must
		// parse text.
		intent.putExtra(Constants.new_session_message, 
				String.valueOf(true));
		intent.putExtra(Constants.workout_type_message, Constants.workout_simple);
		startActivity(intent);
	}
	
	// Break a new record in a workout when clicked.
	public void breakRecord(View view) {
		
		if (tutorialEnabled && GlobalControls.getTutorialState() == 9)
			findViewById(R.id.record_workout).clearAnimation();
		
		// One intent is shared by both popup buttons; each click sets the workout type extra again
		// just before starting.
		final Intent recordIntent = new Intent(this, PushUpsMain.class);
		recordIntent.putExtra(Constants.voice_enabled_message, 
				String.valueOf(voiceEnabled));
		recordIntent.putExtra(Constants.new_session_message, 
				String.valueOf(true));
		
		// Draw the popup for breaking records.
		Popup popup = new Popup(this, (RelativeLayout)findViewById(R.id.activity_layout_menu), 
				0, 0, convert(350), ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOnClickListenerButton1(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				recordIntent.putExtra(Constants.workout_type_message, Constants.workout_endurance);
				startActivity(recordIntent);
			}
		});
		popup.setOnClickListenerButton2(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recordIntent.putExtra(Constants.workout_type_message, Constants.workout_timing);
				startActivity(recordIntent);
			}
		});
		// The button order follows the listeners: button 1 is Endurance and button 2 is Speed. No
		// listener is set for Cancel.
		popup.show("Choose record type:", "Endurance", "Speed", "Cancel");
		
		// While the tutorial runs, Cancel can't be clicked, and at step 9 Endurance can't either,
		// so the user has to choose Speed.
		if (tutorialEnabled) {
			switch (GlobalControls.getTutorialState()) {
			case 9:
				findViewById(R.id.button_1_popup).setClickable(false);
				break;
			default:
				break;
			}
			findViewById(R.id.button_3_popup).setClickable(false);
		}
	}
	
	// View results when clicked.
	public void viewResults(View view) {
		Intent intent = new Intent(this, PushUpsResult.class);
		intent.putExtra(Constants.pushups_count_message, String.valueOf(0));
		intent.putExtra(Constants.pushups_time_message, String.valueOf(0));
		intent.putExtra(Constants.new_session_message, String.valueOf(false));
		// Results are opened with zero count and time and no new session, so only saved results
		// are viewed.
		intent.putExtra(Constants.view_mode_message, "42");
		startActivity(intent); 
	}
	
	// Not used; the tutorial is controlled through its toggle button.
	public void tutorial(View view) {
	}
	
	// Change the name of the user.
	public void changeName(View view) {
		Intent intent = new Intent(this, PushUpsWelcome.class);
		intent.putExtra(Constants.change_name_message, "trololo");
		startActivity(intent);
		// Finishing here means the welcome screen opens a new menu after the name is saved, rather
		// than returning to this one.
		finish();
	}

	// Disable voice.
	public void disableVoice() {
		voiceEnabled = false;
	}
	
	// Enable voice.
	public void enableVoice() {
		voiceEnabled = true;
	}
	
	// Updates records panel.
	private void updateRecordsPanel() {
		GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
		
    	// Read data from file.
    	Integer cntSession = (Integer)g.read(GeneralInfo.RECORD_COUNT_SESSION);
    	Integer cntWorkout = (Integer)g.read(GeneralInfo.RECORD_COUNT_WORKOUT);
    	Float speed = (Float)g.read(GeneralInfo.RECORD_SPEED);
    	Integer totalPushups = (Integer)g.read(GeneralInfo.TOTAL_PUSHUPS);
    	// The total time is kept in seconds.
    	Integer totalTime = (Integer)g.read(GeneralInfo.TOTAL_TIME);
		
		// Display data on menu screen.
		((TextView)findViewById(R.id.textview_menu_session_records)).
			setText(cntSession.toString() + " pushups");
		((TextView)findViewById(R.id.textview_menu_workout_records)).
			setText(cntWorkout.toString() + " pushups");
		((TextView)findViewById(R.id.textview_menu_speed_records))
			.setText(String.format(Locale.ENGLISH, "%.2f", speed) + " pushups/s");
		
		// Files without the totals leave those two views unchanged.
		if ((totalPushups == null) || (totalPushups == null))
			return;
		
		((TextView)findViewById(R.id.textview_menu_total_pushups))
			.setText(totalPushups.toString() + " pushups");
		((TextView)findViewById(R.id.textview_menu_total_time))
			.setText(totalTime + " seconds");
	}
	
	@Override
	public void onInit (int status) {
		if (status == TextToSpeech.SUCCESS) {
			myTTS.setLanguage(Locale.UK);
			// The greeting is spoken only when the tutorial is off, so it does not talk over the
			// tutorial.
			if (hasName && voiceEnabled && (!tutorialEnabled))
				speak("Hello, " + myName + ", let's break some records!");
			// The rate is set after the greeting has been queued.
			myTTS.setSpeechRate(1.5f);
		}
	}
	
	private void speak (String speech) {
		if (voiceEnabled)
			myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
	}
	
    /**
     * Converts scaled pixels to pixels on this display; 350 sp becomes more pixels on a denser
     * screen or with a larger font setting.
     */
    private int convert (int sp) {
        Resources r = getResources();
        
        return (int)TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }
	
	/**
     * Set up the options menu.
     */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.activity_push_ups_menu, menu);
		Settings.updateSettings(menu);
		// Kept so onStart and onOptionsItemSelected can refresh the settings items later.
		this.menu = menu;
		return true;
	}
	
	/**
     * Resolve selected options menu item.
     */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Create the settings handler for the selected item.
		settings = new Settings(findViewById(R.id.activity_layout_menu), this, item);
		Settings.updateSettings(menu);
		
		if (settings.inflate())
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	private void animateRecordPanelLights () {
        final Animation anim = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_light);
        final Animation anim1 = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_light);
        final Animation anim2 = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_light);
        final Animation anim3 = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_light);
        final Animation anim4 = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_light);
        // Each light gets a 200 ms longer duration (3300 to 3900), so the lights drift out of step
        // instead of blinking together.
        anim1.setDuration(3300);
        anim2.setDuration(3500);
        anim3.setDuration(3700);
        anim4.setDuration(3900);
        findViewById(R.id.view_menu_light1).startAnimation(anim);
        findViewById(R.id.view_menu_light2).startAnimation(anim1);
        findViewById(R.id.view_menu_light3).startAnimation(anim2);
        findViewById(R.id.view_menu_light4).startAnimation(anim3);
        findViewById(R.id.view_menu_light5).startAnimation(anim4);
	}
	
	private void animateMenuEntrance () {
        final Animation anim1 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_simple_workout);
        final Animation anim2 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_record_workout);
        final Animation anim3 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_view_results);
        final Animation anim4 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_change_name);
        final Animation anim5 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_toggle_voice);
        final Animation anim6 = AnimationUtils.loadAnimation
        		(this, R.anim.menu_toggle_tutorial);
        findViewById(R.id.simple_workout).startAnimation(anim1);
        findViewById(R.id.record_workout).startAnimation(anim2);
        findViewById(R.id.view_results).startAnimation(anim3);
        findViewById(R.id.change_name).startAnimation(anim4);
        findViewById(R.id.toggle_voice).startAnimation(anim5);
        findViewById(R.id.toggle_tutorial).startAnimation(anim6);
	}
	
	private void animateRecordPanelEntrance () {
        final Animation anim1 = AnimationUtils.loadAnimation
        		(this, R.anim.records_panel_entrance);
        findViewById(R.id.layout_menu_general_info).startAnimation(anim1);
	}
}
