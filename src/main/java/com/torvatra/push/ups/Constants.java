/*
 * Shared string keys for intent extras, the values that tell workout types apart, and the
 * directory where the app keeps its data files.
 */
package com.torvatra.push.ups;

import android.os.Environment;

public class Constants {
	static public String name_message = "intent_user_name";
	static public String voice_enabled_message = "voice_enabled";
	static public String workout_type_message = "workout_type";
	static public String workout_simple = "simple";
	static public String workout_endurance = "endurance";
	static public String workout_timing = "timing";
	static public String pushups_time_message = "time_pushups";
	static public String pushups_count_message = "nr_pushups";
	static public String new_session_message = "new_session";
	static public String view_mode_message = "view mode";
	/**
	 * Computed once when the class loads, from the external storage root. The trailing slash lets
	 * callers append a file name directly, as in app_data_path + "infos.txt".
	 */
	static public String app_data_path = Environment.getExternalStorageDirectory().getPath() + "/PushUps/";
	static public String count_record_message = "count_record";
	static public String time_record_message = "time_record";
	static public String change_name_message = "change_name";
	static public String record_count_session_message = "record_count_session";
	static public String record_count_workout_message = "record_count_workout";
	static public String record_time_message = "record_count_time";
	/**
	 * Key of the extra holding the alarm sound's file path, which the Alarm screen reads.
	 */
	static public String alarm_file_path = "alarm_file_path";
	static public String facebook_message = "facebook_message";
}
