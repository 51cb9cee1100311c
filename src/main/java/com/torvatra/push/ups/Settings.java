/*
 * Handles the options-menu actions: opening the Facebook screen, scheduling or cancelling an
 * alarm, and toggling voice and tutorial, while keeping GlobalControls and the visible toggles in
 * step. For the alarm, inflate shows a popup whose plus and minus buttons edit alarmHour and
 * alarmMinute. The popup's first button opens an audio picker with request code
 * R.id.schedule_alarm, and onActivityResult on the same instance copies the chosen sound and
 * registers the alarm with AlarmManager. updateSettings separately refreshes the menu titles and
 * icons from GlobalControls.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Controller for the various app settings.
 */

public class Settings {
	
	private Context context;
	/**
	 * Static so it outlives each Settings instance: it holds the last PushUpsMenu seen by inflate,
	 * which lets a toggle made from another screen update that menu's buttons.
	 */
	private static Context menuContext;
	private ViewGroup layoutParent;
	private ViewGroup alarmView;
	private MenuItem item;
	private int screenHeight;
	private int screenWidth;
	
	/**
	 * Shared between the popup's plus/minus listeners and onActivityResult; both stay 0 unless
	 * inflate has shown the alarm popup on this instance.
	 */
	private int alarmHour;
	private int alarmMinute;
	
	public Settings( View parentView, Context context, MenuItem item ) {
		this.context = context;
		this.item = item;
		layoutParent = ( ViewGroup ) parentView;
		WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		// Screen size in pixels, used to place the alarm popup near the bottom and to size it.
		screenWidth = display.getWidth(); 
		screenHeight = display.getHeight();
	}
	
