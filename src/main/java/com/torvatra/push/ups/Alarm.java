/*
 * Full-screen alarm screen that wakes and unlocks the device, plays the audio file named in its
 * launching intent, clears the stored alarm time and posts a notification that opens PushUpsMenu.
 * onCreate does all of this setup in one pass. stopAlarm is bound to a view; it stops the sound
 * and returns to the menu. The nested Player wraps one MediaPlayer per sound, which is created,
 * started once and then released.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class Alarm extends Activity {
	Player player;
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // Phone unlock
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // Screen turn on

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Portrait orientation
		Intent intent = getIntent();
		// The launching intent must carry this extra, because new File throws NullPointerException
		// for a null path.
		filePath = intent.getStringExtra(Constants.alarm_file_path);
		
		// set the volume to 80% 
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The target is 80% of the stream maximum, truncated by the int cast: a maximum of 15
		// gives 12, and a maximum of 16 gives 12.8, stored as 12.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(0.8f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), AudioManager.FLAG_PLAY_SOUND );
		
		File file = new File(filePath);
		if (file.exists()) {
			this.player = new Player(this, Uri.fromFile(file)); // Play the song
			this.player.playSound();
			
			// The stored alarm is cleared only when the sound file was found; a missing file
			// leaves the alarm settings as they were.
			GlobalControls.setAlarmEnabled(false);
			GlobalControls.setAlarmHour(0);
			GlobalControls.setAlarmMinute(0);
		}

		// read reloads infos.txt from disk on each call, so the name is read from the file twice
		// below, once for the title and once for the notification.
		GeneralInfo infos = new GeneralInfo(Constants.app_data_path + "infos.txt");
		TextView txt = (TextView) findViewById(R.id.alarm_title);
		txt.setText(infos.read(GeneralInfo.NAME) + ", it's time for push ups!"); // Set the title
		
		ImageView img = (ImageView) findViewById(R.id.alarm_button_vibes);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alarm_button_vibes); 
		img.startAnimation(animation); // Set the logo's vibrations

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.push_ups_logo);
		notification.setContentTitle("Push ups alarm");
		notification.setContentText(infos.read(GeneralInfo.NAME) + ", it's time for push ups!");

		Intent in = new Intent(this, PushUpsMenu.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras instead of creating a new one.
		PendingIntent pdIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pdIntent);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 means a later alarm replaces this notification rather than adding a second one.
		nm.notify(0, notification.build());

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void stopAlarm(View view) {
		// The player only exists if the alarm file was found
		if (player != null) {
			player.stopSound();
		}
		// Finishing after starting the menu keeps this screen off the back stack, so Back does not
		// return to the alarm.
		Intent in = new Intent(this, PushUpsMenu.class);
		startActivity(in);
		finish();
	}

	static class Player {
		private MediaPlayer mediaPlayer;

		public Player(Activity activity, Uri uri) {
			mediaPlayer = MediaPlayer.create(activity, uri);
		}

		public Player(Activity activity, int id) {
			mediaPlayer = MediaPlayer.create(activity, id);
		}

		public void playSound() {
			mediaPlayer.start();
		}

		/**
		 * Pauses and then releases the MediaPlayer; a stopped player is not played again, each new
		 * sound gets a new Player.
		 */
		public void stopSound() {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			mediaPlayer.release();
		}

	}
}
