/*
 * Exercises the results screen by starting it with the same intents the workout and menu screens
 * send, and checking what lands in the month files and infos.txt. Helpers write and read month
 * files with the app's own Session writer and reader, so the tests and the app share one file
 * format. Browsing is driven by real touch events: clicks and long clicks on chart bars, presses
 * and cancels on workout bars, and swipes that GestureDetector turns into month changes.
 * Phone.setUp gives each test an empty data folder, and Phone.user sets the records each scenario
 * needs.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Jobs 9 to 11: saving a workout and its records, browsing the months, and resetting one.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	
	private static final String INFOS = Constants.app_data_path + "infos.txt";
	
	@Before
	public void setUp() {
		Phone.setUp();
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	/**
	 * The intent that PushUpsMain's End workout sends.
	 */
	static Intent workoutResult(int count, int millis, boolean newSession) {
		// Every extra is sent as a string, so the count, the milliseconds and the new-session flag
		// arrive as text such as "6", "4000" and "true".
		return new Intent().putExtra(Constants.pushups_count_message, "" + count)
				.putExtra(Constants.pushups_time_message, "" + millis)
				.putExtra(Constants.new_session_message, "" + newSession);
	}
	
	/**
	 * The intent that the Menu's View results sends.
	 */
	static Intent viewResults() {
		// A zero workout that is not a new session, plus the view-mode extra; the tests that use
		// it expect browsing and nothing saved.
		return workoutResult(0, 0, false).putExtra(Constants.view_mode_message, "42");
	}
	
	/**
	 * The month, counted back from this one, as its file name's "M YYYY".
	 */
	static int[] monthsAgo(int months) {
		// Calendar.MONTH counts from 0, hence the +1; going back one month from January gives
		// month 12 of the previous year.
		Calendar cal = Calendar.getInstance();
		// Day 1 is set first so that subtracting months never has to clamp the day.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -months);
		return new int[] { cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) };
	}
	
	static File monthFile(int[] month) {
		// Must match the app's month file name, or readMonth and the existence checks look at the
		// wrong file.
		return new File(Constants.app_data_path + "results date " + month[0] + " " + month[1] + ".txt");
	}
	
	/**
	 * Writes one month's file with the app's own writer: each session is a list of push-up count
	 * and milliseconds pairs.
	 */
	static void writeMonth(int[] month, int[]... sessions) {
		// Each session gets its own writer on the month file and is finalized before the next, so
		// sessions end up in argument order.
		for (int[] workouts : sessions) {
			Session session = new Session();
			for (int i = 0; i < workouts.length; i += 2)
				session.addWorkout(new Workout(workouts[i], workouts[i + 1]));
			Session.SessionWriter writer = new Session.SessionWriter(monthFile(month).getPath());
			writer.writeSession(session, false);
			writer.finalizeSession();
		}
	}
	
	static ArrayList<Session> readMonth(int[] month) throws Exception {
		ArrayList<Session> sessions = new ArrayList<Session>();
		Session.SessionReader reader = new Session.SessionReader(monthFile(month).getPath());
		// Reads until the reader returns null, which ends the month's sessions.
		for (Session s; (s = reader.readNextSession()) != null; )
			sessions.add(s);
		return sessions;
	}
	
	static int bars(PushUpsResult result) {
		// One chart child per session of the shown month.
		return ((ViewGroup) result.findViewById(R.id.layout_res)).getChildCount();
	}
	
	static void swipe(PushUpsResult result, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up at a fixed height over 20 ms; GestureDetector sees a horizontal fling.
		// Going from 50 to 300 is a RIGHT swipe, going from 300 to 50 a LEFT one.
		result.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		result.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		result.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
		// Gives the month-change animation time to finish before the date and bars are read.
		Phone.idle(1500);
	}
	
	@Test
	public void workoutsAreSavedWithTotalsAndBeatenRecords() throws Exception {
		// Records: session 0, workout 10, speed 5 push-ups a second.
		Phone.user("Fay", 0, 10, 5f);
		// 6 push-ups in 4 s beat the session record of 0, but 6 does not beat 10 and 1.5 a second
		// does not beat 5, so only the session popup shows.
		PushUpsResult first = Phone.start(PushUpsResult.class, workoutResult(6, 4000, true));
		
		ArrayList<Session> sessions = readMonth(monthsAgo(0));
		assertEquals(1, sessions.size());
		assertEquals(6, sessions.get(0).getWorkouts().get(0).getPushUpCount());
		assertEquals(1, bars(first));
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_records_popup_session).getVisibility());
		assertEquals("6", WelcomeMenuTest.text(first, R.id.textViewNewRecordSession));
		assertEquals(View.GONE, first.findViewById(R.id.layout_records_popup_workout).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.layout_records_popup_speed).getVisibility());
		assertEquals("Congratulations Fay, you just broke your session record: 6 pushups!", Phone.lastSpoken());
		
		Phone.click(first, "OK");
		Phone.click(first, "New workout");
		Intent workout = shadowOf(first).getNextStartedActivity();
		// New workout carries on the same session, so the intent it sends says "false".
		assertEquals("false", workout.getStringExtra(Constants.new_session_message));
		
		// 12 in 3 s joins the session: totals 6 + 12 = 18 push-ups and 4000 + 3000 ms = 7 s. The
		// session record rises from 6 to 18 and the workout record from 10 to 12, while 4 a second
		// leaves speed at 5.
		PushUpsResult second = Phone.start(PushUpsResult.class, workoutResult(12, 3000, false));
		sessions = readMonth(monthsAgo(0));
		assertEquals(1, sessions.size());
		assertEquals(2, sessions.get(0).getWorkouts().size());
		GeneralInfo info = new GeneralInfo(INFOS);
		assertEquals(18, info.read(GeneralInfo.TOTAL_PUSHUPS));
		assertEquals(7, info.read(GeneralInfo.TOTAL_TIME));
		assertEquals(18, info.read(GeneralInfo.RECORD_COUNT_SESSION));
		assertEquals(12, info.read(GeneralInfo.RECORD_COUNT_WORKOUT));
		assertEquals(5f, info.read(GeneralInfo.RECORD_SPEED));
		assertEquals(View.VISIBLE, second.findViewById(R.id.layout_records_popup_workout).getVisibility());
		assertEquals("10", WelcomeMenuTest.text(second, R.id.textViewOldRecordWorkout));
	}
	
	@Test
	public void newWorkoutInAMonthWithoutSessionsStartsOneAndARecreatedScreenSavesItOnce() throws Exception {
		Phone.user("Fay", 0, 0, 0f);
		// The only stored session is last month's, so this month has no file when the workout
		// arrives.
		writeMonth(monthsAgo(1), new int[] { 4, 2000 });
		// Not a new session, yet this month has no session to join, so the screen must start one.
		PushUpsResult result = Phone.start(PushUpsResult.class, workoutResult(6, 4000, false));
		// Recreating the screen must not save the same workout again; one workout and a total of 6
		// show it was saved once.
		Phone.controller(result).recreate();
		Phone.idle(500);
		
		ArrayList<Session> sessions = readMonth(monthsAgo(0));
		assertEquals(1, sessions.size());
		assertEquals(1, sessions.get(0).getWorkouts().size());
		assertEquals(6, sessions.get(0).getWorkouts().get(0).getPushUpCount());
		assertEquals(6, new GeneralInfo(INFOS).read(GeneralInfo.TOTAL_PUSHUPS));
	}
	
	@Test
	public void browsingShowsSessionsDetailsAndOtherMonths() throws Exception {
		Phone.user("Fay", 0, 0, 0f);
		// This month: a session of 5 + 7 = 12 push-ups in 5000 + 4000 ms = 9.0 s, and a session of
		// 3. Two months back stays empty, so swiping from last month skips it.
		writeMonth(monthsAgo(0), new int[] { 5, 5000, 7, 4000 }, new int[] { 3, 2000 });
		writeMonth(monthsAgo(1), new int[] { 9, 9000 });
		writeMonth(monthsAgo(3), new int[] { 2, 1000 }, new int[] { 4, 2000 }, new int[] { 6, 3000 });
		
		PushUpsResult result = Phone.start(PushUpsResult.class, viewResults());
		assertEquals(2, bars(result));
		assertEquals(View.INVISIBLE, result.findViewById(R.id.new_session).getVisibility());
		
		ViewGroup chart = result.findViewById(R.id.layout_res);
		// A click on the first bar shows its session total in a toast.
		chart.getChildAt(0).performClick();
		assertEquals("12 Push ups in this session", ShadowToast.getTextOfLatestToast());
		
		// A long click opens the session's details; the idle lets the popup animation run.
		chart.getChildAt(0).performLongClick();
		Phone.idle(2000);
		assertEquals("12", WelcomeMenuTest.text(result, R.id.session_pushups));
		assertEquals("9.0 s", WelcomeMenuTest.text(result, R.id.session_time));
		ViewGroup workouts = result.findViewById(R.id.layout_workout_chart);
		assertEquals(2, workouts.getChildCount());
		long t = SystemClock.uptimeMillis();
		// The second workout, 7 push-ups in 4000 ms, is pressed; its info is shown as "7" and
		// "4.00s".
		workouts.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Phone.idle(500);
		ViewGroup details = (ViewGroup) workouts.getParent();
		String shown = null;
		View shownInfo = null;
		// The info view to check is the one with an animation that holds the count field; if
		// several match, the last one is kept.
		for (int i = 0; i < details.getChildCount(); i++) {
			View info = details.getChildAt(i);
			if (info.getAnimation() != null && info.findViewById(R.id.pushusps_info_count) != null) {
				shown = ((TextView) info.findViewById(R.id.pushusps_info_count)).getText() + " "
						+ ((TextView) info.findViewById(R.id.pushusps_info_time)).getText();
				shownInfo = info;
			}
		}
		assertEquals("7 4.00s", shown);
		// A parent that takes over the gesture sends a cancel, not a release.
		Animation pressed = shownInfo.getAnimation();
		// The cancel must start a new animation on the same info view, fading it out as a release
		// would.
		workouts.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		Phone.idle(500);
		Animation fading = shownInfo.getAnimation();
		assertNotSame("a cancel fades the info out", pressed, fading);
		workouts.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Phone.idle(500);
		assertNotSame("the next press shows it again", fading, shownInfo.getAnimation());
		Phone.click(result, "Close");
		
		// A RIGHT swipe goes one month back, to last month, and then past the empty month to three
		// months back; the LEFT swipe comes forward again.
		swipe(result, 50, 300);
		assertEquals("-" + monthsAgo(1)[0] + " " + monthsAgo(1)[1] + "-", WelcomeMenuTest.text(result, R.id.textview_results_date));
		assertEquals(1, bars(result));
		swipe(result, 50, 300);
		assertEquals("-" + monthsAgo(3)[0] + " " + monthsAgo(3)[1] + "-", WelcomeMenuTest.text(result, R.id.textview_results_date));
		assertEquals(3, bars(result));
		swipe(result, 300, 50);
		assertEquals("-" + monthsAgo(1)[0] + " " + monthsAgo(1)[1] + "-", WelcomeMenuTest.text(result, R.id.textview_results_date));
	}
	
	@Test
	public void emptyMonthOffersTheLastActiveOneOrSaysNothingWasDone() throws Exception {
		Phone.user("Fay", 0, 0, 0f);
		// With no month files at all, the screen says nothing has been done yet and Close finishes
		// it.
		PushUpsResult none = Phone.start(PushUpsResult.class, viewResults());
		assertTrue(Phone.screen(none).contains("No pushups have been done yet\n"));
		Phone.click(none, "Close");
		assertTrue(none.isFinishing());
		
		// Only a month two back has sessions, so the empty current month offers a way to jump
		// there.
		writeMonth(monthsAgo(2), new int[] { 4, 2000 }, new int[] { 8, 3000 });
		PushUpsResult result = Phone.start(PushUpsResult.class, viewResults());
		assertTrue(Phone.screen(result).contains("No pushups have been done yet this month"));
		Phone.click(result, "Last active month");
		assertEquals("-" + monthsAgo(2)[0] + " " + monthsAgo(2)[1] + "-", WelcomeMenuTest.text(result, R.id.textview_results_date));
		assertEquals(2, bars(result));
	}
	
	@Test
	public void resetDeletesTheShownMonthAndRecomputesTheRecords() throws Exception {
		// Records of 20, 15 and 4 come from this month's data: 15 + 5 = 20 push-ups, 15 in a
		// workout, 15 in 3.75 s = 4 a second.
		Phone.user("Fay", 20, 15, 4f);
		writeMonth(monthsAgo(0), new int[] { 15, 3750, 5, 5000 });
		// After the reset only last month remains. Its sessions total 6 + 4 = 10 and 8, its best
		// workout is 8, and its speeds are 3, 1 and 2 a second, so the records become 10, 8 and 3.
		writeMonth(monthsAgo(1), new int[] { 6, 2000, 4, 4000 }, new int[] { 8, 4000 });
		
		PushUpsResult result = Phone.start(PushUpsResult.class, viewResults());
		// The results menu item opens the reset confirmation; Yes deletes the month shown, here
		// the current one.
		shadowOf(result).clickMenuItem(R.id.results_menu);
		Phone.idle(500);
		Phone.click(result, "Yes");
		Phone.idle(1000);
		
		assertFalse(monthFile(monthsAgo(0)).exists());
		assertTrue(monthFile(monthsAgo(1)).exists());
		GeneralInfo info = new GeneralInfo(INFOS);
		assertEquals(10, info.read(GeneralInfo.RECORD_COUNT_SESSION));
		assertEquals(8, info.read(GeneralInfo.RECORD_COUNT_WORKOUT));
		assertEquals(3f, info.read(GeneralInfo.RECORD_SPEED));
		assertTrue(Phone.screen(result).contains("Reset complete."));
		Phone.click(result, "Close");
		assertTrue(result.isFinishing());
	}
}
