/*
 * Walks one user through the whole tutorial: welcome, menu, three workouts and their result
 * screens, then back to the menu. After each screen change, step checks that GlobalControls holds
 * the expected tutorial state and that the popup text is on screen, then presses its button. The
 * state climbs from 0 to 12 in order, so a missed click or sensor reading leaves it behind and the
 * next check fails. Phone.setUp and Phone.tearDown wrap the single test.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: the tutorial, walked from a new install to "Done!" as a new user does.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	
	@Before
	public void setUp() {
		Phone.setUp();
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	/**
	 * The step's popup is on screen with its text; its "Next >" is pressed.
	 */
	static void step(Activity activity, int state, String text, String button) {
		// The state is checked before the text, so a popup from the wrong step fails on the step
		// numbers rather than on a text mismatch.
		assertEquals(state, GlobalControls.getTutorialState());
		// The full screen text is the failure message, so a missing popup reports what was shown
		// instead.
		assertTrue(Phone.screen(activity), Phone.screen(activity).contains(text));
		Phone.click(activity, button);
	}
	
	@Test
	public void tourRunsFromANewInstallToDone() throws Exception {
		PushUpsWelcome welcome = Phone.start(PushUpsWelcome.class, WelcomeMenuTest.launcher());
		step(welcome, 0, "Congratulations, you've just installed", "Next >");
		((EditText) welcome.findViewById(R.id.enter_name)).setText("Kim");
		Phone.click(welcome, "Done");
		
		PushUpsMenu menu = Phone.next(welcome, PushUpsMenu.class);
		step(menu, 1, "Pushups are organized in sessions and workouts", "Next >");
		// While the tutorial is on, the results button is not clickable. Switching it off makes
		// the button clickable and clears the flag, and switching it back on lets the tour go on.
		assertFalse(menu.findViewById(R.id.view_results).isClickable());
		Phone.click(menu, "Tutorial enabled");
		assertTrue(menu.findViewById(R.id.view_results).isClickable());
		assertFalse(GlobalControls.getTutorialEnabled());
		Phone.click(menu, "Tutorial disabled");
		assertTrue(GlobalControls.getTutorialEnabled());
		Phone.click(menu, "Begin workout");
		
		PushUpsMain main = Phone.next(menu, PushUpsMain.class);
		// The first proximity reading comes before the step-2 check, as in WorkoutTest.workout.
		Phone.proximity(Phone.FAR);
		step(main, 2, "This app can count your pushups in two ways", "Next >");
		Phone.pushUps(5);
		Phone.click(main, "End workout");
		
		PushUpsResult result = Phone.next(main, PushUpsResult.class);
		// "OK" closes the result dialog first; only then is the step-3 popup checked.
		Phone.click(result, "OK");
		step(result, 3, "Now you can see all your session results here", "Next >");
		ViewGroup chart = result.findViewById(R.id.layout_res);
		// Tapping the first chart bar and idling 1000 ms moves the tour to step 4.
		chart.getChildAt(0).performClick();
		Phone.idle(1000);
		step(result, 4, "Tap long on the green chart", "Next >");
		chart.getChildAt(0).performLongClick();
		Phone.idle(2000);
		// "Close" shuts what the long press opened, and the tour goes on to step 5.
		Phone.click(result, "Close");
		step(result, 5, "Ready for a new workout? Tap \"New workout\".", "Next >");
		Phone.click(result, "New workout");
		
		main = Phone.next(result, PushUpsMain.class);
		Phone.proximity(Phone.FAR);
		// Only the state is asserted for step 6; no popup text is checked before counting.
		assertEquals(6, GlobalControls.getTutorialState());
		Phone.pushUps(5);
		Phone.click(main, "End workout");
		
		result = Phone.next(main, PushUpsResult.class);
		Phone.click(result, "OK");
		step(result, 7, "The session chart looks the same", "Next >");
		((ViewGroup) result.findViewById(R.id.layout_res)).getChildAt(0).performLongClick();
		Phone.idle(2000);
		Phone.click(result, "Close");
		step(result, 8, "Tap \"Next\" to move to the last step of this tutorial.", "Next >");
		
		menu = Phone.next(result, PushUpsMenu.class);
		step(menu, 9, "Let's say you want to break the actual speed record", "Next >");
		assertFalse(menu.findViewById(R.id.simple_workout).isClickable());
		Phone.click(menu, "Tutorial enabled");
		assertTrue(menu.findViewById(R.id.simple_workout).isClickable());
		Phone.click(menu, "Tutorial disabled");
		Phone.click(menu, "Break record");
		// During the tutorial Endurance is not clickable in the record choice, so Speed is the
		// only way on.
		assertFalse(Phone.find(menu.getWindow().getDecorView(), "Endurance").isClickable());
		Phone.click(menu, "Speed");
		
		main = Phone.next(menu, PushUpsMain.class);
		Phone.proximity(Phone.FAR);
		Phone.idle(3000);
		step(main, 10, "Not ready? No problem, the stopwatch hasn't started yet.", "Next >");
		Phone.pushUps(15);
		step(main, 11, "Don't worry about pressing \"End workout\" fast", "Next >");
		Phone.click(main, "End workout");
		
		result = Phone.next(main, PushUpsResult.class);
		Phone.click(result, "OK");
		step(result, 12, "This was a demo only. Please reset the history.", "Next >");
		Phone.click(result, "Yes");
		Phone.idle(1000);
		Phone.click(result, "Close");
		assertFalse(ResultsTest.monthFile(ResultsTest.monthsAgo(0)).exists());
		
		Phone.returnTo(menu);
		// Back on the first menu the state is still 12 but the popup text differs; its "Done!"
		// turns the tutorial off.
		step(menu, 12, "The tutorial is ending here.", "Done!");
		assertFalse(GlobalControls.getTutorialEnabled());
	}
}
