/*
 * Covers the welcome screen and the menu. A first launch creates the info file with zero records
 * and stores the typed name. A returning launch goes straight to the menu, and "Change name"
 * replaces the stored name. The menu shows records read from the file and keeps its toggles across
 * instances. firstLaunch and text are shared with the other test classes.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Jobs 1, 2 and 4: the first launch, a returning launch with a change of name, and the Menu.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeMenuTest {
	
	/**
	 * This is the info file that both the app and these tests read through GeneralInfo.
	 */
	private static final String INFOS = Constants.app_data_path + "infos.txt";
	
	@Before
	public void setUp() {
		Phone.setUp();
	}
	
	/**
	 * Returns the intent a home launcher sends, so the welcome screen starts as it would when
	 * opened from the home screen.
	 */
	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}
	
	/**
	 * A new user's first launch, with the tutorial's first step dismissed, ending on the Menu.
	 */
	static PushUpsMenu firstLaunch(String name) throws Exception {
		PushUpsWelcome welcome = Phone.start(PushUpsWelcome.class, launcher());
		// "Next >" dismisses the tutorial's first popup, which must happen before the name field
		// is used.
		Phone.click(welcome, "Next >");
		((EditText) welcome.findViewById(R.id.enter_name)).setText(name);
		Phone.click(welcome, "Done");
		return Phone.next(welcome, PushUpsMenu.class);
	}
	
	@Test
	public void firstLaunchCreatesZeroRecordsAndStoresTheName() throws Exception {
		PushUpsWelcome welcome = Phone.start(PushUpsWelcome.class, launcher());
		
		GeneralInfo info = new GeneralInfo(INFOS);
		// A fresh install writes every record and total as zero; the speed is a float, so it is
		// compared with 0.0f.
		assertEquals(0, info.read(GeneralInfo.RECORD_COUNT_SESSION));
		assertEquals(0, info.read(GeneralInfo.RECORD_COUNT_WORKOUT));
		assertEquals(0.0f, info.read(GeneralInfo.RECORD_SPEED));
		assertEquals(0, info.read(GeneralInfo.TOTAL_PUSHUPS));
		assertEquals(0, info.read(GeneralInfo.TOTAL_TIME));
		assertTrue(Phone.screen(welcome).contains("Congratulations, you've just installed"));
		
		Phone.click(welcome, "Next >");
		((EditText) welcome.findViewById(R.id.enter_name)).setText("Alice");
		Phone.click(welcome, "Done");
		
		// A new GeneralInfo reads the name back from the file, not from the app's own instance.
		assertEquals("Alice", new GeneralInfo(INFOS).read(GeneralInfo.NAME));
		// The intent that was started is inspected, not a menu activity. It must name PushUpsMenu
		// and carry the name as an extra.
		Intent menu = shadowOf(welcome).getNextStartedActivity();
		assertEquals(PushUpsMenu.class.getName(), menu.getComponent().getClassName());
		assertEquals("Alice", menu.getStringExtra(Constants.name_message));
		assertTrue(welcome.isFinishing());
	}
	
	@Test
	public void returningLaunchOpensTheMenuAndChangeNameStoresTheNewOne() throws Exception {
		firstLaunch("Bob").finish();
		
		PushUpsWelcome again = Phone.start(PushUpsWelcome.class, launcher());
		// With a name already stored, a second launch finishes the welcome screen at once and
		// opens the menu with that name.
		assertTrue(again.isFinishing());
		PushUpsMenu menu = Phone.next(again, PushUpsMenu.class);
		assertEquals("Bob", menu.getIntent().getStringExtra(Constants.name_message));
		
		// While the tutorial is on, menu buttons can be unclickable, as TutorialTest shows, so it
		// is switched off before "Change name".
		GlobalControls.setTutorialEnabled(false);
		Phone.click(menu, "Change name");
		PushUpsWelcome change = Phone.next(menu, PushUpsWelcome.class);
		assertEquals("Change name", ((TextView) change.findViewById(R.id.textview_welcome_welcome_text)).getText().toString());
		((EditText) change.findViewById(R.id.enter_name)).setText("Carol");
		Phone.click(change, "Done");
		
		assertEquals("Carol", new GeneralInfo(INFOS).read(GeneralInfo.NAME));
		assertEquals("Carol", Phone.next(change, PushUpsMenu.class).getIntent().getStringExtra(Constants.name_message));
	}
	
	@Test
	public void menuShowsTheRecordsAndKeepsItsToggles() throws Exception {
		firstLaunch("Dan").finish();
		GlobalControls.setTutorialEnabled(false);
		GeneralInfo info = new GeneralInfo(INFOS);
		// Changes are written only by update, which must come before the menu starts, because the
		// menu reads the file.
		info.change(GeneralInfo.RECORD_COUNT_SESSION, 42);
		info.change(GeneralInfo.RECORD_COUNT_WORKOUT, 17);
		info.change(GeneralInfo.RECORD_SPEED, 1.25f);
		info.change(GeneralInfo.TOTAL_PUSHUPS, 300);
		info.change(GeneralInfo.TOTAL_TIME, 245);
		info.update();
		
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		assertEquals("42 pushups", text(menu, R.id.textview_menu_session_records));
		assertEquals("17 pushups", text(menu, R.id.textview_menu_workout_records));
		// The speed is shown with two decimals: 1.25f becomes "1.25 pushups/s".
		assertEquals("1.25 pushups/s", text(menu, R.id.textview_menu_speed_records));
		assertEquals("300 pushups", text(menu, R.id.textview_menu_total_pushups));
		assertEquals("245 seconds", text(menu, R.id.textview_menu_total_time));
		assertEquals("Hello, Dan, let's break some records!", Phone.lastSpoken());
		
		ToggleButton voice = menu.findViewById(R.id.toggle_voice);
		// Voice starts on. Clicking it clears the flag and writes global_controls.txt.
		assertTrue(voice.isChecked());
		voice.performClick();
		assertFalse(GlobalControls.getVoiceEnabled());
		assertTrue(new File(Constants.app_data_path + "global_controls.txt").exists());
		
		PushUpsMenu newMenu = Phone.start(PushUpsMenu.class, new Intent());
		assertFalse(((ToggleButton) newMenu.findViewById(R.id.toggle_voice)).isChecked());
		assertFalse(((ToggleButton) newMenu.findViewById(R.id.toggle_tutorial)).isChecked());
	}
	
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
