/*
 * Checks the one-time conversion of the old single results file into per-month files and totals,
 * starting from an old-version install that setUp builds. One test applies the conversion from the
 * welcome screen and checks the month files, infos.txt and the conversion flag, then that OK opens
 * the menu. The other cancels and checks that results.txt is left byte for byte as it was and no
 * month file appears. Phone.setUp and Phone.tearDown bracket each test, so neither data files nor
 * started screens carry over.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * Job 3: converting the old results.txt into month files and totals.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
	
	/**
	 * English month abbreviations indexed by Calendar.MONTH (0 is January), used to write each old
	 * session's date text.
	 */
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * Phone.setUp empties the data folder first, so this file holds only the sessions that setUp
	 * writes.
	 */
	private static final File RESULTS = new File(Constants.app_data_path + "results.txt");
	
	/**
	 * An install of the old version: infos.txt, no stored controls, and results.txt with sessions
	 * of two earlier months and of this one, written by the app's own writer.
	 */
	@Before
	public void setUp() {
		Phone.setUp();
		Phone.user("Jo", 0, 0, 0f);
		// Phone.user has just stored conversion-needed as false; removing the controls file clears
		// that, and the tests expect the welcome screen to offer the conversion.
		new File(Constants.app_data_path + "global_controls.txt").delete();
		// Five sessions: three months back 10 push-ups in 20 s; last month one session of 5 in 4 s
		// and 6 in 5 s plus one of 7 in 7 s; this month 8 in 6 s and 9 in 9 s. Two months back has
		// none.
		oldSession(3, new int[] { 10, 20000 });
		oldSession(1, new int[] { 5, 4000, 6, 5000 });
		oldSession(1, new int[] { 7, 7000 });
		oldSession(0, new int[] { 8, 6000 });
		oldSession(0, new int[] { 9, 9000 });
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	static void oldSession(int monthsAgo, int[] workouts) {
		Calendar cal = Calendar.getInstance();
		// Going to day 1 before subtracting months means no day-of-month clamping can occur, and
		// the date text always says day 1.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -monthsAgo);
		Session session = new Session(false);
		session.setDate("Mon " + MONTHS[cal.get(Calendar.MONTH)] + " 1 " + cal.get(Calendar.YEAR) + " 9:5");
		// Entries are read in count and milliseconds pairs, so the array must have an even length
		// or the last read goes out of bounds.
		for (int i = 0; i < workouts.length; i += 2)
			session.addWorkout(new Workout(workouts[i], workouts[i + 1]));
		// Each session gets its own writer on the same path; the later count of two sessions a
		// month relies on these writes adding to the file.
		Session.SessionWriter writer = new Session.SessionWriter(RESULTS.getPath());
		writer.writeSession(session, false);
		writer.finalizeSession();
	}
	
	@Test
	public void conversionWritesOneFileAMonthAndTheTotals() throws Exception {
		PushUpsWelcome welcome = Phone.start(PushUpsWelcome.class, WelcomeMenuTest.launcher());
		assertTrue(Phone.screen(welcome).contains("Old version detected. A conversion is required."));
		Phone.click(welcome, "Apply conversion");
		// The conversion finishes on another thread; waitFor gives it up to five seconds and does
		// not fail by itself, so the checks below are what catch an unfinished conversion.
		Phone.waitFor(welcome, "Conversion complete.");
		
		assertEquals(1, ResultsTest.readMonth(ResultsTest.monthsAgo(3)).size());
		assertEquals(2, ResultsTest.readMonth(ResultsTest.monthsAgo(1)).size());
		// The first session of last month is the one written with two workouts, so sessions keep
		// their written order.
		assertEquals(2, ResultsTest.readMonth(ResultsTest.monthsAgo(1)).get(0).getWorkouts().size());
		assertEquals(2, ResultsTest.readMonth(ResultsTest.monthsAgo(0)).size());
		assertFalse(ResultsTest.monthFile(ResultsTest.monthsAgo(2)).exists());
		GeneralInfo info = new GeneralInfo(Constants.app_data_path + "infos.txt");
		// 10 + 5 + 6 + 7 + 8 + 9 = 45 push-ups.
		assertEquals(45, info.read(GeneralInfo.TOTAL_PUSHUPS));
		// 20000 + 4000 + 5000 + 7000 + 6000 + 9000 ms = 51000 ms, stored as 51 seconds.
		assertEquals(51, info.read(GeneralInfo.TOTAL_TIME));
		assertEquals("Jo", info.read(GeneralInfo.NAME));
		assertFalse(GlobalControls.getConversionNeeded());
		
		Phone.click(welcome, "OK");
		assertEquals("Jo", Phone.next(welcome, PushUpsMenu.class).getIntent().getStringExtra(Constants.name_message));
	}
	
	@Test
	public void cancelOpensTheMenuAndLeavesTheOldFile() throws Exception {
		// Snapshot taken before the welcome screen starts, so any rewrite by the screen would show
		// up in the comparison.
		byte[] before = Files.readAllBytes(RESULTS.toPath());
		PushUpsWelcome welcome = Phone.start(PushUpsWelcome.class, WelcomeMenuTest.launcher());
		Phone.click(welcome, "Cancel");
		
		Phone.next(welcome, PushUpsMenu.class);
		assertArrayEquals(before, Files.readAllBytes(RESULTS.toPath()));
		assertFalse(ResultsTest.monthFile(ResultsTest.monthsAgo(0)).exists());
	}
}
