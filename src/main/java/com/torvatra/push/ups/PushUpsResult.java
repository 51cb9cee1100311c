/*
 * Records a finished push-up workout and charts the sessions of a month. onCreate parses the
 * workout's count and time from the intent, writes the workout to the month's results file, either
 * as a new session or appended to the last one, and keeps the same data in all_results.
 * refreshMaxSession must run before any graph call, because bar heights are scaled against
 * max_session. onStart draws the session bars, onPause removes them, and swipes redraw the chart
 * for a neighbouring month that has a results file. A long press on a session bar slides the bars
 * aside and opens its workout details. Beaten records are shown in a popup, saved, and spoken once
 * the speech engine reports ready.
 */
package com.torvatra.push.ups;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torvatra.push.ups.SwipeGestureListener.GestureInfo;
import com.torvatra.push.ups.SwipeGestureListener.OnSwipeEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PushUpsResult extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Bars of the session chart on screen, replaced by loadChart whenever it builds a session
	 * chart; ungraph and the month and reset animations act on this list.
	 */
	private ArrayList<ImageButton> mainChart;
	/**
	 * Append stream used only when the workout joins the last stored session.
	 */
	private PrintStream output;
	/**
	 * Writer used only when the workout starts a new session.
	 */
	private Session.SessionWriter writer;
	/**
	 * Push-ups of the workout just finished, parsed from the intent; 0 means the screen only shows
	 * results.
	 */
	private int actualWorkoutCount = 0;
	/**
	 * Largest session total in all_results; session bar heights are fractions of it.
	 */
	private int max_session = 0;
	/**
	 * Duration of the workout in milliseconds: the totals store it divided by 1000, and speeds
	 * multiply count per millisecond by 1000.
	 */
	private int actualTime = 0;
	/**
	 * Sessions of the month shown; replaced when the user moves to another month.
	 */
	private ArrayList<PushUpsContainer> all_results;
	private LinearLayout chartSessionLayout;
	private RelativeLayout mainLayout;
	private LinearLayout chartWorkoutLayout;
	/**
	 * Push-ups of the whole current session, this workout included; compared against the session
	 * record.
	 */
	private int actualSessionCount = 0;
	/**
	 * Milliseconds of the whole current session, used in the shared message.
	 */
	private int totalTime = 0;
	/**
	 * True from onStart until onPause, so onResume knows whether onStart has just drawn the chart.
	 */
	private boolean started = false;
	private boolean viewOnly;
	private boolean tutorialEnabled = false;
	/**
	 * True while a session's details are open; blocks bar toasts and month swipes until the
	 * details popup closes.
	 */
	private boolean longClickFired;
	/**
	 * Record values read in showRecords and overwritten there by any value that beats them.
	 */
	private int recordCountSession = 0;
	private int recordCountWorkout = 0;
	/**
	 * Becomes non-zero once showRecords finds any beaten record; onInit speaks only then.
	 */
	private int nrRecords = 0;
	private Float recordSpeed = 0f;
	private boolean voiceEnabled;
	private TextToSpeech myTTS;
	/**
	 * Request code of the speech-data check, matched in onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 2;

	/**
	 * Month (1 to 12) and year of the data shown; the month navigation methods change both.
	 */
	private int month;
	private int year;
	/**
	 * Whether the caller asked for the workout to open a new session.
	 */
	private boolean newSession;

	/**
	 * User name read with the records, used in the spoken sentence.
	 */
	private String myName;

	/**
	 * Menu kept from onCreateOptionsMenu so onStart and item selection can refresh the settings
	 * entries.
	 */
	private Menu menu;
	/**
	 * Created anew for each selected menu item; onActivityResult hands it the request codes it
	 * owns.
	 */
	private Settings settings;

	/**
	 * Set by showRecords for each record this workout beat; the shared message and the speech
	 * check them.
	 */
	private boolean actualSessionBeat = false;
	private boolean actualWorkoutBeat = false;
	private boolean actualSpeedBeat = false;

	/**
	 * Turns left and right swipes into month changes.
	 */
	private SwipeGestureListener swipeGestureListener;
	
	AdView adView;

	
	
