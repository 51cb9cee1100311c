/*
 * Covers the settings menu's alarm dialog and toggles, a three-button Popup, and the Alarm screen
 * that a fired alarm opens. The alarm test sets a time, answers the sound picker with bytes served
 * by the content resolver, then checks the copied file, the scheduled alarm and its intent, and
 * that Cancel clears everything. title() reads the options menu the activity stores, so item
 * titles can be checked after clicks. The last test starts Alarm directly with a sound file and
 * follows it from playing to Stop and the menu.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Jobs 12 and 13: the settings menu with the alarm, and the alarm screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmTest {
	
	/**
	 * Bytes the content resolver serves for the picked sound; the copy in the data folder is
	 * compared with them byte for byte.
	 */
	private static final byte[] SOUND = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };
	
	@Before
	public void setUp() {
		Phone.setUp();
		Phone.user("Gus", 0, 0, 0f);
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * The item's title in the options menu that the activity was given and keeps.
	 */
	static String title(Activity activity, int item) throws Exception {
		// getDeclaredField only looks at the activity's own class, so the field must be declared
		// there or this throws.
		Field menu = activity.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return ((Menu) menu.get(activity)).findItem(item).getTitle().toString();
	}
	
	@Test
	public void alarmIsScheduledAtTheShownTimeWithThePickedSoundAndCancelled() throws Exception {
		// Starting from 23:00, minus on the minutes wraps 00 to 59, and later plus on the hours
		// wraps 23 to 00.
		GlobalControls.setAlarmHour(23);
		GlobalControls.setAlarmMinute(0);
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		assertEquals("Schedule alarm", title(menu, R.id.schedule_alarm));
		
		shadowOf(menu).clickMenuItem(R.id.schedule_alarm);
		Phone.idle(500);
		assertEquals("23", WelcomeMenuTest.text(menu, R.id.alarm_hour));
		assertEquals("00", WelcomeMenuTest.text(menu, R.id.alarm_minute));
		menu.findViewById(R.id.alarm_minute_minus).performClick();
		assertEquals("59", WelcomeMenuTest.text(menu, R.id.alarm_minute));
		Phone.click(menu, "Set alarm");
		
		// Set alarm asks for a sound with a pick intent sent for a result; taking it here lets
		// Phone.answer return the picked sound.
		Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		Uri sound = Uri.parse("content://media/external/audio/media/7");
		shadowOf(menu.getContentResolver()).registerInputStream(sound, new ByteArrayInputStream(SOUND));
		// The answer arrives after a pause, stop and restart, as when the picker covered the menu.
		Phone.answer(menu, picker, Activity.RESULT_OK, new Intent().setData(sound));
		
		String path = Constants.app_data_path + "alarm.media";
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, at.get(Calendar.MINUTE));
		// The trigger must fall within the next day, with a minute of slack for the time the test
		// itself takes.
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis() - 60000);
		assertTrue(at.getTimeInMillis() < System.currentTimeMillis() + 24 * 3600000L);
		// The alarm's pending intent opens the Alarm screen with the copied sound's path.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Alarm.class.getName(), fired.getComponent().getClassName());
		assertEquals(path, fired.getStringExtra(Constants.alarm_file_path));
		assertTrue(GlobalControls.getAlarmEnabled());
		assertTrue(Phone.screen(menu).contains("Alarm set at 23:59"));
		Phone.click(menu, "OK");
		
		shadowOf(menu).clickMenuItem(R.id.schedule_alarm);
		Phone.idle(500);
		// Reopening the dialog shows the set time in the menu title.
		assertEquals("Alarm set at 23:59", title(menu, R.id.schedule_alarm));
		menu.findViewById(R.id.alarm_hour_plus).performClick();
		assertEquals("00", WelcomeMenuTest.text(menu, R.id.alarm_hour));
		Phone.click(menu, "Cancel");
		// Cancel removes the scheduled alarm and clears the enabled flag; the hour read back is 0,
		// the value shown after the plus.
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertFalse(GlobalControls.getAlarmEnabled());
		assertEquals(0, (int) GlobalControls.getAlarmHour());
	}
	
	@Test
	public void threeButtonPopupReportsTheThirdAndTakesAPlainCustomViewAway() throws Exception {
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		// The popup is placed in the menu's root layout and given a plain View as its custom
		// content.
		Popup popup = new Popup(menu, (ViewGroup) menu.findViewById(R.id.activity_layout_menu), 0, 0,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View custom = new View(menu);
		popup.customize(100, 100, 0, 0, 0, custom);
		final List<String> pressed = new ArrayList<String>();
		popup.setOnClickListenerButton3(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressed.add("Later");
			}
		});
		popup.show("Remind me?", "Yes", "No", "Later");
		Phone.click(menu, "Later");
		assertEquals(Arrays.asList("Later"), pressed);
		// After the third button is pressed, the custom view has been taken out of its parent.
		assertNull(custom.getParent());
	}
	
	@Test
	public void voiceAndTutorialItemsSwitchTheFlagsAndTheToggles() throws Exception {
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		assertEquals("Voice enabled", title(menu, R.id.toggle_voice));
		
		// Each click flips the stored flag and sets the matching toggle button.
		shadowOf(menu).clickMenuItem(R.id.toggle_voice);
		assertFalse(GlobalControls.getVoiceEnabled());
		assertFalse(((ToggleButton) menu.findViewById(R.id.toggle_voice)).isChecked());
		shadowOf(menu).clickMenuItem(R.id.toggle_tutorial);
		assertTrue(GlobalControls.getTutorialEnabled());
		assertTrue(((ToggleButton) menu.findViewById(R.id.toggle_tutorial)).isChecked());
		shadowOf(menu).clickMenuItem(R.id.toggle_voice);
		assertEquals("Voice disabled", title(menu, R.id.toggle_voice));
		assertEquals("Tutorial enabled", title(menu, R.id.toggle_tutorial));
		assertTrue(GlobalControls.getVoiceEnabled());
	}
	
	@Test
	public void alarmScreenPlaysDisarmsNotifiesAndStops() throws Exception {
		// The alarm is marked enabled at hour 7 so the test can see the screen reset both on
		// start.
		GlobalControls.setAlarmEnabled(true);
		GlobalControls.setAlarmHour(7);
		String path = Constants.app_data_path + "alarm.media";
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(SOUND);
		}
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of each media player created, so the player's state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		
		Alarm alarm = Phone.start(Alarm.class, new Intent().putExtra(Constants.alarm_file_path, path));
		// The first player created is expected to be playing as soon as the screen has started.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertFalse(GlobalControls.getAlarmEnabled());
		assertEquals(0, (int) GlobalControls.getAlarmHour());
		// The user's name from infos.txt is put into the title.
		assertEquals("Gus, it's time for push ups!", WelcomeMenuTest.text(alarm, R.id.alarm_title));
		NotificationManager notifications = (NotificationManager) alarm.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent opens the menu.
		Intent opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(PushUpsMenu.class.getName(), opens.getComponent().getClassName());
		
		Phone.click(alarm, "Stop");
		// Stop releases the player, which puts it in the END state, and then starts the menu.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		Phone.next(alarm, PushUpsMenu.class);
		assertTrue(alarm.isFinishing());
	}
}
