/*
 * Tests the workout screen. The menu's buttons start a simple, endurance or speed workout. Sensor
 * readings and taps raise the shown and spoken count and the count file. Ending or resetting hands
 * the totals to the result screen or clears them. A small HTTP server on port 5555 serves a page
 * and the count file after the user accepts on the phone. workout, countFile and get are shared
 * helpers; each test opens with Phone.user so the menu has a stored name and records.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Jobs 5 to 8: the simple workout, the endurance and speed records, and the live count page.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
	
	@Before
	public void setUp() {
		Phone.setUp();
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	/**
	 * The Menu's "Begin workout", or "Break record" and the record type, then the sensor's first
	 * reading.
	 */
	static PushUpsMain workout(String... buttons) throws Exception {
		// The menu starts from an empty intent, so it relies on the name and records that
		// Phone.user stored.
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		for (String button : buttons)
			Phone.click(menu, button);
		PushUpsMain main = Phone.next(menu, PushUpsMain.class);
		// The first FAR reading sets the sensor's starting state before any Phone.pushUps call.
		Phone.proximity(Phone.FAR);
		return main;
	}
	
	static String countFile() throws Exception {
		// Only the first line is returned, or null when the file is empty.
		try (BufferedReader in = new BufferedReader(new FileReader(Constants.app_data_path + "count.txt"))) {
			return in.readLine();
		}
	}
	
	@Test
	public void simpleWorkoutCountsSensorAndTouchesAndEnds() throws Exception {
		Phone.user("Eve", 0, 0, 0f);
		PushUpsMain main = workout("Begin workout");
		
		Phone.pushUps(2);
		assertEquals("2", WelcomeMenuTest.text(main, R.id.sensor_feedback));
		assertEquals("2", Phone.lastSpoken());
		assertTrue(countFile().startsWith("2 "));
		
		// Tapping the layout counts one more, and idling 300 ms lets the view update: 2 from the
		// sensor plus 1 tap shows "3".
		main.findViewById(R.id.activity_layout_main).performClick();
		Phone.idle(300);
		assertEquals("3", WelcomeMenuTest.text(main, R.id.sensor_feedback));
		
		Phone.click(main, "End workout");
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(PushUpsResult.class.getName(), result.getComponent().getClassName());
		assertEquals("3", result.getStringExtra(Constants.pushups_count_message));
		// The time extra is only parsed, which fails with NumberFormatException unless it is a
		// whole number.
		Integer.parseInt(result.getStringExtra(Constants.pushups_time_message));
		assertEquals("true", result.getStringExtra(Constants.new_session_message));
		assertTrue(main.isFinishing());
	}
	
	@Test
	public void touchBeforeAnyProximityReadingCountsAPushUp() throws Exception {
		Phone.user("Eve", 0, 0, 0f);
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		Phone.click(menu, "Begin workout");
		PushUpsMain main = Phone.next(menu, PushUpsMain.class);
		main.findViewById(R.id.activity_layout_main).performClick();
		Phone.idle(300);
		assertEquals("1", WelcomeMenuTest.text(main, R.id.sensor_feedback));
	}
	
	@Test
	public void endingWithNoPushUpAsksFirstAndResetClearsTheCount() throws Exception {
		Phone.user("Eve", 0, 0, 0f);
		PushUpsMain main = workout("Begin workout");
		
		Phone.click(main, "End workout");
		assertTrue(Phone.screen(main).contains("0 pushups in this workout. Continue?"));
		// "No" keeps the workout open, so no result screen is started.
		Phone.click(main, "No");
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		
		Phone.pushUps(3);
		Phone.click(main, "Reset workout");
		Phone.click(main, "Yes");
		assertEquals("0", WelcomeMenuTest.text(main, R.id.sensor_feedback));
		// After the reset the file line begins with two zeros.
		assertTrue(countFile().startsWith("0 0 "));
	}
	
	@Test
	public void enduranceSetsTheWorkoutRecordAsGoalAndSaysHalfOfIt() throws Exception {
		Phone.user("Eve", 0, 10, 0f);
		PushUpsMain main = workout("Break record", "Endurance");
		assertEquals("Goal: 10 pushups", WelcomeMenuTest.text(main, R.id.textview_main_goal));
		
		// A record of 10 makes 5 the halfway mark, spoken on the fifth push-up.
		Phone.pushUps(5);
		assertEquals("Half of the record reached", Phone.lastSpoken());
	}
	
	@Test
	public void speedShowsTheRecordAsGoalAndTheSpeedFromTheTenthPushUp() throws Exception {
		Phone.user("Eve", 0, 0, 1.5f);
		PushUpsMain main = workout("Break record", "Speed");
		assertEquals("Goal: 1.50 pushups/s", WelcomeMenuTest.text(main, R.id.textview_main_goal));
		
		Phone.pushUps(9);
		// Up to the ninth push-up the speed stays at 0.00. At the tenth, after the sleep, the
		// stopwatch reads 1 s, so 10 / 1 = 10.00, which beats the 1.50 goal.
		assertEquals("Current speed: 0.00 pushups/s", WelcomeMenuTest.text(main, R.id.textview_main_status));
		// The stopwatch reads the wall clock, in whole seconds.
		Thread.sleep(1100);
		Phone.pushUps(1);
		assertEquals("Current speed: 10.00 pushups/s", WelcomeMenuTest.text(main, R.id.textview_main_status));
		assertEquals("Congratulations, you beat the speed record!", Phone.lastSpoken());
	}
	
	@Test
	public void liveCountPageAsksThePhoneAndServesPageAndCount() throws Exception {
		Phone.user("Eve", 0, 12, 1.5f);
		PushUpsMain main = workout("Begin workout");
		try (Socket socket = new Socket("127.0.0.1", 5555)) {
			socket.setSoTimeout(5000);
			String page = get(socket, "/");
			assertTrue(page, page.contains("<html>"));
			
			// The first request makes the phone ask; waitFor holds until the "Accept" button
			// appears.
			Phone.waitFor(main, "Accept");
			assertTrue(Phone.screen(main).contains("Incoming connection from 127.0.0.1"));
			Phone.click(main, "Accept");
			// Accepting writes "granted", the workout record 12 and the speed record 1.50 with two
			// decimals.
			assertEquals("granted 12 1.50", countFile());
			// The body is the file's bytes as they are, line endings included.
			assertEquals(new String(Files.readAllBytes(Paths.get(Constants.app_data_path + "count.txt")), StandardCharsets.UTF_8),
					get(socket, "/count.txt"));
		}
		
		// The phone is torn down and a new workout started, so the decline prompt comes fresh.
		Phone.tearDown();
		main = workout("Begin workout");
		try (Socket socket = new Socket("127.0.0.1", 5555)) {
			socket.setSoTimeout(5000);
			get(socket, "/count.txt");
			Phone.waitFor(main, "Decline");
			Phone.click(main, "Decline");
			// Declining writes only "decline" to the file.
			assertEquals("decline", countFile());
		}
		
		// Leaving the screen a while stops the server; coming back binds it again.
		Phone.controller(main).pause().stop();
		Phone.returnTo(main);
		try (Socket socket = new Socket("127.0.0.1", 5555)) {
			socket.setSoTimeout(5000);
			assertTrue(get(socket, "/").contains("<html>"));
		}
	}
	
	/**
	 * One request on the connection; checks that Content-Length matches the body and returns it.
	 */
	static String get(Socket socket, String path) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		InputStream in = socket.getInputStream();
		// Headers are read one byte at a time until the blank line, so none of the body is
		// consumed.
		String headers = "";
		while (!headers.endsWith("\r\n\r\n"))
			headers += (char) in.read();
		assertTrue(headers, headers.startsWith("HTTP/1.1 200 OK"));
		// The regex keeps only the digits after Content-Length: "Content-Length: 42" gives 42.
		// Without that header the whole text stays and parseInt throws.
		int length = Integer.parseInt(headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < length; i++)
			body.write(in.read());
		// A short timeout checks that nothing follows the body: either -1 from a closed connection
		// or a timeout passes. The 5000 ms timeout is then restored for the next request.
		socket.setSoTimeout(300);
		try {
			assertEquals("bytes past Content-Length", -1, in.read());
		} catch (java.net.SocketTimeoutException nothingMore) {
		}
		socket.setSoTimeout(5000);
		return body.toString("UTF-8");
	}
}
