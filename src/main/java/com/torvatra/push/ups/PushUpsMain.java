/*
 * Counts pushups from proximity sensor changes or from taps on the screen. Each new count is shown
 * with an animation, may be spoken through text-to-speech, and is written as a progress line to
 * count.txt, a file that is also handed to a Server. The sensor path and the tap path share
 * halfSteps, the stopwatches and the speaking flags, and both feed the same announcement rules in
 * speak. A Timing workout draws a speed gauge whose arrow turns toward the current speed from 10
 * pushups on, and an Endurance workout draws a bar that grows toward the stored count record. The
 * TTS engine is created only after the data-check activity returns; onResume and onPause add and
 * remove the sensor listener, and onStop stops the server so onStart can reset it with the saved
 * listen callback.
 */
package com.torvatra.push.ups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatra.server.Message;
import com.torvatra.server.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as its own TTS init, sensor and click listener, so onInit, onSensorChanged and onClick
 * all work on the same fields below.
 */
public class PushUpsMain extends Activity implements TextToSpeech.OnInitListener, SensorEventListener, View.OnClickListener
{

	/**
	 * Last angle given to the speed arrow; each new RotateAnimation starts from it, so it must be
	 * updated after every rotation to keep the arrow from jumping.
	 */
	float oldAngle = 0;
	/**
	 * Lifetime totals loaded in onCreate; here they are only copied into each count.txt line.
	 */
	int totalPushups = 0, totalTime = 0;
	/**
	 * Request code for the TTS data check; onActivityResult matches on it to create the engine.
	 */
	int MY_DATA_CHECK_CODE = 0;
	private TextToSpeech 	myTTS;
	private SensorManager 	sManager;
	private Sensor 			proximitySensor;

	/**
	 * Most recent proximity reading; onClick reads values[0] from it to decide whether a tap on an
	 * even step may count.
	 */
	private SensorEvent 	sensorEvent;
	private WorkoutType 	workoutType;
	private TextView 	 	textCount;
	/**
	 * stopwatch times the set from its start in onSensorChanged or onClick; stopWatchSpeaker times
	 * how long the current announcement has been playing.
	 */
	private StopWatch 		stopwatch, stopWatchSpeaker;
	/**
	 * Started again after every counted pushup; endWorkout subtracts its reading from the set
	 * time.
	 */
	private StopWatch 		deadTimeAfterPushup;
	
	/**
	 * Number of proximity changes seen, two per pushup; the displayed count is halfSteps / 2.
	 */
	private int 			halfSteps = 0; 
	private String 			message;
	private boolean 		newSession;
	private boolean 		voiceEnabled;
	private boolean 		paused = false, restarted = false, tutorialEnabled = false; // differentiate onPause from onRestart
	private Integer 		recordCountWorkout;
	private Float 			recordSpeed;
	
	
	/**
	 * speaking holds back plain counts while an announcement plays; firstTimeToSayHowMuch and
	 * congratulated make the countdown phrase and the record message fire once per set, until
	 * resetWorkout clears them.
	 */
	private boolean speaking = false, firstTimeToSayHowMuch = true, congratulated = false;
	/**
	 * How long, in stopWatchSpeaker readings, the current announcement blocks other speech; speak
	 * sets it per phrase.
	 */
	private int howMuchToWait;
	
	/**
	 * Latest pushups per second from updatePushupsMeter, compared with recordSpeed for the speed
	 * announcements.
	 */
	private float speed;
    private ImageView arrow;
    private ImageView bar;

    private Server server;
    /**
     * Kept so onStart can hand the same callback to server.reset after onStop has stopped the
     * server.
     */
    private Message listenMessage;
    private boolean serverStopped = false;
    /**
     * Built on each menu selection and used afterwards by onActivityResult for request codes it
     * owns.
     */
    private Settings settings;
    private Menu menu;
    