/* ================================= Class methods =================================== */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_push_ups_result);
		
		// Calendar.MONTH counts from 0, so the +1 gives the 1 to 12 numbering used in the results
		// file names, e.g. March gives 3.
		Calendar cal = Calendar.getInstance();
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);
		
		((TextView)findViewById(R.id.textview_results_date)).setText("-" + this.month + " " + this.year + "-");

		// Counts arrive as strings: parseInt throws on a missing or non-numeric count, while
		// parseBoolean gives false when the new-session extra is absent.
		Intent receiveData = getIntent();
		actualWorkoutCount = Integer.parseInt(receiveData.getStringExtra(Constants.pushups_count_message));
		actualTime = Integer.parseInt(receiveData.getStringExtra(Constants.pushups_time_message));
		newSession = Boolean.parseBoolean(receiveData.getStringExtra(Constants.new_session_message));

		// A zero count means no workout was done, so nothing is written and the screen only
		// displays data.
		if(actualWorkoutCount == 0)
		{
			viewOnly = true;
		}

		voiceEnabled = GlobalControls.getVoiceEnabled();
		tutorialEnabled = GlobalControls.getTutorialEnabled();

		// A re-created screen (savedInstanceState set) repeats none of the one-time effects: the
		// tutorial step here, the file writes and the saved totals below.
		if (tutorialEnabled && savedInstanceState == null)
		{
			// Opening this screen advances the tutorial by one step; a re-created screen does not.
			GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
		}
		
		
		/* ========================== Load data and perform calculations ========================*/
		String filename = getCurrentMonthFileName(month, year);
			
		// An empty list means no session is stored for the current month yet.
		all_results = this.loadAllResults(filename);
		
		// started is still false in onCreate, so this block runs on every creation. A re-created
		// screen (savedInstanceState is set) reloaded its workout with the file, so it takes the
		// append path below, which then writes nothing. A month without sessions yet starts one.
		if(!started)
		{
			// Only a real workout is stored.
			if(actualWorkoutCount > 0 && !viewOnly)
			{
				// A new session starts when one was asked for on first creation, or when the month
				// has no session for the workout to join; on re-creation the request is ignored,
				// so the session is not written a second time.
				if((newSession && savedInstanceState == null) || all_results.size() == 0)
				{
					writer = new Session.SessionWriter(Constants.app_data_path + filename);
					// finalizeSession runs only when a previous session exists to be closed.
					if(all_results.size() > 0)		//set the ending of the last recorded session
					{
						writer.finalizeSession();
					}
					
					Session session = new Session();
					session.addWorkout(new Workout(actualWorkoutCount, actualTime));
					writer.writeSession(session, false);
					// The in-memory list mirrors the file, so the new session is charted without
					// reading the file again.
					all_results.add(session);
					
					// In a fresh session the totals are those of this workout alone.
					actualSessionCount = actualWorkoutCount;
					totalTime = actualTime;
				}
				else
				{
					// Reset first so a failed open leaves output null and the whole append is
					// skipped.
					output = null;
					try {
						// Opening with append set keeps the stored sessions and adds the workout
						// after the last one, matching its addition to the last in-memory session
						// below.
						FileOutputStream f = new FileOutputStream(Constants.app_data_path + filename, true);
						output = new PrintStream(f);
					} catch (FileNotFoundException e1) {
						// On failure the trace is printed and the workout is neither written nor
						// counted.
						e1.printStackTrace();
					}
					if(output != null)
					{
						Workout.WorkoutWriter writer = new Workout.WorkoutWriter(output);
						Workout w = new Workout(actualWorkoutCount, actualTime);
						// On re-creation the file already holds the workout and the reloaded last
						// session contains it, so only the totals are rebuilt.
						if(savedInstanceState == null)
						{
							writer.writeWorkout(w);
							((Session)all_results.get(all_results.size() - 1)).getWorkouts().add(w);
						}
						output.close();
						
						// Totals cover every workout of the last session, the current one
						// included. Example: stored 10 in 20000 ms and 15 in 25000 ms plus the new
						// 12 in 18000 ms give 37 push-ups and 63000 ms.
						for(Workout workout : ((Session)all_results.get(all_results.size() - 1)).getWorkouts())
						{
							actualSessionCount += workout.getPushUpCount();
							totalTime += workout.getTimeMillis();
						}
					}
				}
			}
		}
		
		// Must precede graph, which divides each session total by max_session.
		refreshMaxSession();
		
		 
		/* ========================== Set up layout, graphs and buttons ======================= */
		chartSessionLayout = (LinearLayout) findViewById(R.id.layout_res);
		mainLayout = (RelativeLayout) findViewById(R.id.activity_layout_result);
		
		// Nothing is stored for this month, so the latest month with a results file is offered
		// instead.
		if(all_results.size() == 0)
		{
			// getLastActiveMonth also moves month and year to that month, so the date label
			// updated by the second button matches.
			all_results = this.getLastActiveMonth();
			// The chart is drawn with the fallback list on start, so it is scaled against it.
			refreshMaxSession();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// The popup sits half a screen down, raised by 150 sp.
			final Popup p = new Popup(this, mainLayout, 0, metrics.heightPixels / 2 - convert(150), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setOnClickListenerButton1(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
			
			
			// Still empty means no results file with sessions was found, so only a close button is
			// offered.
			if(all_results.size() == 0)
			{
				p.show("No pushups have been done yet", "Close");
			}
			else
			{
				// The second button redraws the chart and date label for the fallback month.
				p.setOnClickListenerButton2(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						refreshMaxSession();
						ungraph(chartSessionLayout, mainChart);
						graph(PushUpsResult.this, chartSessionLayout, all_results, max_session);
						((TextView)findViewById(R.id.textview_results_date)).setText("-" + PushUpsResult.this.month + " " + PushUpsResult.this.year + "-");
					}
				});
				p.show("No pushups have been done yet this month", "Close", "Last active month");
			}
		}
		
		// The mere presence of the view-mode extra counts, not its value; viewOnly is also set so
		// later steps treat the screen as display only.
		if(receiveData.hasExtra(Constants.view_mode_message) || viewOnly)
		{
			//hide new_session and new_workout buttons when only viewing results
			findViewById(R.id.new_session).setVisibility(View.INVISIBLE);
			findViewById(R.id.new_workout).setVisibility(View.INVISIBLE);
			viewOnly = true;
		}
		
		// Records and speech apply only to a real workout; the check result arrives in
		// onActivityResult, which creates the speech engine whose onInit speaks.
		if(!viewOnly)
		{
			showRecords();
			Intent checkTTSIntent = new Intent();
	        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	        startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
		}

		/*================================ Swipe Gesture ============================*/
		
		swipeGestureListener = new SwipeGestureListener(this, new OnSwipeEvent() {

			@Override
			public void onSwipe(GestureInfo info)
			{
				// A left swipe goes to a later month and a right swipe to an earlier one.
				switch(info.getType())
				{
				case LEFT:
					loadNextMonth();
					break;
				case RIGHT:
					loadPreviousMonth();
					break;
				}
			}
		});
		
		/*============================ Update global infos (total pushups and total time)==============================*/
		
		GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
		Integer totalPushups = (Integer)g.read(GeneralInfo.TOTAL_PUSHUPS);
		Integer totalTime = (Integer)g.read(GeneralInfo.TOTAL_TIME);
		// Totals grow only on the first creation for a real workout and only when both values read
		// back non-null; the local totalTime here shadows the session field.
		if(!viewOnly && savedInstanceState == null && totalPushups != null && totalTime != null)
		{
			totalPushups += actualWorkoutCount;
			// Total time is kept in whole seconds; integer division drops the rest, so 12800 ms
			// adds 12.
			totalTime += actualTime / 1000;
						
			g.change(GeneralInfo.TOTAL_PUSHUPS, totalPushups);
			g.change(GeneralInfo.TOTAL_TIME, totalTime);
			g.update();
		}
		
		
		/*=============================== Banner ================================*/
		
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    adView.setAdSize(AdSize.BANNER);
	    
    	// The banner fills the width of the ad container.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	((LinearLayout)findViewById(R.id.activity_result_layout_ad)).addView(adView, params);
	    
	    AdRequest request = new AdRequest.Builder().build();
	    adView.loadAd(request);	
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// started makes onResume skip drawing, because onStart has just drawn the chart.
		started = true;
		
		// Bars are scaled against max_session, which onCreate or a month change has just
		// refreshed.
		graph(PushUpsResult.this, chartSessionLayout, all_results, max_session);
		
		// The menu is null until onCreateOptionsMenu has run.
		if(menu != null)
		{
			Settings.updateSettings(menu);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// After a pause without a stop, onStart is skipped, so the chart removed in onPause is
		// drawn here instead.
		if(!started)
		{
			graph(PushUpsResult.this, chartSessionLayout, all_results, max_session);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		started = false;
		// Removing the bars here lets the next onStart or onResume add a fresh set without
		// duplicates.
		ungraph(chartSessionLayout, mainChart);
	}
	
	@Override
	protected void onDestroy()
	{
		// The speech engine keeps its service connection until it is shut down.
		if(myTTS != null)
			myTTS.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Removes only the views in the given list from the layout; a null list, nothing drawn yet,
	 * does nothing.
	 */
	private void ungraph(LinearLayout layout, ArrayList<ImageButton> chart)
	{
		if(chart != null)
		{
			for(ImageView x : chart)
			{
				layout.removeView(x);
			}
		}
	}
	
	/**
	 * Adds the bars of loadChart to the layout with a staggered grow animation. The step is 500
	 * divided by the bar count, so 5 bars start at 0, 100, 200, 300 and 400 ms, and 3 bars at 0,
	 * 166 and 332 ms.
	 */
	private ArrayList<ImageButton> graph(final Context context, final ViewGroup layout, final ArrayList<PushUpsContainer> results, final int maxCount)
	{
		final ArrayList<ImageButton> chart = loadChart(context, layout, results, maxCount);
		
		int offset = 0;
		for(final ImageView x : chart)
		{
			// Y scales from 0 to 1 about the bottom centre, so each bar grows upward.
			ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
			anim.setDuration(500);
			anim.setStartOffset(offset);
			x.startAnimation(anim);
			offset += 500 / chart.size();
			layout.addView(x);
		}
		
		// In tutorial mode every child of the session chart view is disabled, whichever layout was
		// drawn into.
		if(this.tutorialEnabled)
		{
			for(int i = 0; i < ((ViewGroup)findViewById(R.id.layout_res)).getChildCount(); i++)
			{
				((ViewGroup)findViewById(R.id.layout_res)).getChildAt(i).setClickable(false);
				((ViewGroup)findViewById(R.id.layout_res)).getChildAt(i).setEnabled(false);
			}
		}
		return chart;
	}
	
	/**
	 * Same as graph but the bars also slide in sideways: a positive direction enters from one
	 * width to the right, a negative one from the left, and 0 adds no slide. A negative direction
	 * reverses the stagger, so 5 bars start at 500, 400, 300, 200 and 100 ms, the rightmost first.
	 */
	private ArrayList<ImageButton> graph(final Context context, final ViewGroup layout, final ArrayList<PushUpsContainer> results, final int maxCount, final int direction)
	{
		final ArrayList<ImageButton> chart = loadChart(context, layout, results, maxCount);
		
		int offset;
		int sign;
		if(direction >= 0)
		{
			offset = 0;
			sign = 1;
		}
		else
		{
			offset = 500;
			sign = -1;
		}

		for(final ImageView x : chart)
		{
			AnimationSet set = new AnimationSet(true);
			if(direction > 0)
			{
				TranslateAnimation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 1f,
		                Animation.RELATIVE_TO_SELF, 0f,
		                Animation.RELATIVE_TO_SELF, 0f,
		                Animation.RELATIVE_TO_SELF, 0f);          
		        anim.setDuration(500);
		        anim.setFillAfter( true);
		        anim.setStartOffset(offset);
		        set.addAnimation(anim);
			}
			else if (direction < 0)
			{
				TranslateAnimation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1f,
		                Animation.RELATIVE_TO_SELF, 0f,
		                Animation.RELATIVE_TO_SELF, 0f,
		                Animation.RELATIVE_TO_SELF, 0f);          
		        anim.setDuration(500);
		        anim.setFillAfter( true);
		        anim.setStartOffset(offset);
		        set.addAnimation(anim);
			}
			     
			ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
			anim.setDuration(500);
			anim.setStartOffset(offset);
			set.addAnimation(anim);
			
			x.startAnimation(set);
			// Evaluated as (sign * 500) / size, so the step is negative for a leftward entry.
			offset += sign * 500 / chart.size();
			layout.addView(x);
		}
		
		if(this.tutorialEnabled)
		{
			for(int i = 0; i < ((ViewGroup)findViewById(R.id.layout_res)).getChildCount(); i++)
			{
				((ViewGroup)findViewById(R.id.layout_res)).getChildAt(i).setClickable(false);
				((ViewGroup)findViewById(R.id.layout_res)).getChildAt(i).setEnabled(false);
			}
		}
		return chart;
	}
	
	/**
	 * Builds one bar per element with a non-zero push-up count without adding it to the layout.
	 * Session bars show a toast on tap and open details on long press; workout bars hand touches
	 * to an InfoPopup. Heights come from scaleY: a session of 30 with maxCount 40 gets 0.75, a
	 * workout of 30 with maxCount 40 gets 0.8 × 0.75 = 0.6.
	 */
	@SuppressLint("NewApi")
	private ArrayList<ImageButton> loadChart(final Context context, final ViewGroup layout, final ArrayList<PushUpsContainer> results, final int maxCount)
	{
		final ArrayList<ImageButton> chart = new ArrayList<ImageButton>();
		
		int maxheight = 0;
		// Counts every element, skipped ones included, so each InfoPopup gets the element's
		// position in the list.
		int index = -1;
		// Ends as the type of the last element, which decides below whether long-press handlers
		// are attached and mainChart replaced; an empty list leaves it null and does neither.
		PushUpsContainer.Type type = null;
		for(final PushUpsContainer element : results)
		{
			index++;
			type = element.getType();
			Integer pushUpsCount = 0;
			if(type == PushUpsContainer.Type.Session)
			{
				for(Workout w : ((Session)element).getWorkouts())
				{
					pushUpsCount += w.getPushUpCount();
				}
			}
			if(type == PushUpsContainer.Type.Workout)
			{
				pushUpsCount = ((Workout)element).getPushUpCount();
			}
			
			// Elements without push-ups get no bar.
			if(pushUpsCount == 0)
			{
				continue;
			}
			
			ImageButton rect = new ImageButton(context);
			
			final Integer barCount = pushUpsCount;
			
			if(type == PushUpsContainer.Type.Session)
			{
				rect.setOnClickListener(new View.OnClickListener() 
				{

					@Override
					public void onClick(View v)
					{
						String message;
						// The singular wording is used for exactly one push-up.
						if(barCount > 1)
						{
							message = barCount.toString() + " Push ups in this session";
						}
						else
						{
							message = barCount.toString() + " Push up in this session";
						}
						// onLongClick returns false, so the click also fires when the press is
						// released; longClickFired, set first by the long press, keeps the toast
						// from appearing then.
						if(!longClickFired)
						{
							Toast.makeText(PushUpsResult.this, message, Toast.LENGTH_SHORT).show();
							// A tap advances the tutorial only at step 3.
							if(PushUpsResult.this.tutorialEnabled && GlobalControls.getTutorialState() == 3)
							{
								GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
								Tutorial.show(PushUpsResult.this);
							}
						}
					}
				});
			}
			else
			{
				// The details popup's left edge: half the right edge of the first session bar plus
				// 30 sp, the same value used when the details popup is placed.
				int left = chartSessionLayout.getChildAt(0).getRight() / 2 + convert(30);
				InfoPopup info = new InfoPopup(this, (Workout) element, chartWorkoutLayout, index, pushUpsCount, maxCount, left, convert(30));
				rect.setOnTouchListener(info);
			}
			rect.setBackgroundResource(R.drawable.transparent);
			
			if(type == PushUpsContainer.Type.Session)
			{
				rect.setImageResource(R.drawable.rectangle);
			}
			else
			{
				rect.setImageResource(R.drawable.rectangle_workout);
			}
			
			rect.setAdjustViewBounds(false);
			
			LinearLayout.LayoutParams params =
			    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Equal weights make the bars share the row width evenly.
			params.weight = 1;
			
			if(type == PushUpsContainer.Type.Session)
			{
				rect.setScaleY((float)pushUpsCount / (float)maxCount);
			}
			else
			{
				// Workout bars reach at most 80% of full height.
				rect.setScaleY(0.8f * (float)pushUpsCount / (float)maxCount);
			}
			
			if(rect.getHeight() > maxheight)		//the height is only measured after layout, so it is 0 here
			{
				maxheight = rect.getHeight();
			}
			
			rect.setLayoutParams(params);
			
			
			// Only the four listed density buckets get a fixed pivot; any other density keeps the
			// view's default pivot.
			float density = getResources().getDisplayMetrics().density;
			if(density == 0.75f) rect.setPivotY(200);
			if(density == 1f) rect.setPivotY(250);
			if(density == 1.5f) rect.setPivotY(300);
			if(density == 2f) rect.setPivotY(400);

			chart.add(rect);
		}
		
		// Only a session chart becomes mainChart and gets long-press handlers; workout charts
		// drawn in the details popup leave it alone.
		if(type == PushUpsContainer.Type.Session)
		{
			mainChart = chart;
			
			for(int i = 0; i < chart.size(); i++)
			{
				final int chosen = i;
				chart.get(i).setOnLongClickListener(new View.OnLongClickListener()
				{
					
					// One array per listener records how far each bar was moved, so the close
					// button can move every bar back by the same amount.
					private int[] animDistance = new int[chart.size()];

					@Override
					public boolean onLongClick(View v)
					{
						longClickFired = true;
						for(int j = 0; j < chart.size(); j++)
						{
							// Each bar is moved; the chosen one is handled differently inside the
							// routine.
							executeSessionDetailsRoutine(chart, j, chosen, this.animDistance, 500, results, 0);
						}
						return false;
					}
				});
			}
		}
		
		return chart;
	}
	
	/**
	 * Moves bar j for the details sequence: bars left of the chosen one slide past the left edge,
	 * bars to the right past the right edge, and the chosen bar slides to x = 0 after the others
	 * have left, then opens the details popup. Example: a left bar at x = 300 with 100 sp = 150 px
	 * moves by -450; a right bar at x = 500 on a 720 px screen moves by 720 - 500 + 150 = 370.
	 */
	private void executeSessionDetailsRoutine(final ArrayList<ImageButton> chart, final int j, final int chosen, final int[] animDistance, final int animDuration, final ArrayList<PushUpsContainer> results, int offset)
	{
		TranslateAnimation translate;
		int[] location = new int[2];
		// The position in the window before moving decides how far each bar must travel.
		chart.get(j).getLocationInWindow(location);
		if(j != chosen)
		{
			if(j < chosen)
			{
				translate = new TranslateAnimation(0, -location[0]- convert(100), 0, 0);
				animDistance[j] = -location[0] - convert(100);
			}
			else
			{
				translate = new TranslateAnimation(0, this.getResources().getDisplayMetrics().widthPixels - location[0] + convert(100), 0, 0);
				animDistance[j] = this.getResources().getDisplayMetrics().widthPixels - location[0] + convert(100);
			}
			translate.setStartOffset(offset);
		}
		else
		{
			translate = new TranslateAnimation(0, -location[0], 0, 0);
			animDistance[j] = -location[0];
			// The chosen bar waits one animation length so it moves only after the others are
			// gone.
			translate.setStartOffset(animDuration + offset);
			
			translate.setAnimationListener(new AnimationListener()
			{
				
				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onAnimationEnd(Animation animation)
				{
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					final Popup resultPopup = new Popup(PushUpsResult.this, PushUpsResult.this.mainLayout, 0, metrics.heightPixels - convert(150), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					RelativeLayout view = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.session_details, null);
					
					// The last child of the inflated details layout receives the workout bars; it
					// is kept in a field because loadChart passes it to each InfoPopup.
					chartWorkoutLayout = (LinearLayout) view.getChildAt(view.getChildCount() - 1);
									
					ArrayList<PushUpsContainer> workoutList = new ArrayList<PushUpsContainer>();
					int sessionPushups = 0;
					int maxPushups = 0;
					int totalTime = 0;
					float bestSpeed = 0;
					for(Workout w : ((Session)results.get(j)).getWorkouts())
					{
						workoutList.add(w);
						sessionPushups += w.getPushUpCount();
						totalTime += w.getTimeMillis();
						if(w.getPushUpCount() > maxPushups)
						{
							maxPushups = w.getPushUpCount();
						}
						// Speed per second is count per millisecond times 1000: 20 push-ups in
						// 8000 ms give 2.5.
						if((float)w.getPushUpCount() / (float)w.getTimeMillis() * 1000f > bestSpeed)
						{
							bestSpeed = (float)w.getPushUpCount() / (float)w.getTimeMillis() * 1000f;
						}
					}
					
					// Workout bars are scaled against the largest workout of this session.
					PushUpsResult.this.graph(PushUpsResult.this.chartWorkoutLayout.getContext(), PushUpsResult.this.chartWorkoutLayout, workoutList, maxPushups);
					
					((TextView)view.findViewById(R.id.session_date)).setText(((Session)results.get(j)).getDate());
					((TextView)view.findViewById(R.id.session_pushups)).setText(String.valueOf(sessionPushups));
					((TextView)view.findViewById(R.id.session_time)).setText(String.valueOf((float)totalTime / 1000f) + " s");
					((TextView)view.findViewById(R.id.session_records)).setText("\u2022Count record: " + maxPushups + " pushups\n" +
																				"\u2022Speed record: " + String.format("%.2f", bestSpeed) + " pushups/s");
					
					int left = chartSessionLayout.getChildAt(0).getRight() / 2 + convert(30);
					
					resultPopup.customize(metrics.widthPixels - left, metrics.heightPixels, left, 0, Gravity.LEFT, view);
					
					resultPopup.setOnClickListenerButton1(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							// Closing reverses the opening: each bar travels from its saved
							// distance back to 0, the chosen bar first and the others one
							// animation length later.
							for(int k = 0; k < chart.size(); k++)
							{
								TranslateAnimation translate = new TranslateAnimation(animDistance[k], 0, 0, 0);          
						        translate.setFillAfter(true);
						        translate.setDuration(animDuration);
						        if(k != j)
						        	translate.setStartOffset(animDuration);
							    chart.get(k).startAnimation(translate);
							}
							// Clearing the flag restores bar toasts and month swipes.
							longClickFired = false;
							if(PushUpsResult.this.tutorialEnabled)
							{
								GlobalControls.setTutorialState(GlobalControls.getTutorialState() + 1);
								Tutorial.show(PushUpsResult.this);
							}
						}
					});
					
					resultPopup.show("Session details", "Close");
					
				}
			});
		}
		// fillAfter keeps each bar drawn at its end position, since a view animation does not move
		// the view itself.
		translate.setDuration(animDuration);          
		translate.setFillAfter(true);
	    chart.get(j).startAnimation(translate);
	}
	
	/**
	 * Converts sp to pixels with the display metrics, so both density and font scale count: at
	 * density 2 and font scale 1, 30 sp give 60 px.
	 */
	public int convert(int sp)
	{
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}
	
	
	/**
	 * After confirmation, deletes the shown month's results file, rebuilds the three records from
	 * all remaining results files, saves them, then collapses the bars and offers a popup that
	 * closes the screen.
	 */
	@SuppressLint("NewApi")
	public void reset(View view)
	{
		final Popup dialog = new Popup(this, this.mainLayout, 0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setOnClickListenerButton1(new OnClickListener()
		{
			public void onClick(View v)
			{
				File f = new File(Constants.app_data_path + getCurrentMonthFileName(PushUpsResult.this.month, PushUpsResult.this.year));
				// delete returns false when the file cannot be removed, which only shows the
				// failure toast.
				if(f.delete())
				{
					GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
					int newSessionRecord = 0;
					int newWorkoutRecord = 0;
					float newSpeedRecord = 0;
					
					File[] files = (new File(Constants.app_data_path)).listFiles();
					for(File file : files)
					{
						// Splitting on spaces and dots turns a results file name into "results",
						// "date", month, year, "txt"; any file with a "date" token is read as
						// results.
						StringTokenizer tok = new StringTokenizer(file.getName(), " .");
						while(tok.hasMoreTokens())
						{
							if(tok.nextToken().equals("date"))
							{
								Session.SessionReader reader = new Session.SessionReader(Constants.app_data_path + file.getName());
								
								
								Session s = null;
								do
								{
									// Reset each pass so a read that throws ends the loop like the
									// end of the file.
									s = null;
									try
									{
										s = reader.readNextSession();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									if(s == null)
										break;
									
									int sessionCount = 0;
									
									for(Workout w : s.getWorkouts())
									{
										sessionCount += w.getPushUpCount();
										int cnt = w.getPushUpCount();
										if(cnt > newWorkoutRecord)
										{
											newWorkoutRecord = cnt;
										}
										// Per-millisecond speed, multiplied by 1000 below to match
										// the stored per-second record.
										float crtSpeed = (float)cnt / (float)w.getTimeMillis();
										if(1000f * crtSpeed > newSpeedRecord)
										{
											newSpeedRecord = 1000f * crtSpeed;
										}
									}
									if(sessionCount > newSessionRecord)
										newSessionRecord = sessionCount;
								}
								while(true);
								// Stops scanning the tokens of this name once its sessions are
								// read.
								break;
							}
						}
					}
					
					// The old records are replaced outright, so with no results files left all
					// three become 0.
					g.change(GeneralInfo.RECORD_COUNT_SESSION, newSessionRecord);
					g.change(GeneralInfo.RECORD_COUNT_WORKOUT, newWorkoutRecord);
					g.change(GeneralInfo.RECORD_SPEED, newSpeedRecord);
					g.update();
					
					boolean set = false;
					for(final ImageView x : mainChart)
					{
						ScaleAnimation anim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
						anim.setDuration(500);
						anim.setFillAfter(true);
						// Only the first bar's animation gets a listener, so the completion popup
						// opens once.
						if(!set)
						{
							anim.setAnimationListener(new AnimationListener() 
							{
								@Override
			                    public void onAnimationStart(Animation animation) 
			                    {
								}
								@Override
			                    public void onAnimationRepeat(Animation animation) 
								{
			                    }
								@Override
			                    public void onAnimationEnd(Animation animation) 
								{
									final Popup complete = new Popup(PushUpsResult.this, PushUpsResult.this.mainLayout, 0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									complete.setOnClickListenerButton1(new View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											PushUpsResult.this.finish();
										}
									});
									complete.show("Reset complete.", "Close");
								}
							});
							set = true;
						}
						x.startAnimation(anim);
					}
				}
				else
				{
					Toast.makeText(PushUpsResult.this, "Failed to reset!", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		dialog.show("Are you sure do you want to reset?", "Yes", "Cancel");
	}
	
	/**
	 * After confirmation, returns to the workout screen asking for a new session; the flag travels
	 * as a string because onCreate parses strings.
	 */
	public void newSession(View view)
	{
		Popup popup = new Popup(this, mainLayout, 0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setOnClickListenerButton1(new OnClickListener()
		{
			public void onClick(View arg0)
			{
			    Intent push_ups_main = new Intent(PushUpsResult.this, PushUpsMain.class);
			    push_ups_main.putExtra(Constants.workout_type_message, Constants.workout_simple);
			    push_ups_main.putExtra(Constants.new_session_message, String.valueOf(true));
			    PushUpsResult.this.startActivity(push_ups_main);
			    PushUpsResult.this.finish();
			}
		});
		popup.show("Are you sure do you want to finish this session?", "Yes", "No");
	}
	
	/**
	 * Starts the next workout with no confirmation; "false" makes its result join the current
	 * session.
	 */
	public void newWorkout(View view)
	{

	    Intent push_ups_main = new Intent(this, PushUpsMain.class);
	    push_ups_main.putExtra(Constants.workout_type_message, Constants.workout_simple);
	    push_ups_main.putExtra(Constants.new_session_message, String.valueOf(false));
	    this.startActivity(push_ups_main);
	    this.finish();
	}
	
	/**
	 * Display-only screens close at once; otherwise, after confirmation, a logged-in user gets a
	 * snapshot of the chart and a message passed to the sharing screen, and this screen closes
	 * either way.
	 */
	public void done(View view)
	{
		if(viewOnly)
		{
			finish();
		}
		else
		{
			final Popup popup = new Popup(this, mainLayout, 0, 0, convert(400), LayoutParams.WRAP_CONTENT);
			popup.setOnClickListenerButton1(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					if(GlobalControls.getFacebookLoggedIn())
					{
						// The chart is hidden and given a background before the drawing cache is
						// built from it.
						chartSessionLayout.setVisibility(View.INVISIBLE);
						chartSessionLayout.setBackgroundResource(R.drawable.background_main);
						
						// In the snapshot the last bar, the newest session, gets the workout
						// image.
						int n = chartSessionLayout.getChildCount();
						((ImageView)chartSessionLayout.getChildAt(n - 1)).setImageResource(R.drawable.rectangle_workout);
						
						chartSessionLayout.setDrawingCacheEnabled(true);
						chartSessionLayout.buildDrawingCache();
						
						// The snapshot is scaled to 400 × 200 px without filtering.
						Bitmap image = Bitmap.createScaledBitmap(chartSessionLayout.getDrawingCache(), 400, 200, false);
						
																						
						Intent facebook = new Intent(PushUpsResult.this, Facebook.class);
						// Default message, replaced below when records were beaten.
						String message = Facebook.getUserName() + " completed " + actualSessionCount + " push ups in " + String.format("%.2f", (float)totalTime / 1000f) + " seconds in this session!";
						int nrRecords = 0;
						String heshe = "";
						String hisher = "";
						
						// Any gender value other than the two checked leaves both pronouns empty.
						if(Facebook.getUserGender().equals("male"))
						{
							heshe = "he";
							hisher = "his";
						}
						
						if(Facebook.getUserGender().equals("female"))
						{
							heshe = "she";
							hisher = "her";
						}
						
						// showRecords sets each beaten record to the current value and marks it
						// beaten; a value that only ties the record is not marked.
						if(actualWorkoutCount == recordCountWorkout && actualWorkoutBeat)
						{
							message = Facebook.getUserName() + " beat " + hisher + " workout count record: " + actualWorkoutCount + "push-ups!";
							nrRecords++;
						}
						
						// With the workout record also beaten, the message names both records.
						if(actualSessionCount == recordCountSession && actualSessionBeat)
						{
							if(nrRecords == 0)
								message = Facebook.getUserName() + " beat " + hisher + " session count record: " + actualSessionCount + "push-ups!";
							else
								message = Facebook.getUserName() + " beat " + hisher + " two records: workout count (" + actualWorkoutCount + " push-ups) and session count(" + actualSessionCount + " push-ups)!";
							
							nrRecords++;
						}
						
						// Exact float equality holds when the speed record was beaten, because
						// showRecords stored it from this same expression.
						if((float)(actualWorkoutCount) / (float)(actualTime) * 1000f == recordSpeed && actualSpeedBeat)
						{
							// The record count so far picks the wording: one speed record alone,
							// two records naming which pair, or all three.
							if(nrRecords == 0)
								message = Facebook.getUserName() + " beat " + hisher + " speed record: " + String.format("%.2f", recordSpeed) + " push-ups/s!";
							else if(nrRecords == 1)
							{
								if(actualSessionCount == recordCountSession && actualSessionBeat)
									message = Facebook.getUserName() + " beeat " + hisher + " two records: session count (" + actualSessionCount + " push-ups) and speed count(" + String.format("%.2f", recordSpeed) + " push-ups/s)!";
								else
									message = Facebook.getUserName() + " beat " + hisher + " two records: workout count (" + actualWorkoutCount + " push-ups) and speed count(" + String.format("%.2f", recordSpeed) + " push-ups/s)!";
							}
							else
							{
								message = Facebook.getUserName() + " is amazing, " + heshe + " beat three records: session count (" + actualSessionCount + " push-ups), workout count (" + actualWorkoutCount + " push-ups) " +
										  " and speed count(" + String.format("%.2f", recordSpeed) + " push-ups/s)!";									
							}
						}
						facebook.putExtra(Constants.facebook_message, message);
						GlobalControls.setFacebookChart(image);
						
						startActivity(facebook);
					}
					// The screen closes whether or not anything was shared.
					finish();
				}
			});
			popup.show("Are you sure do you want to finish this session?", "Yes", "No");
		}
	}
	
	/**
	 * Reads sessions until the reader returns null or throws; a throw keeps the sessions read so
	 * far.
	 */
	private ArrayList<PushUpsContainer> loadAllResults(String filename)
	{
		ArrayList<PushUpsContainer> results = new ArrayList<PushUpsContainer>();
		Session.SessionReader reader = new Session.SessionReader(Constants.app_data_path + filename);
		
		Session s;
		do
		{
			s = null;
			try
			{
				s = reader.readNextSession();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(s == null)
				break;
			results.add(s);
		}
		while(true);
		return results;
	}

	/**
	 * Builds a sentence listing the beaten records in the order workout, session, speed.
	 * recordCount starts at 1 and grows by one per record, choosing each record's wording and
	 * ending at 3 for a double or 4 for a triple. Example with workout and session beaten:
	 * "Congratulations N, you just broke your workout record: 25 pushups! Well done! You also
	 * broke your session record: 60 pushups!That is a double record!"
	 */
	@Override
	public void onInit(int status) 
	{
		if (status == TextToSpeech.SUCCESS) 
		{
			myTTS.setLanguage(Locale.UK);
			myTTS.setSpeechRate(1f);
			String sentence = "Congratulations " + myName + ", ";
			int recordCount = 1;
			if(actualWorkoutCount == recordCountWorkout && nrRecords > 0 && actualWorkoutBeat)
			{
				// recordCount is still 1 here, so only the first wording can apply.
				if(recordCount == 1)
					sentence += "you just broke your workout record: " + actualWorkoutCount + " pushups!";
				if(recordCount == 2)
					sentence += " Well done! You also broke your workout record: " + actualWorkoutCount + " pushups!";
				if(recordCount == 3)
					sentence += " You are amazing! You also broke your workout record: " + actualWorkoutCount + " pushups!";
				recordCount++;
			}
			
			if(actualSessionCount == recordCountSession && nrRecords > 0 && actualSessionBeat)
			{
				if(recordCount == 1)
					sentence += "you just broke your session record: " + recordCountSession + " pushups!";
				if(recordCount == 2)
					sentence += " Well done! You also broke your session record: " + recordCountSession + " pushups!";
				if(recordCount == 3)
					sentence += " You are amazing! You also broke your session record: " + recordCountSession + " pushups!";
				recordCount++;
			}
			
			if((float)(actualWorkoutCount) / (float)(actualTime) * 1000f == recordSpeed && nrRecords > 0 && actualSpeedBeat)
			{
				// English formatting keeps a decimal point in the spoken speed whatever the device
				// locale.
				String speedText = String.format(Locale.ENGLISH, "%.2f", recordSpeed);
				if(recordCount == 1)
					sentence += "you just broke your speed record: " + speedText + " pushups per second!";
				if(recordCount == 2)
					sentence += " Well done! You also broke your speed record: " + speedText + " pushups per second!";
				if(recordCount == 3)
					sentence += " You are amazing! You also broke your speed record: " + speedText + " pushups per second!";
				recordCount++;
			}
			
			if(recordCount == 3)
				sentence += "That is a double record!";
			if(recordCount == 4)
				sentence += "That is a triple record!";
			
			if(recordCount > 1)
			{
				// In tutorial mode a short fixed sentence replaces the detailed one.
				if(this.tutorialEnabled)
				{
					speak("Congratulations " + myName + ",  you broke records today!");
				}
				else
				{
					speak(sentence);
				}
			}
		}
	}
	
	/**
	 * Speaks only when voice is enabled; QUEUE_FLUSH drops any speech still queued.
	 */
	private void speak(String speech)
	{
		if(voiceEnabled)
		{
			myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	/**
	 * The speech-data check result creates the engine whatever its result code; codes owned by the
	 * current Settings go to it; any other code opens the speech-data installer.
	 */
	@Override
	protected void onActivityResult(int requestedCode, int resultCode, Intent data)
	{
		if (requestedCode == MY_DATA_CHECK_CODE)
		{
			myTTS = new TextToSpeech(this, this);
		}
		else if(settings.containsRequestCode(requestedCode))
		{
			settings.onActivityResult(requestedCode, resultCode, data);
		}
		else
		{
			Intent installTTSIntent = new Intent();
			installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installTTSIntent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The reset menu appears only when the shown month has data.
		if(all_results.size() != 0)
		{
			getMenuInflater().inflate(R.menu.results_menu, menu);
		}
		
		getMenuInflater().inflate(R.menu.activity_push_ups_menu, menu);
		
		this.menu = menu;
		
		Settings.updateSettings(menu);
		
		return true;
	}  
	
	/**
	 * A fresh Settings handles the item when its inflate returns true; otherwise the reset item
	 * opens the reset dialog and the platform handles the rest.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		this.settings = new Settings(findViewById(R.id.activity_layout_result), this, item);
		
		Settings.updateSettings(menu);
		
		boolean ret = false;
		
		if(this.settings.inflate())
		{
			ret = true;
		}
		else
		{
			if(item.getItemId() == R.id.results_menu)
			{
				reset(null);
			}
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
    }

	/**
	 * Reads the stored records and, when this workout beats any of them, shows one popup row per
	 * beaten record with new and old values, stores the new value and marks it beaten. Example: a
	 * workout record of 20 beaten by 25 shows 25 over 20 and saves 25.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void showRecords()
	{
	    GeneralInfo g = new GeneralInfo(Constants.app_data_path + "infos.txt");
		// A missing entry makes the unboxing throw.
		this.recordCountSession = (Integer)g.read(GeneralInfo.RECORD_COUNT_SESSION);
		this.recordCountWorkout = (Integer)g.read(GeneralInfo.RECORD_COUNT_WORKOUT);
		this.recordSpeed = (Float)g.read(GeneralInfo.RECORD_SPEED);
		this.myName = (String)g.read(GeneralInfo.NAME);
		
		// Push-ups per second of this workout: 25 in 10000 ms give 2.5.
		Float actualSpeed = (float)actualWorkoutCount / (float)actualTime * 1000f;
		
	    // The popup and all record updates happen only when at least one record is beaten.
	    if(this.actualWorkoutCount > this.recordCountWorkout || this.actualSessionCount > this.recordCountSession || actualSpeed > this.recordSpeed)
	    {   
	    	// Incremented once here and once more per session or workout record, so it is non-zero
	    	// exactly when a record was beaten.
	    	this.nrRecords++;
	    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    int screenWidth = display.getWidth();
		    int screenHeight = display.getHeight();
		    final Popup cheers = new Popup(this, mainLayout, 0, screenHeight - convert(150), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    
		    // In tutorial mode closing the popup continues the tutorial.
		    if(this.tutorialEnabled)
		    {
			    cheers.setOnClickListenerButton1(new OnClickListener() 
			    {
					@Override
					public void onClick(View v) 
					{
						Tutorial.show(PushUpsResult.this);
					}
				});
		    }
	    
		    LinearLayout view = (LinearLayout)((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_records_popup, null);
			if(this.actualSessionCount > this.recordCountSession)
			{
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_records_popup_session);

				layout.setVisibility(View.VISIBLE);
				
				((TextView)view.findViewById(R.id.textViewNewRecordSession)).setText(String.valueOf(actualSessionCount));
				((TextView)view.findViewById(R.id.textViewOldRecordSession)).setText(String.valueOf(recordCountSession));
				recordCountSession = actualSessionCount;
				g.change(GeneralInfo.RECORD_COUNT_SESSION, recordCountSession);
				nrRecords++;
				
				// X scales from 0 to 1 anchored on the left, so each line grows rightward over one
				// second; fill-before keeps it hidden until it starts.
				ScaleAnimation scale = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);      
	            scale.setDuration(1000);      
	            scale.setFillEnabled(true);
	            scale.setFillBefore(true);
	            scale.setFillAfter(true);
	            view.findViewById(R.id.view_records_line01).startAnimation(scale);
	            ScaleAnimation scale1 = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);      
	            scale1.setDuration(1000);      
	            scale1.setFillEnabled(true);
	            scale1.setFillBefore(true);
	            scale1.setFillAfter(true);
	            view.findViewById(R.id.view_records_line1).startAnimation(scale1);
	            
	            actualSessionBeat = true;
			}
			if(this.actualWorkoutCount > this.recordCountWorkout)
			{
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_records_popup_workout);
				
				layout.setVisibility(View.VISIBLE);
				
				((TextView)view.findViewById(R.id.textViewNewRecordWorkout)).setText(String.valueOf(actualWorkoutCount));
				((TextView)view.findViewById(R.id.textViewOldRecordWorkout)).setText(String.valueOf(recordCountWorkout));
				recordCountWorkout = actualWorkoutCount;
				g.change(GeneralInfo.RECORD_COUNT_WORKOUT, recordCountWorkout);
				nrRecords++;
				ScaleAnimation scale = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);      
	            scale.setDuration(1000);      
	            scale.setFillEnabled(true);
	            scale.setFillBefore(true);
	            scale.setFillAfter(true);
	            view.findViewById(R.id.view_records_line02).startAnimation(scale);
	            ScaleAnimation scale1 = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);      
	            scale1.setDuration(1000);      
	            scale1.setFillEnabled(true);
	            scale1.setFillBefore(true);
	            scale1.setFillAfter(true);
	            view.findViewById(R.id.view_records_line2).startAnimation(scale1);
	            
	            actualWorkoutBeat = true;

			}
			if(actualSpeed > this.recordSpeed)
			{
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_records_popup_speed);
				
				layout.setVisibility(View.VISIBLE);
				
				((TextView)view.findViewById(R.id.textViewNewRecordSpeed)).setText(String.format("%.2f", actualSpeed));
				((TextView)view.findViewById(R.id.textViewOldRecordSpeed)).setText(String.format("%.2f", recordSpeed));
				// Recomputed with the same expression as actualSpeed, so the equality tests in
				// done and onInit match.
				this.recordSpeed = (float)actualWorkoutCount / (float)actualTime * 1000f;
				g.change(GeneralInfo.RECORD_SPEED, recordSpeed);
				
				ScaleAnimation scale = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);      
	            scale.setDuration(1000);      
	            scale.setFillEnabled(true);
	            scale.setFillBefore(true);
	            scale.setFillAfter(true);
	            view.findViewById(R.id.view_records_line03).startAnimation(scale);
	            
	            actualSpeedBeat = true;
			}
			
			// One update writes every changed record.
			g.update();
			cheers.customize(screenWidth, screenHeight, 0, 0, Gravity.LEFT, view);
		    cheers.show("Close window", "OK");
		}
	}
	
	/**
	 * Touches that no child consumed go to the swipe detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return swipeGestureListener.getGestureDetector().onTouchEvent(event);
	}
	
	/**
	 * Moves to the nearest later month that has a results file, ignored while session details are
	 * open. Months compare as month + 12 × year, e.g. month 11 of year Y is 12Y + 11 and month 2
	 * of Y + 1 is 12Y + 14, so the latter is chosen.
	 */
	private void loadNextMonth()
	{
		if(!longClickFired)
		{
			File root = new File(Constants.app_data_path);
		    File[] files = root.listFiles();
		    
		    // Start value above any month index the file names are expected to give.
		    int minMonth = 1000000;
		    int crtSelectedMonth = month + 12 * year;
		    int oldMonth = month;
		    int oldYear = year;
			for(File file : files)
			{
				StringTokenizer tok = new StringTokenizer(file.getName(), " .");
				while(tok.hasMoreTokens())
				{
					if(tok.nextToken().equals("date"))
					{
						int month = Integer.parseInt(tok.nextToken());
						int year = Integer.parseInt(tok.nextToken());
						month = month + year * 12;
						if(month <= minMonth && month > crtSelectedMonth)
						{
							minMonth = month;
							this.month = minMonth - 12 * year;
							this.year = year;
						}
					}
				}
			}
			
			// No later file leaves month and year unchanged, so nothing happens.
			if(this.month == oldMonth && this.year == oldYear)
				return;
			
			String filename = getCurrentMonthFileName(this.month, this.year);
			
			all_results = this.loadAllResults(filename);
			// An empty file for the target month hands off to the opposite direction;
			// loadPreviousMonth does the same in reverse, so two adjacent empty month files make
			// each call the other.
			if(all_results.size() == 0)
			{
				loadPreviousMonth();
				return;
			}
			
			boolean set = false;
			final TextView info;
			// Old bars slide one width left in 250 ms; only the first bar's listener removes them,
			// rescales and draws the new month entering from the right.
			for(final ImageView x : mainChart)
			{
				TranslateAnimation anim = new TranslateAnimation(
						 	 Animation.RELATIVE_TO_SELF, 0,
			                 Animation.RELATIVE_TO_SELF, -1f,
			                 Animation.RELATIVE_TO_SELF, 0,
			                 Animation.RELATIVE_TO_SELF, 0); 
				anim.setDuration(250);
				anim.setFillAfter(true);
				if(!set)
				{
					anim.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							ungraph(chartSessionLayout, mainChart);
							refreshMaxSession();
							graph(PushUpsResult.this, chartSessionLayout, all_results, max_session, 1);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
					});
					set = true;
				}
				x.startAnimation(anim);
			}	
			// The date label slides out left, takes the new text when done, then slides in from
			// the right.
			info = (TextView)findViewById(R.id.textview_results_date);
			TranslateAnimation anim = new TranslateAnimation(
				 Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);          
			anim.setDuration(200);
			anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
				}
				@Override
				public void onAnimationEnd(Animation animation) 
				{
		             info.setText("-" + PushUpsResult.this.month + " " + PushUpsResult.this.year + "-");
		             TranslateAnimation anim = new TranslateAnimation(
							 Animation.RELATIVE_TO_SELF, 1f,
				             Animation.RELATIVE_TO_SELF, 0f,
				             Animation.RELATIVE_TO_SELF, 0,
				             Animation.RELATIVE_TO_SELF, 0); 
		             anim.setDuration(200);
		             info.startAnimation(anim);
				}
			});
			info.startAnimation(anim);
		}
	}
	
	/**
	 * Mirror of loadNextMonth: moves to the nearest earlier month with a results file, bars
	 * leaving to the right in 300 ms and the new ones entering from the left.
	 */
	private void loadPreviousMonth()
	{
		if(!longClickFired)
		{
			File root = new File(Constants.app_data_path);
		    File[] files = root.listFiles();
		    
		    // 0 is below any month index, so any earlier file can win.
		    int maxMonth = 0;
		    int oldMonth = month;
		    int oldYear = year;
		    int crtSelectedMonth = month + 12 * year;
			for(File file : files)
			{
				StringTokenizer tok = new StringTokenizer(file.getName(), " .");
				while(tok.hasMoreTokens())
				{
					if(tok.nextToken().equals("date"))
					{
						int month = Integer.parseInt(tok.nextToken());
						int year = Integer.parseInt(tok.nextToken());
						month = month + year * 12;
						if(month >= maxMonth && month < crtSelectedMonth)
						{
							maxMonth = month;
							this.month = maxMonth - 12 * year;
							this.year = year;
						}
					}
				}
			}
			
			if(this.month == oldMonth && this.year == oldYear)
				return;
			
			String filename = getCurrentMonthFileName(this.month, this.year);

			all_results = this.loadAllResults(filename);
			if(all_results.size() == 0)
			{
				loadNextMonth();
				return;
			}
			
			boolean set = false;
			final TextView info;
			for(final ImageView x : mainChart)
			{
				TranslateAnimation anim = new TranslateAnimation(
						 	 Animation.RELATIVE_TO_SELF, 0,
			                 Animation.RELATIVE_TO_SELF, 1f,
			                 Animation.RELATIVE_TO_SELF, 0,
			                 Animation.RELATIVE_TO_SELF, 0); 
				anim.setDuration(300);
				anim.setFillAfter(true);
				if(!set)
				{
					anim.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							ungraph(chartSessionLayout, mainChart);
							refreshMaxSession();
							graph(PushUpsResult.this, chartSessionLayout, all_results, max_session, -1);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
					});
					set = true;
				}
				x.startAnimation(anim);
			}
			
			info = (TextView)findViewById(R.id.textview_results_date);
			TranslateAnimation anim = new TranslateAnimation(
				 Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);          
			anim.setDuration(200);
			anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
				}
				@Override
				public void onAnimationEnd(Animation animation) 
				{
		             info.setText("-" + PushUpsResult.this.month + " " + PushUpsResult.this.year + "-");
		             TranslateAnimation anim = new TranslateAnimation(
							 Animation.RELATIVE_TO_SELF, -1f,
				             Animation.RELATIVE_TO_SELF, 0f,
				             Animation.RELATIVE_TO_SELF, 0,
				             Animation.RELATIVE_TO_SELF, 0); 
		             anim.setDuration(200);
		             info.startAnimation(anim);
				}
			});
			info.startAnimation(anim);
		}
	}
	
	/**
	 * Month and year are written without padding, e.g. "results date 3 Y.txt"; the month scans
	 * split this name back into its parts.
	 */
	private String getCurrentMonthFileName(int month, int year)
	{
		return "results date " + month + " " + year + ".txt";
	}
	
	/**
	 * Finds the results file with the largest month + 12 × year, moves month and year to it and
	 * returns its sessions. With no matching file both stay 0 and the name with 0 and 0 is read.
	 */
	private ArrayList<PushUpsContainer> getLastActiveMonth()
	{
		File root = new File(Constants.app_data_path);
	    File[] files = root.listFiles();
	    
	    int maxMonth = 0;
	    int maxYear = 0;
		for(File file : files)
		{
			StringTokenizer tok = new StringTokenizer(file.getName(), " .");
			while(tok.hasMoreTokens())
			{
				if(tok.nextToken().equals("date"))
				{
					int month = Integer.parseInt(tok.nextToken());
					int year = Integer.parseInt(tok.nextToken());
					// compare as a month count so a later year wins regardless of its month
					if(month + year * 12 >= maxMonth + maxYear * 12)
					{
						maxMonth = month;
						maxYear = year;
						this.month = maxMonth;
						this.year = maxYear;
					}
				}
			}
		}
	
		return this.loadAllResults("results date " + maxMonth + " " + maxYear + ".txt");
	}
	
	/**
	 * Each element is cast to Session, so all_results must hold sessions only. Totals of 30, 45
	 * and 20 give 45; an empty list gives 0.
	 */
	private void refreshMaxSession()
	{
		max_session = 0;
		for(PushUpsContainer s : all_results)
		{
			int sum = 0;
			for(Workout w : ((Session)s).getWorkouts())
			{
				sum += w.getPushUpCount();
			}
			if(sum > max_session)
			{
				max_session = sum;
			}
		}
	}
	
}