	public boolean inflate() {
		boolean handled = false;
		// Remembered before any item is handled, so the toggle branches below can reach the menu
		// screen as well.
		if ( context instanceof PushUpsMenu ) menuContext = context;
		if ( item.getItemId() == R.id.facebook_login ) {
			Intent intent = new Intent( context, Facebook.class );
			context.startActivity( intent );
			handled = true;
		}
		else if ( item.getItemId() == R.id.schedule_alarm ) {
			// The popup's top edge sits 150 sp above the bottom of the screen, converted to pixels
			// by convert.
			Popup p = new Popup( ( Activity ) context, layoutParent, 0, screenHeight - convert( 150 ), 
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			alarmView = ( ViewGroup ) ( ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).
							inflate( R.layout.settings_alarm, null ); 
			// The popup starts at the stored alarm time, which is 0:00 after a cancel.
			alarmHour = GlobalControls.getAlarmHour();
			alarmMinute = GlobalControls.getAlarmMinute();
			( ( TextView ) alarmView.findViewById( R.id.alarm_hour ) ).setText( String.format( "%02d", alarmHour ) );
			( ( TextView ) alarmView.findViewById( R.id.alarm_minute ) ).setText( String.format( "%02d", alarmMinute ) );
			setListeners();
			p.customize( screenWidth, screenHeight, 0, 0, 0, alarmView );
			p.setOnClickListenerButton1( new View.OnClickListener() {	
				@Override
				public void onClick( View view ) {
					// The picker's result comes back through the activity's onActivityResult with
					// this request code, which containsRequestCode recognises.
					Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI );
				    ( ( Activity ) context ).startActivityForResult( intent, R.id.schedule_alarm );
				}
			} );
			p.setOnClickListenerButton2( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					Calendar time = Calendar.getInstance();
			        time.setTimeInMillis( System.currentTimeMillis() );
			        time.set( Calendar.HOUR_OF_DAY, GlobalControls.getAlarmHour() );
			        time.set( Calendar.MINUTE, GlobalControls.getAlarmMinute() );
			        time.set( Calendar.SECOND, 0 );
		    	    Intent alarmIntent = new Intent( context.getApplicationContext(), Alarm.class );
			        // Built with the same request code 3333 and target class as the scheduling
			        // intent, so AlarmManager.cancel matches that alarm; intent extras are not
			        // part of the match.
			        PendingIntent pendingIntent = PendingIntent.getActivity( context.getApplicationContext(), 3333,
																			 alarmIntent, Intent.FLAG_ACTIVITY_NEW_TASK );			        
				    AlarmManager alarm = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
					alarm.cancel( pendingIntent );
					// Clearing the stored time and flag makes updateSettings show "Schedule alarm"
					// again.
					GlobalControls.setAlarmHour( 0 );
					GlobalControls.setAlarmMinute( 0 );
					GlobalControls.setAlarmEnabled( false );					
				}
			} );
			p.show( "", "Set alarm", "Cancel" );
			handled = true;
		} 
		else if ( item.getItemId() == R.id.toggle_voice ) {
			if ( GlobalControls.getVoiceEnabled() ) {
				GlobalControls.setVoiceEnabled( false );
				// menuContext is only ever assigned a PushUpsMenu, so this cast holds whenever it
				// is non-null.
				if ( menuContext != null ) ( ( ToggleButton ) ( ( PushUpsMenu ) menuContext ).findViewById( R.id.toggle_voice ) ).setChecked( false );
				if ( context instanceof PushUpsMain ) ( ( PushUpsMain ) context ).setVoiceEnabled( false );
			} else {
				GlobalControls.setVoiceEnabled( true );
				if ( menuContext != null ) ( ( ToggleButton ) ( ( PushUpsMenu ) menuContext ).findViewById( R.id.toggle_voice ) ).setChecked( true );
				if ( context instanceof PushUpsMain ) ( ( PushUpsMain ) context ).setVoiceEnabled( true );
			}
			handled = true;
		}
		else if ( item.getItemId() == R.id.toggle_tutorial ) {
			if ( GlobalControls.getTutorialEnabled() ) {
				GlobalControls.setTutorialEnabled( false );	
				if ( menuContext != null ) 
				{
					( ( ToggleButton ) ( ( PushUpsMenu ) menuContext ).findViewById( R.id.toggle_tutorial ) ).setChecked( false );
					// The tutorial is cancelled on the menu screen and on the current screen,
					// which may be the same activity.
					Tutorial.cancelTutorial( ( Activity ) menuContext );
				}
				Tutorial.cancelTutorial( ( Activity ) context );	
			} else {
				GlobalControls.setTutorialEnabled( true );
				if ( menuContext != null ) ( ( ToggleButton ) ( ( PushUpsMenu ) menuContext ).findViewById( R.id.toggle_tutorial ) ).setChecked( true );	
			}
			handled = true;
		}
		return handled;
	}
	
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only the audio picker's result is handled. data is null when the picker was left without
		// a choice, and the stored alarm is then cleared instead.
		if ( requestCode == R.id.schedule_alarm ) { 
			if ( data != null ) {
				Uri audioUri = data.getData();
				String alarmFilePath = Constants.app_data_path + "alarm.media";
				BufferedInputStream input = null;
				BufferedOutputStream output = null;
				try {
					input = new BufferedInputStream( context.getContentResolver().openInputStream( audioUri ) ); 
					output = new BufferedOutputStream( new FileOutputStream( alarmFilePath ) );
					// Copies the sound 1024 bytes at a time until read returns -1, overwriting any
					// earlier alarm.media.
					byte[] buffer = new byte[1024];
					int length;
					while ( ( length = input.read( buffer ) ) != -1 ) output.write( buffer, 0, length );
				} catch ( IOException e ) { 
					e.printStackTrace(); 
					Toast.makeText( context, "ERROR", Toast.LENGTH_SHORT ).show();
					// Without a complete copy of the sound no alarm is set.
					return;
				} finally { 
					// Both streams are closed whether or not the copy failed; a failure while
					// closing is ignored.
					try {
						if ( input != null ) input.close();
		                if ( output != null ) output.close();
		            } catch ( IOException e ) {}
				}
				// alarmHour and alarmMinute hold the time that the popup showed: the stored one, as
				// changed by the plus/minus buttons.
				Calendar time = Calendar.getInstance();
		        time.setTimeInMillis( System.currentTimeMillis() );
		        time.set( Calendar.HOUR_OF_DAY, alarmHour );
		        time.set( Calendar.MINUTE, alarmMinute );
		        time.set( Calendar.SECOND, 0 );
		        Calendar now = Calendar.getInstance();
		        // If the chosen time has already passed today, the alarm moves to tomorrow. At
		        // 18:30 with an alarm of 07:00, 18 > 7, so the day advances. At 07:00 with an
		        // alarm of 07:00 neither test holds, so the alarm stays today. A lenient Calendar
		        // carries a day past the year's end into the next year.
		        if ( now.get( Calendar.HOUR_OF_DAY ) > alarmHour ||
			     ( now.get( Calendar.HOUR_OF_DAY ) == alarmHour && now.get( Calendar.MINUTE ) > alarmMinute ) )
		        	time.set( Calendar.DAY_OF_YEAR, now.get( Calendar.DAY_OF_YEAR ) + 1 );
		        Intent alarmIntent = new Intent( context.getApplicationContext(), Alarm.class ); 
		        // The Alarm activity receives the copied sound's path through this extra.
		        alarmIntent.putExtra( Constants.alarm_file_path, alarmFilePath );
			    PendingIntent pendingIntent = PendingIntent.getActivity( context.getApplicationContext(), 3333,
																		 alarmIntent, Intent.FLAG_ACTIVITY_NEW_TASK );
			    AlarmManager alarm = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
				// RTC_WAKEUP fires at wall-clock time and wakes the device; a single set call
				// schedules one firing.
				alarm.set( AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent );		
				Popup p = new Popup( ( Activity ) context, layoutParent, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				p.show( "Alarm set at " + String.format( "%02d", alarmHour ) + ":" + String.format( "%02d", alarmMinute ), "OK" );
				// Stored only after the alarm is registered, so the menu title shows the time that
				// was actually set.
				GlobalControls.setAlarmEnabled( true );
				GlobalControls.setAlarmHour( alarmHour );
				GlobalControls.setAlarmMinute( alarmMinute );
			} else { GlobalControls.setAlarmEnabled( false ); GlobalControls.setAlarmHour( 0 ); GlobalControls.setAlarmMinute( 0 ); }
		}
	}
	
	public boolean containsRequestCode( int requestCode ) {
		// Lets the caller route an activity result here; onActivityResult acts only on the alarm
		// code.
		return ( requestCode == R.id.schedule_alarm || requestCode == R.id.facebook_login || requestCode == R.id.toggle_tutorial );
	}
	
	/**
	 * Turns a size in sp into pixels; for example, 150 sp becomes 300 px where the scaled density
	 * is 2.
	 */
	public int convert( int sp ) {
		Resources r = context.getResources();
		return ( int ) TypedValue.applyDimension(  TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics() );
	}
	
	private void setListeners() {
		alarmView.findViewById( R.id.alarm_hour_plus ).setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick( View view ) {
				// Each button reads the number back from its TextView rather than trusting the
				// field, then wraps: hour 22 plus gives 23, and 23 plus gives 0.
				alarmHour = Integer.parseInt( ( ( TextView ) alarmView.findViewById( R.id.alarm_hour ) ).getText().toString() );
				if ( alarmHour <= 22 ) alarmHour++;
				else alarmHour = 0;
				( ( TextView ) alarmView.findViewById( R.id.alarm_hour ) ).setText( String.format( "%02d", alarmHour ) );
			}
		} );
		alarmView.findViewById( R.id.alarm_hour_minus ).setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick( View v ) {
				alarmHour = Integer.parseInt( ( ( TextView ) alarmView.findViewById( R.id.alarm_hour ) ).getText().toString() );
				// Hour 0 minus wraps to 23.
				if ( alarmHour >= 1 ) alarmHour--;
				else alarmHour = 23;
				( ( TextView ) alarmView.findViewById( R.id.alarm_hour ) ).setText( String.format( "%02d", alarmHour ) );
			}
		} );
		
		alarmView.findViewById( R.id.alarm_minute_plus ).setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick( View v ) {
				alarmMinute = Integer.parseInt( ( ( TextView ) alarmView.findViewById( R.id.alarm_minute ) ).getText().toString() );
				// Minutes wrap the same way within 0..59: 59 plus gives 0.
				if ( alarmMinute <= 58 ) alarmMinute++;
				else alarmMinute = 0;
				( ( TextView ) alarmView.findViewById( R.id.alarm_minute ) ).setText( String.format( "%02d", alarmMinute ) );
			}
		} );
		
		alarmView.findViewById( R.id.alarm_minute_minus ).setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick( View v ) {
				alarmMinute = Integer.parseInt( ( ( TextView ) alarmView.findViewById( R.id.alarm_minute ) ).getText().toString() );
				// Minute 0 minus wraps to 59.
				if ( alarmMinute >= 1 ) alarmMinute--;
				else alarmMinute = 59;
				( ( TextView ) alarmView.findViewById( R.id.alarm_minute ) ).setText( String.format( "%02d", alarmMinute ) );
			}
		} );
	}
	
	/**
	 * Static so an activity's menu setup can call it without a Settings instance; it reads only
	 * GlobalControls.
	 */
	static void updateSettings( Menu menu ) {
		
		MenuItem facebookItem = menu.findItem( R.id.facebook_login );	
		facebookItem.setTitle( GlobalControls.getFacebookLogin() );				
		MenuItem alarmItem = menu.findItem( R.id.schedule_alarm );	
		// The title shows a zero-padded time, so hour 7 and minute 5 give "Alarm set at 07:05".
		if ( GlobalControls.getAlarmEnabled() )
			alarmItem.setTitle( "Alarm set at " + String.format( "%02d", GlobalControls.getAlarmHour() ) + ":" + String.format( "%02d", GlobalControls.getAlarmMinute() ) );
		else alarmItem.setTitle( "Schedule alarm");	
		if( GlobalControls.getVoiceEnabled() ) {
			if ( menu != null ) {
				menu.findItem( R.id.toggle_voice ).setIcon( R.drawable.voice_enabled );
				menu.findItem( R.id.toggle_voice ).setTitle( "Voice enabled" );
			}
   		}
		else { 
			if ( menu != null ) { 
				menu.findItem( R.id.toggle_voice ).setIcon( R.drawable.voice_disabled ); 
				menu.findItem( R.id.toggle_voice ).setTitle( "Voice disabled" );
			}
		}
		if( GlobalControls.getTutorialEnabled() ) {
			if ( menu != null ) {
				menu.findItem( R.id.toggle_tutorial ).setIcon( R.drawable.tutorial_enabled );
				menu.findItem( R.id.toggle_tutorial ).setTitle( "Tutorial enabled" );
			}
   		}
		else { 
			if ( menu != null ) { 
				menu.findItem( R.id.toggle_tutorial ).setIcon( R.drawable.tutorial_disabled ); 
				menu.findItem( R.id.toggle_tutorial ).setTitle( "Tutorial disabled" );
			}
		}
	}
	
}