	/**
	 * Sets up the screen in a fixed order: starts the TTS data check, whose result creates the
	 * engine later; picks the workout type from the intent extra; draws the record panel for
	 * Timing or Endurance; loads the totals; seeds count.txt; and starts the server.
	 */
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_ups_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		Intent checkTTS = new Intent();
		checkTTS.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkTTS, MY_DATA_CHECK_CODE);
		
		sManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		Intent intent = getIntent();

		voiceEnabled = GlobalControls.getVoiceEnabled();
		tutorialEnabled = GlobalControls.getTutorialEnabled();

		
		// Determine work-out type
		String workoutString = intent.getStringExtra(Constants.workout_type_message); 
		// Unknown remains when the extra matches none of the three constants; onInit then speaks
		// an error phrase.
		workoutType = WorkoutType.Unknown;
		
		if(workoutString.equals(Constants.workout_simple))
			workoutType = WorkoutType.Simple;
		
		if(workoutString.equals(Constants.workout_timing))
		{
			workoutType = WorkoutType.Timing;
			GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
			recordSpeed = (Float) g.read(GeneralInfo.RECORD_SPEED);
			// At tutorial state 9 the speed record is forced to 0.5 and saved, so the gauge and
			// the stored record agree.
			if(tutorialEnabled)
				if(GlobalControls.getTutorialState() == 9)
				{
					recordSpeed = 0.5f;
					g.change(GeneralInfo.RECORD_SPEED, recordSpeed);
					g.update();
				}
			// recordSpeed must be set before drawing, because the goal division's angle is
			// computed from it.
			drawPushupsMeter(PushUpsMain.this, R.id.layout_main_record_pannel, recordSpeed);
		}
		
		if(workoutString.equals(Constants.workout_endurance))
		{
			workoutType = WorkoutType.Endurance;
			recordCountWorkout = (Integer) new GeneralInfo(Constants.app_data_path + "infos.txt").read(GeneralInfo.RECORD_COUNT_WORKOUT);
			drawPushupsCounter(PushUpsMain.this, R.id.layout_main_record_pannel, recordCountWorkout);
		}
		
		// The extra is a string, so anything other than a case-insensitive "true", including a
		// missing extra, gives false.
		newSession = Boolean.parseBoolean(intent.getStringExtra(Constants.new_session_message));
	
		textCount = (TextView) findViewById(R.id.sensor_feedback);
		message = "0";
		textCount.setText(message);
		
		stopwatch = new StopWatch();
		deadTimeAfterPushup = new StopWatch();
		stopWatchSpeaker = new StopWatch();
	
		// Outside tutorial state 9 the tutorial moves on one step each time this screen is
		// created.
		if(tutorialEnabled)
			if(GlobalControls.getTutorialState() != 9)
			{
				GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
				Tutorial.show(PushUpsMain.this);
			}
		
		GeneralInfo gInfo = new GeneralInfo(Constants.app_data_path + "infos.txt");
		Integer totalP = (Integer) gInfo.read(GeneralInfo.TOTAL_PUSHUPS);
		Integer totalT = (Integer) gInfo.read(GeneralInfo.TOTAL_TIME);
		// Totals are taken only when both are stored; otherwise both stay 0.
		if(totalP != null && totalT != null)
		{
			totalPushups = totalP;
			totalTime = totalT;
		}
		
		File mContentFile = new File(Constants.app_data_path + "count.txt");

		try
		{
			// Both records are read again so the seed line carries them for every workout type,
			// not only the one drawn above.
			GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
			recordCountWorkout = (Integer) g.read(GeneralInfo.RECORD_COUNT_WORKOUT);
			recordSpeed = (Float) g.read(GeneralInfo.RECORD_SPEED);
			mContentFile.createNewFile();
			PrintWriter printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
			// Seed line in the same six-field layout written after each pushup: count, elapsed
			// time, count record, speed record, total pushups, total time.
			printWriter.println("0 0 " + recordCountWorkout + " " + recordSpeed + " " + totalPushups + " " + totalTime + "\n");
			printWriter.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		
		// The server gets the raw index resource and the count.txt file. Its status callback runs
		// on the UI thread and shows the message followed by the Wi-Fi address, but only when the
		// address is not 0.0.0.0.
		server = new Server(getResources().openRawResource(R.raw.index),
					mContentFile, new Message(){
			
		@Override
			public void printMessage(final String message) {
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
				        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				        WifiInfo wi = wm.getConnectionInfo();
				        String ip = convert_ip(wi.getIpAddress());
						if(!ip.equals("0.0.0.0"))
							((TextView)findViewById(R.id.server_status)).setText(message + "; IP: " + ip + ":" + 5555);
					}
				});
			}});

		server.listen(listenMessage = new Message()
		{	
			@Override
			public void printMessage(final String message) {
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Only messages containing "Incoming" are acted on; everything else from
						// the listen callback is ignored.
						if(message.contains("Incoming"))
						{
							// Removing the listener stops taps from counting pushups while the
							// popup is open; both buttons put it back.
							findViewById(R.id.activity_layout_main).setOnClickListener(null);
							Popup p = new Popup(PushUpsMain.this, (RelativeLayout)findViewById(R.id.activity_layout_main), 
									0, 0, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							
							p.setOnClickListenerButton1(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										PrintWriter printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
										
										// This replaces the whole file, so the six-field progress
										// line is gone until the next pushup or onResume writes it
										// again.
										printWriter.println("granted " + String.valueOf(recordCountWorkout) + " " + String.format("%.2f", recordSpeed) + "\n");
										printWriter.close();
										findViewById(R.id.activity_layout_main).setOnClickListener(PushUpsMain.this);
									}
									catch (FileNotFoundException e)
									{
										e.printStackTrace();
									}
								}
							});
							
							p.setOnClickListenerButton2(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										PrintWriter printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
										printWriter.println("decline" + "\n");
										printWriter.close();
										findViewById(R.id.activity_layout_main).setOnClickListener(PushUpsMain.this);
									}
									catch (FileNotFoundException e)
									{
										e.printStackTrace();
									}
								}
							});
							
							p.show(message, "Accept", "Decline");
						}
					}
				});
			}
		});
		
	}

	/**
	 * After onStop has stopped the server it is restarted with the saved listen callback. Tap
	 * counting is enabled unless a tutorial is running at a state other than 6.
	 */
	public void onStart()
	{
		super.onStart();
		
		if(serverStopped)
		{
			server.reset(listenMessage);
			serverStopped = false;
		}
		
		if(!tutorialEnabled || (tutorialEnabled && GlobalControls.getTutorialState() == 6))
			findViewById(R.id.activity_layout_main).setOnClickListener(this);
		
		// menu is null until onCreateOptionsMenu has run.
		if(menu != null)
			Settings.updateSettings(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_push_ups_menu, menu);
        this.menu = menu;
        Settings.updateSettings(menu);
		return true;
	}
	
	/**
	 * Registers the proximity listener and rewrites count.txt with a zero count and time while
	 * keeping the records and totals.
	 */
	protected void onResume()
	{
		super.onResume();
		
		sManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		try
		{
			PrintWriter printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
			printWriter.println("0 0 " + recordCountWorkout + " " + recordSpeed + " " + totalPushups + " " + totalTime + "\n");
			printWriter.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onRestart()
	{
		super.onRestart();
		
		// halfSteps / 2 is 0 here, so the display shows 0.
		halfSteps = 0;
		restarted = true;
		textCount.setText(halfSteps / 2 + "");
	}

	/**
	 * Setting paused makes onSensorChanged drop its next event unless a restart is pending.
	 */
	protected void onPause()
	{
		super.onPause();
		
		sManager.unregisterListener(this);
		
		paused = true;
	}
	
	protected void onStop()
	{
		// The Server is stopped in onStop, onDestroy and onBackPressed, so it is asked to stop
		// more than once on the way out. onStart binds it again when the screen comes back.
		server.stop(null);
		serverStopped = true;
		super.onStop();
	}
	
	/**
	 * The check-data result creates the engine whatever its resultCode, and onInit runs once the
	 * engine is ready. Other codes go to settings if it knows them; otherwise the TTS install
	 * screen is opened.
	 */
	@Override
	protected void onActivityResult(int requestedCode, int resultCode, Intent data)
	{
		if(requestedCode == MY_DATA_CHECK_CODE)
		{
			myTTS = new TextToSpeech(this, this);
		}
		else
		{
			if(settings.containsRequestCode(requestedCode))
				settings.onActivityResult(requestedCode, resultCode, data);
			else
			{
				Intent installTTSIntent = new Intent();
				installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installTTSIntent);	
			}
		}
	}

	/**
	 * Speech is gated by the speaking flag. Known announcement phrases are spoken at rate 1 and
	 * set howMuchToWait to 1500, 2000 or 3000. Once stopWatchSpeaker reaches that wait, the rate
	 * goes back to 1.5 and speaking clears. While speaking stays set, any other text, such as a
	 * plain count, is dropped; otherwise the text is spoken and the queue is flushed.
	 */
	@SuppressLint("NewApi")
	private void speak(String speech)
	{
		if(voiceEnabled)
		{
			if(speech == null)
				return;

			if(speaking)
			{
				if(speech.equals("You are approaching the speed record"))
				{
					myTTS.setSpeechRate(1f);
					howMuchToWait = 2000;
					myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
				}
				if(speech.equals("Congratulations, you beat the speed record!"))
				{
					myTTS.setSpeechRate(1f);
					howMuchToWait = 3000;
					myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
				}
				if(speech.contains("pushups to your record!"))
				{
					myTTS.setSpeechRate(1f);
					howMuchToWait = 1500;
					myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);

				}	
				if(speech.equals("Half of the record reached"))
				{
					myTTS.setSpeechRate(1f);
					howMuchToWait = 2000;
					myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
					
				}	
				if(speech.equals("Congratulations, you just reached your record!"))
				{
					myTTS.setSpeechRate(1f);
					howMuchToWait = 3000;
					myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
					
				}	
			}
			
			// This check comes after the phrase branches, so a phrase whose stopwatch has just
			// started is not spoken a second time unless its wait has already passed.
			if(speaking && (stopWatchSpeaker.getTime() >= howMuchToWait))
			{
				myTTS.setSpeechRate(1.5f);
				speaking = false;
			}
			
			if(speaking == false)
			{
				myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	
	/**
	 * On success the engine uses UK English at rate 1.5, the counting rate that speak restores
	 * after announcements. Timing and Endurance get no opening phrase here; theirs is spoken when
	 * their panel animation ends.
	 */
	@Override
	public void onInit(int status) 
	{
		if(status == TextToSpeech.SUCCESS)
		{
			myTTS.setLanguage(Locale.UK);
			myTTS.setSpeechRate(1.5f);
		}
		
		
		// The opening phrase is skipped at tutorial state 2.
		if(!tutorialEnabled || (tutorialEnabled && GlobalControls.getTutorialState() != 2))
		{
			switch (workoutType)
			{
				case Simple:
					speak("Beginning workout");
					break;
				case Unknown:
					speak("ERROR.");
					break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	/**
	 * Each proximity change is half a pushup. The reading at halfSteps 0 only shows 0, the one at
	 * 1 starts the stopwatch, and the one at 2 completes pushup 1; after that every second change
	 * counts one more.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		sensorEvent = event; /* for touch simulation */ 

		// Two sensor events make one pushup: one when the body comes near and one when it moves
		// away. The count is taken before halfSteps is incremented below.
		int pushupsCount = halfSteps / 2;

		// The first event after a plain pause and resume only clears the flag; it is not counted,
		// so halfSteps keeps its parity.
		if (paused && !restarted)
			paused = false;
		else
		{
			// After a restart the count was cleared to 0. The extra increment puts halfSteps back in
			// step with the reading that arrives now.
			if (restarted)
			{
				restarted = false;
				halfSteps++;
			}

			// An even halfSteps value here means this event completes a pushup. With halfSteps = 2
			// the count shown is 1.
			if (halfSteps % 2 == 0)
			{
				message = String.valueOf(pushupsCount);
				// The event at halfSteps 0 is the first reading and only shows 0.
				if(pushupsCount > 0)
				{
					Animation transitionOut = AnimationUtils.loadAnimation(PushUpsMain.this, R.anim.transition_pushup_out);
					// The new number is set when the fade-in starts, after the fade-out ends, so
					// the old value stays visible while it fades out.
					transitionOut.setAnimationListener(new Animation.AnimationListener()
					{
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation)
						{
							Animation transitionIn = AnimationUtils.loadAnimation(PushUpsMain.this, R.anim.transition_pushup_in);
							transitionIn.setAnimationListener(new Animation.AnimationListener()
							{
								@Override public void onAnimationStart(Animation animation)
								{
									textCount.setText(message);
								}
								@Override public void onAnimationRepeat(Animation animation) {}
								@Override public void onAnimationEnd(Animation animation) {}
							});
							textCount.startAnimation(transitionIn);
						}
					});
					
					textCount.startAnimation(transitionOut);
	
					
					// sentence defaults to the number itself; the branches below may replace it
					// with an announcement.
					String sentence = message;
				
					// Speed checks start at 10 pushups. With recordSpeed 1.0 and speed 0.7 the gap
					// is 0.3, inside (0, 0.5), so the approaching phrase is chosen. Any speed
					// above the record chooses the beat phrase instead. Either one waits until
					// stopWatchSpeaker reads above 10000 or at most 0.
					if(workoutType == WorkoutType.Timing)
						if(pushupsCount >= 10)
						{
							this.updatePushupsMeter(pushupsCount, stopwatch.getTime());
							if(recordSpeed - speed < 0.5 && (recordSpeed - speed > 0))
								if(stopWatchSpeaker.getTime() > 10000 || stopWatchSpeaker.getTime() <= 0)
								{
									speaking = true;
									stopWatchSpeaker.start();
									sentence = "You are approaching the speed record";
								}
							if(speed > recordSpeed)
								if(stopWatchSpeaker.getTime() > 10000 || stopWatchSpeaker.getTime() <= 0)
								{
									speaking = true;
									stopWatchSpeaker.start();
	
									sentence = "Congratulations, you beat the speed record!";
								}
						}
	
					// The bar grows on every pushup. Announcements are checked only when nothing
					// is playing, or when the countdown is already running and the last wait is
					// over. With recordCountWorkout 30: count 15 gives the half phrase, the first
					// allowed count from 20 on starts the countdown phrase, later ones say only
					// the remaining number, and count 30 congratulates once. A record below 10
					// never gets the half phrase, because half of it is under 5.
					if(workoutType == WorkoutType.Endurance)
					{
						this.updatePushupsCounter(recordCountWorkout);
						if(!speaking || ((firstTimeToSayHowMuch == false) && (stopWatchSpeaker.getTime() >= howMuchToWait)))
						{
	
							if(pushupsCount >= 5)
								if(pushupsCount == recordCountWorkout / 2)
								{
									speaking = true;
									stopWatchSpeaker.start();
									sentence = "Half of the record reached";
								}
							if(pushupsCount > recordCountWorkout / 2)
								if((recordCountWorkout - pushupsCount <= 10) && (recordCountWorkout - pushupsCount > 0))
								{
									if(firstTimeToSayHowMuch == true)
									{
										speaking = true;
										stopWatchSpeaker.start();
										if(recordCountWorkout - pushupsCount > 1)
											sentence = (recordCountWorkout - pushupsCount) + " pushups to your record!";
										else
											sentence = (recordCountWorkout - pushupsCount) + " pushup to your record!";
										firstTimeToSayHowMuch = false;
									}
									else
									{
										// After the first countdown phrase, only the remaining
										// number is spoken and speaking is cleared, so the next
										// number is not held back.
										sentence = (recordCountWorkout - pushupsCount) + "";
										speaking = false;
									}	
								}						
							if(pushupsCount >= recordCountWorkout && congratulated == false)
							{
								congratulated = true;
								speaking = true;
								stopWatchSpeaker.start();
								sentence = "Congratulations, you just reached your record!";
							}
						}
						
						
					}
					
					speak(sentence);
					
					deadTimeAfterPushup.start();
					
					if(tutorialEnabled)
					{
						// Tutorial goals are 5 pushups at state 2 or 6, and 15 at state 10.
						// Reaching one leaves only the pulsing end button usable: the sensor
						// listener and tap counting are removed and reset becomes unclickable.
						if(   (pushupsCount == 5 && GlobalControls.getTutorialState() == 2)
							||(pushupsCount == 5 && GlobalControls.getTutorialState() == 6)
							||(GlobalControls.getTutorialState() == 10 && pushupsCount == 15))
						{
							AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
							anim.setDuration(500);
							anim.setRepeatCount(Animation.INFINITE);
							anim.setRepeatMode(Animation.REVERSE);
							findViewById(R.id.end_workout).startAnimation(anim);
							findViewById(R.id.end_workout).setClickable(true);
							findViewById(R.id.reset_workout).setClickable(false);
								
							sManager.unregisterListener(this);
							findViewById(R.id.activity_layout_main).setOnClickListener(null);
						}
						// At state 10 the tutorial also moves on and shows its next step.
						if(	  (GlobalControls.getTutorialState() == 10 && pushupsCount == 15))
						{
							GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
							Tutorial.show(PushUpsMain.this);
						}
					}
					
					// Each completed pushup replaces count.txt with the six-field line; if the
					// file can't be opened the write is skipped and counting goes on.
					PrintWriter printWriter = null;
					try {
						printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
					
					} catch (FileNotFoundException e) {
						
						e.printStackTrace();
					}
					
					if(printWriter != null)
					{
		
						printWriter.println(pushupsCount + " " + stopwatch.getTime() + " " + recordCountWorkout + " " + recordSpeed + " " + totalPushups + " " + totalTime + "\n");
						printWriter.close();
					}
				}
			}
			else
			{
				// An odd halfSteps below 2, that is 1, starts the set's stopwatch; later odd
				// events only advance halfSteps.
				if (halfSteps / 2 == 0)
					stopwatch.start();
			}

			halfSteps++;
		}
	}

	/**
	 * Passes the count, the set time minus the deadTimeAfterPushup reading, and the new-session
	 * flag to the result screen as strings. With zero pushups it asks first, and only the Yes
	 * button gets a listener here.
	 */
	public void endWorkout(View view)
	{
		stopwatch.stop();

		
		final Intent result = new Intent(PushUpsMain.this, PushUpsResult.class);
		result.putExtra(Constants.pushups_count_message, String.valueOf(halfSteps / 2));
		result.putExtra(Constants.pushups_time_message, String.valueOf(stopwatch.getTime()
				-deadTimeAfterPushup.getTime()));
		result.putExtra(Constants.new_session_message, String.valueOf(newSession));

	
		if(halfSteps / 2 == 0)
		{
			Popup window = new Popup(PushUpsMain.this, (RelativeLayout)findViewById(R.id.activity_layout_main), 
					0, 0, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
			window.setOnClickListenerButton1(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(result);
					// Cleared after the result screen is started; finish then closes this one.
					PushUpsMain.this.halfSteps = 0;
					finish();
				}
			});
			
			window.show("0 pushups in this workout. Continue?", "Yes", "No");
		}
		else
		{
			startActivity(result);
			this.halfSteps = 0;
			finish();
		}
		
	}

	/**
	 * After confirmation it moves the arrow back to -45, the angle updatePushupsMeter gives for 0
	 * p/s, or shrinks the bar back to 0.1. It then resets the set stopwatches and the one-time
	 * announcement flags, rewrites count.txt with zero progress, and clears the count through
	 * onRestart.
	 */
	public void resetWorkout(View view)
	{
		Popup dialog = new Popup(PushUpsMain.this, (RelativeLayout)findViewById(R.id.activity_layout_main), 
				0, 0, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		dialog.setOnClickListenerButton1(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				if(workoutType == WorkoutType.Timing)
				{
					RotateAnimation arrowRotationAnim = new RotateAnimation(oldAngle, -45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.6875f);
			        arrowRotationAnim.setDuration(500);
			        arrowRotationAnim.setFillEnabled(true);
			        arrowRotationAnim.setFillAfter(true);
			        arrow.startAnimation(arrowRotationAnim);
			        oldAngle = -45;
				}
				
				if(workoutType == WorkoutType.Endurance)
				{
					// if pushed animation
					AnimationSet animSet = new AnimationSet(true);
					animSet.setFillEnabled(true);
					animSet.setFillAfter(true);
					animSet.setFillBefore(true);
				    
					// Starts from oldScale, the bar's current width, so the shrink is smooth;
					// oldScale then goes back to the empty value 0.1.
					ScaleAnimation scale = new ScaleAnimation(oldScale, 0.1f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			        scale.setStartOffset(500);
			        scale.setDuration(700);
			        animSet.addAnimation(scale);
			        
			        AlphaAnimation alpha = new AlphaAnimation(oldScale, 0.1F);
			        alpha.setStartOffset(500);
			        alpha.setDuration(700);
			        animSet.addAnimation(alpha);
			        
			        oldScale = 0.1f;
				    bar.startAnimation(animSet);
				}
				
				// stopWatchSpeaker and speaking are left as they are, so a running announcement
				// wait carries over into the new set.
				stopwatch.reset();
				deadTimeAfterPushup.reset();
				firstTimeToSayHowMuch = true;
				congratulated = false;

				PrintWriter printWriter = null;
				try
				{
					printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				
				if(printWriter != null)
				{
					printWriter.println("0 0 " + Integer.valueOf(recordCountWorkout).toString() + " " + Float.valueOf(recordSpeed).toString() 
							+ " " + totalPushups + " " + totalTime + "\n");
					printWriter.close();
				}
				
				// Called directly to clear halfSteps and the display, just as after a real restart.
				onRestart();
			}
		});
		dialog.show("Are you sure do you want to reset workout?", "Yes", "No");
	}
	
    /**
     * Tap path that counts one whole pushup, with the same animation, announcements, tutorial
     * checks and count.txt write as the sensor path. Because halfSteps is raised before the count
     * is taken, the count here is at least 1.
     */
    @Override
    public void onClick(View v)
    {
		// The stopwatch starts on the first tap, before halfSteps moves.
		if (halfSteps / 2 == 0)
			stopwatch.start();
	
		// A touch counts as a whole pushup, so halfSteps moves by 2 and keeps its parity. On an even
		// count it is accepted only when the last proximity value equals 8, or when no proximity
		// reading has arrived yet.
		if(halfSteps % 2 == 1 || (halfSteps % 2 == 0 && (sensorEvent == null || sensorEvent.values[0] == 8)))
		{
			
			// Adding 2 counts one pushup without changing whether halfSteps is even or odd.
			halfSteps += 2;
			int pushupsCount = halfSteps / 2;
			message = String.valueOf(pushupsCount);
		
			Animation transitionOut = AnimationUtils.loadAnimation(PushUpsMain.this, R.anim.transition_pushup_out);
			transitionOut.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					Animation transitionIn = AnimationUtils.loadAnimation(PushUpsMain.this, R.anim.transition_pushup_in);
					transitionIn.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							textCount.setText(message);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
					
					textCount.startAnimation(transitionIn);
				
				}
			});
			
			textCount.startAnimation(transitionOut);
			
			
			String sentence = message;
		
			if(workoutType == WorkoutType.Timing)
				if(pushupsCount >= 10)
				{
					this.updatePushupsMeter(pushupsCount, stopwatch.getTime());
					if(recordSpeed - speed < 0.5 && (recordSpeed - speed > 0))
						if(stopWatchSpeaker.getTime() > 10000 || stopWatchSpeaker.getTime() <= 0)
						{
							speaking = true;
							stopWatchSpeaker.start();
							sentence = "You are approaching the speed record";
						}
					if(speed > recordSpeed)
						if(stopWatchSpeaker.getTime() > 10000 || stopWatchSpeaker.getTime() <= 0)
						{
							speaking = true;
							stopWatchSpeaker.start();
							sentence = "Congratulations, you beat the speed record!";
						}
				}

			if(workoutType == WorkoutType.Endurance)
			{
				this.updatePushupsCounter(recordCountWorkout);
				if(!speaking || ((firstTimeToSayHowMuch == false) && (stopWatchSpeaker.getTime() >= howMuchToWait)))
				{
					if(pushupsCount >= 5)
						if(pushupsCount == recordCountWorkout / 2)
						{
							speaking = true;
							stopWatchSpeaker.start();
							sentence = "Half of the record reached";
						}
					if(pushupsCount > recordCountWorkout / 2)
						if((recordCountWorkout - pushupsCount <= 10) && (recordCountWorkout - pushupsCount > 0))
						{
							if(firstTimeToSayHowMuch == true)
							{
								speaking = true;
								stopWatchSpeaker.start();
								if(recordCountWorkout - pushupsCount > 1)
									sentence = (recordCountWorkout - pushupsCount) + " pushups to your record!";
								else
									sentence = (recordCountWorkout - pushupsCount) + " pushup to your record!";
								firstTimeToSayHowMuch = false;
							}
							else
							{
								sentence = (recordCountWorkout - pushupsCount) + "";
								speaking = false;
							}
						}
					if(pushupsCount >= recordCountWorkout && congratulated == false)
					{
						congratulated = true;
						speaking = true;
						stopWatchSpeaker.start();
						sentence = "Congratulations, you just reached your record!";
					}
				}
				
				
			}
			
			speak(sentence);
			
			deadTimeAfterPushup.start();
			
			if(tutorialEnabled)
			{
				if(   (pushupsCount == 5 && GlobalControls.getTutorialState() == 2)
					||(pushupsCount == 5 && GlobalControls.getTutorialState() == 6)
					||(GlobalControls.getTutorialState() == 10 && pushupsCount == 15))
				{
					AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
					anim.setDuration(500);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					findViewById(R.id.end_workout).startAnimation(anim);
					findViewById(R.id.end_workout).setClickable(true);
					findViewById(R.id.reset_workout).setClickable(false);
						
					sManager.unregisterListener(this);
					findViewById(R.id.activity_layout_main).setOnClickListener(null);
				}
				if(	  (GlobalControls.getTutorialState() == 10 && pushupsCount == 15))
				{
					GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
					Tutorial.show(PushUpsMain.this);
				}
			}
			
			PrintWriter printWriter = null;
			try {
				printWriter = new PrintWriter(new File(Constants.app_data_path + "count.txt"));
			
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			}
			
			if(printWriter != null)
			{

				printWriter.println(pushupsCount + " " + stopwatch.getTime() + " " + recordCountWorkout
						+ " " + recordSpeed.toString() + " " + totalPushups + " " + totalTime + "\n");
				printWriter.close();
			}
		}
	}

    /**
     * Unknown marks a workout extra that matched none of the known constants.
     */
    private enum WorkoutType
    {
        Simple, Endurance, Timing, Unknown
    }
    
    /**
     * Current horizontal scale of the Endurance bar, 0.1 when empty; it is also used as the bar's
     * alpha, so the bar brightens as it grows.
     */
    float oldScale = 0.1f;

	/**
	 * Builds the Timing speed gauge in the given layout. Five labelled divisions for 0 to 4
	 * pushups per second sit on an arc from 135 to 45 degrees, one goal division sits at the angle
	 * of recordSpeed, and the arrow is the one updatePushupsMeter rotates. The divisions fly in
	 * one after another, then the arrow; when the arrow's animation ends it either advances the
	 * tutorial or announces the start.
	 */
	public void drawPushupsMeter(Context context, int mainLayoutId, float goal)
	{
		int arrowSize 			=	convert(150);
		int offset 				= 	convert(50);
		int arrowTopMargin 		= 	30;

		// Arc radius in pixels. 0.6875 is the arrow's vertical pivot fraction, the same one every
		// arrow rotation uses, and arrowSize / 6 is integer division.
		float radius = 0.6875f * arrowSize - arrowSize / 6;


		RelativeLayout layoutPushupsMeter = (RelativeLayout) findViewById(mainLayoutId);
        
// ArrowImage
		
		arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.pushup_meter_arrow);
		
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, arrowSize);
		arrowParams.setMargins(0, convert(arrowTopMargin), 0, 0);
		arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		
		float dg = 135.0f;

		ArrayList<RelativeLayout> divisionList = new ArrayList<RelativeLayout>();
		for(int i = 0; i < 6; i ++)
		{
			switch (i)
			{
				case 0:
					dg = 135.0f;
					break;
				case 1:
					dg = 112.0f;
					break;
				case 2:
					dg = 90.0f;
					break;
				case 3:
					dg = 67.0f;
					break;
				case 4:
					dg = 45.0f;
					break;
				case 5:
					// Goal angle is 133 - recordSpeed * 22.5; a record of 2 p/s gives 88 degrees,
					// next to the 2p/s mark at 90.
					dg = 133.0f - (recordSpeed * 90) / 4.0f;
					break;

			}
			
			RelativeLayout divisionLayout = new RelativeLayout(context);
			
			RelativeLayout.LayoutParams divLayoutParams;
			
			
			if(i < 5)
			{
				divLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convert(30));
				// The margins place each mark on the arc. At 90 degrees the left margin is radius
				// and the top is 0; at 135 degrees the left is radius - 0.707 * (offset + radius).
				divLayoutParams.setMargins((int)((offset + radius) * Math.cos(dg * (Math.PI / 180)) + radius),
						(int)(radius - radius * Math.sin(dg * (Math.PI / 180))), 0, 0);
			}
			else
			{
				// The goal mark is shorter (10sp) and sits 20sp lower than the labelled marks.
				divLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convert(10));
				divLayoutParams.setMargins((int)((offset + radius) * Math.cos(dg * (Math.PI / 180)) + radius),
						(int)(radius - radius * Math.sin(dg * (Math.PI / 180)) + convert(20)), 0, 0);
			}

			divLayoutParams.addRule(RelativeLayout.ABOVE, arrow.getId());
			divisionLayout.setLayoutParams(divLayoutParams);
			// Tilts each mark by (90 - dg) scaled by radius / (offset + radius), so the 90 degree
			// mark stays upright and the outer ones lean out.
			divisionLayout.setRotation((90 - dg) * (radius / (offset + radius)));
	
			TextView divInfo = new TextView(context);
			
			if(i < 5)
			{
				divInfo.setText(i + "p/s");
				divInfo.setTextColor(context.getResources().getColor(R.color.silver));
				RelativeLayout.LayoutParams divInfoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				divInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				// Ids 1 to 5 let the mark image be placed under its label with a BELOW rule.
				divInfo.setId(i + 1);
				divInfo.startAnimation(AnimationUtils.loadAnimation(context, R.anim.division_info_in));
				divisionLayout.addView(divInfo, divInfoParams);
			}
			
			ImageView division = new ImageView(context);
			if(i == 5)
				division.setImageResource(R.drawable.pushup_meter_division_goal);
			else
				division.setImageResource(R.drawable.pushup_meter_division);
			
			RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if(i < 5)
				divParams.addRule(RelativeLayout.BELOW, divInfo.getId());
			divParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			divisionLayout.addView(division, divParams);
			
        	AnimationSet divAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.division_in);
			if(i < 5)
			{
	        	// The start offset is 0.25 * (i - 2) on both axes, from -0.5 for the 0p/s mark to
	        	// 0.5 for 4p/s, so the marks slide in toward their places from both sides.
	        	TranslateAnimation divAnimTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.25f * (i + 1 - 3), Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.25f * (i + 1 - 3  ), Animation.RELATIVE_TO_SELF, 0.0f);
	        	divAnimTranslate.setDuration(800);
	        	divAnim.getAnimations().add(divAnimTranslate);
			}
			// Each division starts 200 after the one before, so the sixth starts at 1000; the
			// arrow follows at 1900.
			divAnim.setStartOffset(i * 200);
			divisionLayout.startAnimation(divAnim);
		
			divisionList.add(divisionLayout);
		}
	
		Animation arrowIn = AnimationUtils.loadAnimation(context, R.anim.arrow_in);
		arrowIn.setStartOffset(1900);
		arrowIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(tutorialEnabled)
				{
					GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
					Tutorial.show(PushUpsMain.this);
				}
				else
					speak("Speed record. Start now!");
			}
		});
		arrow.startAnimation(arrowIn);
		// The pivot in pixels matches the 0.5 and 0.6875 relative pivots used by the rotation
		// animations.
		arrow.setPivotX(0.5f * arrowSize);
		arrow.setPivotY(0.6875f * arrowSize);
		layoutPushupsMeter.addView(arrow, arrowParams);
		
		
		for(RelativeLayout division: divisionList)
			layoutPushupsMeter.addView(division);
		
		((TextView)findViewById(R.id.textview_main_status)).setText("Current speed: " +
				String.format(Locale.ENGLISH, "%.2f", 0.0f) + " pushups/s");
		((TextView)findViewById(R.id.textview_main_goal)).setText("Goal: " +
				String.format(Locale.ENGLISH, "%.2f", recordSpeed) + " pushups/s");

	}
	
	/**
	 * Speed is count divided by whole seconds, since time / 1000 is integer division: 10 pushups
	 * at time 12500 give 10 / 12 = 0.83. The angle maps 0 p/s to -45 and 4 p/s to 45, at 22.5
	 * degrees per p/s. The rotation starts from oldAngle and holds its end position.
	 */
	private void updatePushupsMeter(int count, int time)
	{
        speed = (float)count / (time / 1000);
        
		float crtAngle = (90 * speed) / 4.0f - 45;
        RotateAnimation arrowRotationAnim = new RotateAnimation(oldAngle, crtAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.6875f);
        arrowRotationAnim.setDuration(500);
        arrowRotationAnim.setFillEnabled(true);
        arrowRotationAnim.setFillAfter(true);
        arrow.startAnimation(arrowRotationAnim);

        ((TextView)findViewById(R.id.textview_main_status)).setText("Current speed: " +
        		String.format(Locale.ENGLISH, "%.2f", speed) + " pushups/s");

        oldAngle = crtAngle;
	}
	
	/**
	 * Builds the Endurance progress panel in the given layout: a screen-wide bar that grows in and
	 * then shrinks to 0.1 width from its left edge, an orange line below it, and five equal
	 * divisions labelled from 0 up to the goal. The start phrase is spoken when the bar's
	 * animation ends.
	 */
	private void drawPushupsCounter(Context context, int mainLayoutId, int goal)
	{
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth(); // deprecated

        int divisionCount = 5;
        
		RelativeLayout layoutPushupsCounter = (RelativeLayout) findViewById(mainLayoutId);
        layoutPushupsCounter.setPadding(0, convert(50), 0, 0);

        bar = new ImageView(context);
        
        bar.setImageResource(R.drawable.pushups_counter_bar);
        
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bar.setLayoutParams(barParams);
		// Fixed ids 99 and 100 let the orange line sit below the bar and the division row below
		// the line.
		bar.setId(99);
        AnimationSet animSet = new AnimationSet(true);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);
		animSet.setFillBefore(true);
		// Inside the set the grow-in plays first, then from offset 500 the shrink to 0.1.
		// Fill-after keeps the bar at 0.1 until updatePushupsCounter moves it.
		animSet.setStartOffset(2000);
		AlphaAnimation alpha0 = new AlphaAnimation(0.0f, 1);	
		alpha0.setDuration(100);
		ScaleAnimation scale0 = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		scale0.setDuration(300);

        animSet.addAnimation(scale0);
        animSet.addAnimation(alpha0);
        
        ScaleAnimation scale = new ScaleAnimation(1.0f, 0.1f, 1.0f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setStartOffset(500);
        scale.setDuration(700);
        animSet.addAnimation(scale);
        
        AlphaAnimation alpha = new AlphaAnimation(1, 0.1F);
        alpha.setStartOffset(500);
        alpha.setDuration(700);
        animSet.addAnimation(alpha);
        
        animSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				speak("Endurance record. Start now!");
			}
        });

        bar.startAnimation(animSet);

        layoutPushupsCounter.addView(bar); 
        ImageView orangeLine = new ImageView(context);
        orangeLine.setImageResource(R.drawable.orange_line);
 
        RelativeLayout.LayoutParams orangeLineParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        orangeLineParams.addRule(RelativeLayout.BELOW, bar.getId());
        orangeLineParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        orangeLine.setLayoutParams(orangeLineParams);

        ScaleAnimation orangeLineAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        orangeLineAnim.setDuration(500);
        orangeLineAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        orangeLine.startAnimation(orangeLineAnim);
        
        orangeLine.setId(100);
        
        LinearLayout linearLayout = new LinearLayout(context);
        
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.BELOW, orangeLine.getId());
        p.setMargins(0, -convert(5), 0, 0);
        linearLayout.setLayoutParams(p);
        
		ArrayList<RelativeLayout> divisionList = new ArrayList<RelativeLayout>();
		for(int i = 0; i < divisionCount; i ++)
		{
			RelativeLayout divisionLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams divLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Weight 1 on each makes the five divisions share the row equally.
            divLayoutParams.weight = 1.0f;
			divisionLayout.setLayoutParams(divLayoutParams);
			
			ImageView division = new ImageView(context);
			if(i == 4)
				division.setImageResource(R.drawable.pushup_meter_division_goal);
			else
				division.setImageResource(R.drawable.pushup_meter_division);
			
			division.setId(i + 1);
			
			RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convert(15));
			divParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			divisionLayout.addView(division, divParams);

        	AnimationSet divAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.division_in);
        	
        	TranslateAnimation divAnimTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.25f , Animation.RELATIVE_TO_SELF, 0.0f);
        	
        	divAnimTranslate.setDuration(800);
        	divAnim.getAnimations().add(divAnimTranslate);

        	divAnim.setStartOffset(i * 200);
			divisionLayout.startAnimation(divAnim);
	
			divisionList.add(divisionLayout);
			
			TextView divInfo = new TextView(context);
		
			// Labels use integer arithmetic, goal * i / 4: a goal of 30 gives 0, 7, 15, 22 and 30.
			divInfo.setText(goal * i / 4 + " p");
			
			divInfo.setTextColor(context.getResources().getColor(R.color.white));
			
			RelativeLayout.LayoutParams divInfoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			divInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
			divInfoParams.addRule(RelativeLayout.BELOW, division.getId());

			divInfo.startAnimation(AnimationUtils.loadAnimation(context, R.anim.division_info_in_2));
			divisionLayout.addView(divInfo, divInfoParams);
		}

		((TextView)findViewById(R.id.textview_main_goal)).setText("Goal: " +
				goal + " pushups");
		
		for(RelativeLayout division: divisionList)
			linearLayout.addView(division); 

		layoutPushupsCounter.addView(linearLayout);
		layoutPushupsCounter.addView(orangeLine);
	}
	
	/**
	 * Widens the bar by 0.8 / goal per call, so after goal calls it goes from 0.1 to 0.9; a goal
	 * of 20 adds 0.04 each time. Once the next step would pass 1.0 the bar stays where it is, and
	 * a goal of 0 gives an infinite step that is skipped. Alpha follows the same value.
	 */
	private void updatePushupsCounter(int goal)
	{
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);
		animSet.setFillBefore(true);
		float crtScale = oldScale + 0.8f / goal;
		if(crtScale <= 1.0f)
		{
			ScaleAnimation scale = new ScaleAnimation(oldScale, crtScale, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(200);
			AlphaAnimation alpha = new AlphaAnimation(oldScale, crtScale);
			alpha.setDuration(200);
			animSet.addAnimation(alpha);
			animSet.addAnimation(scale);
			oldScale = crtScale;
			bar.startAnimation(animSet);
		}
	}
	
	/**
	 * Turns a size in sp into pixels for the current display, truncated to int.
	 */
	public int convert(int sp)
	{
		Resources r = getResources();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}
	

	/**
	 * A new Settings is built for every selected item and kept in the field for onActivityResult;
	 * items that inflate doesn't handle fall through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		settings = new Settings(findViewById(R.id.activity_layout_main), PushUpsMain.this, item);
        Settings.updateSettings(menu);
		return settings.inflate() ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Takes effect on the next speak call, which checks the flag each time.
	 */
	public void setVoiceEnabled(boolean enabled)
	{
		voiceEnabled = enabled;
	}
	
	/**
	 * The int holds the first octet in its lowest byte, so the bytes are taken from low to high:
	 * 0x0100A8C0 becomes 192.168.0.1. If the lookup throws, "Unavailable" is returned.
	 */
	public static String convert_ip(int ip) {
	    byte[] bytes = new byte[4];
	    bytes[0] = (byte) (ip & 0xFF);         
	    bytes[1] = (byte) ((ip >> 8) & 0xFF);  
	    bytes[2] = (byte) ((ip >> 16) & 0xFF);
	    bytes[3] = (byte) ((ip >> 24) & 0xFF); 
	    
	    String ipString = "Unavailable";
	    
		try {
			ipString = InetAddress.getByAddress(bytes).getHostAddress();
		} catch (UnknownHostException e) {

			e.printStackTrace();
		} 
	    
	    return ipString;
	}
	
    @Override
   protected void onDestroy()
    {
    	server.stop(null);
    	// myTTS exists only once the TTS check result has arrived, hence the null test.
    	if(myTTS != null)
    		myTTS.shutdown();
	    super.onDestroy();
    }
    
    /**
     * Stops the server before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
    	server.stop(null);
    	super.onBackPressed();
    }

}
