package com.torvatra.push.ups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the parts of a phone that Robolectric leaves to whoever runs the app: media that plays, a
 * proximity sensor and its readings, answers to startActivityForResult, TextToSpeech's onInit, and
 * the activity that a startActivity brings up.
 */
class Phone {
	
	static final float NEAR = 0;
	static final float FAR = 8;
	
	private static Sensor proximity;
	/**
	 * Every controller a test started, and those that next() has already stopped. tearDown uses
	 * both so it never stops an activity twice.
	 */
	private static List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private static List<ActivityController<?>> stopped = new ArrayList<ActivityController<?>>();
	
	/**
	 * A new install: empty data folder, tutorial at its first step, media and a proximity sensor.
	 */
	static void setUp() {
		// Every media source reports 10000 ms long and a preparation delay of 0, so MediaPlayer
		// prepares without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Added before any activity starts, so an activity asking SensorManager for a proximity
		// sensor finds this one.
		shadowOf(sensorManager()).addSensor(proximity);
		File folder = new File(Constants.app_data_path);
		// listFiles returns null if the folder could not be made, and the loop below would then
		// throw.
		folder.mkdirs();
		for (File file : folder.listFiles())
			file.delete();
		GlobalControls.setTutorialState(0);
	}
	
	/**
	 * A user who has been through the first launch: name, records and totals, no conversion and
	 * no tutorial.
	 */
	static void user(String name, int sessionRecord, int workoutRecord, float speedRecord) {
		GeneralInfo info = new GeneralInfo(Constants.app_data_path + "infos.txt");
		info.add(GeneralInfo.NAME, name);
		info.add(GeneralInfo.RECORD_COUNT_SESSION, sessionRecord);
		info.add(GeneralInfo.RECORD_COUNT_WORKOUT, workoutRecord);
		info.add(GeneralInfo.RECORD_SPEED, speedRecord);
		info.add(GeneralInfo.TOTAL_PUSHUPS, 0);
		info.add(GeneralInfo.TOTAL_TIME, 0);
		info.update();
		GlobalControls.setConversionNeeded(false);
		GlobalControls.setTutorialEnabled(false);
	}
	
	/**
	 * Closes every screen that was started, as leaving the app does, so that the live count
	 * server frees its port.
	 */
	static void tearDown() {
		// Controllers in stopped skip pause and stop. Those next() already destroyed are skipped
		// by the isDestroyed check.
		for (ActivityController<?> controller : started) {
			if (!stopped.contains(controller))
				controller.pause().stop();
			if (!controller.get().isDestroyed())
				controller.destroy();
		}
		started.clear();
		stopped.clear();
	}
	
	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * Starts an activity as the system does, answers its TTS data check and lets its first frames
	 * run.
	 */
	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		started.add(controller);
		T activity = controller.get();
		// Done right after setup, while any TTS check request is still first in the queue.
		answerTtsCheck(activity);
		idle(100);
		return activity;
	}
	
	static ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : started)
			if (controller.get() == activity)
				return controller;
		// Only activities started through start() can be driven by these helpers.
		throw new AssertionError(activity + " was not started");
	}
	
	/**
	 * Brings up the activity that the given one started last, with the intent it sent; the given
	 * one pauses first, then stops, and is destroyed if it finished.
	 */
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is checked first, so a wrong screen fails the test before it is started.
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		ActivityController<?> previous = controller(from);
		// The order a phone uses: the old screen pauses, the new one starts and resumes, and only
		// then does the old one stop.
		previous.pause();
		T activity = start(expected, intent);
		previous.stop();
		stopped.add(previous);
		// A finished screen is destroyed. One that only went behind stays stopped for returnTo.
		if (from.isFinishing())
			previous.destroy();
		return activity;
	}
	
	/**
	 * The TTS engine answers the data check, then reports that it is ready.
	 */
	static void answerTtsCheck(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// Only peeked, so a queue without a TTS check is left for the test to read.
		ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
		if (request == null || !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(request.intent.getAction()))
			return;
		// Taken out of both queues, so the test's later getNextStartedActivity calls see the
		// activity's own intents, not the check.
		shadow.getNextStartedActivityForResult();
		shadow.getNextStartedActivity();
		shadow.receiveResult(request.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// onInit is called here, with SUCCESS, after the data check has passed.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}
	
	/**
	 * The screen that the activity started for a result answers: the activity stops while that
	 * screen is shown, comes back, and gets the result before it resumes.
	 */
	static void answer(Activity activity, Intent request, int resultCode, Intent data) {
		// restart() runs onRestart then onStart; the result arrives after that and before resume,
		// as on a phone.
		controller(activity).pause().stop().restart();
		shadowOf(activity).receiveResult(request, resultCode, data);
		controller(activity).resume();
		idle(1000);
	}
	
	/**
	 * The user comes back to an activity that another one covered and stopped.
	 */
	static void returnTo(Activity activity) {
		controller(activity).restart().resume();
		// No longer stopped, so tearDown will pause and stop it again.
		stopped.remove(controller(activity));
		idle(1000);
	}
	
	static String lastSpoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? null : shadowOf(tts).getLastSpokenText();
	}
	
	/**
	 * One proximity reading, as the sensor sends it: 0 when something is near, 8 when it is far.
	 */
	static void proximity(float value) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { value }).build());
		// Lets the app handle each reading before the next one arrives.
		idle(300);
	}
	
	/**
	 * Push-ups as the sensor sees them: the body comes near, then goes away.
	 */
	static void pushUps(int count) {
		for (int i = 0; i < count; i++) {
			proximity(NEAR);
			// One push-up is a near reading then a far one, so pushUps(3) sends six readings and
			// idles 1.8 s.
			proximity(FAR);
		}
	}
	
	/**
	 * Lets the main thread run for a while: animations, their listeners and posted callbacks.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	/**
	 * Waits, up to five seconds, for a text that another thread makes the screen show.
	 */
	static void waitFor(Activity activity, String text) throws InterruptedException {
		// At most 50 rounds of a 100 ms real sleep, for the other thread, and 100 ms of looper
		// time, for what it posts. On timeout this returns quietly and the caller's assert fails.
		for (int i = 0; i < 50 && !screen(activity).contains(text); i++) {
			Thread.sleep(100);
			idle(100);
		}
	}
	
	/**
	 * Clicks the visible view that shows the text, then lets its popup close.
	 */
	static void click(Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		if (button == null)
			throw new AssertionError("no visible \"" + text + "\" in " + screen(activity));
		button.performClick();
		idle(1000);
	}
	
	static View find(View view, String text) {
		// A hidden view hides all its children too.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
	
	/**
	 * Every visible text on the screen, popups included, one a line.
	 */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}
	
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
