/*
 * Persists app-wide settings in one text file under Constants.app_data_path and keeps three more
 * values only in static memory. Every setter rereads the whole file through loadControls into a
 * map, replaces one key, and rewrites the file from scratch. Every getter reads that map and falls
 * back to a per-setting default when the file or the key is absent. The file holds one three-line
 * block per key: opening tag, value, closing tag. Blocks are written in HashMap iteration order,
 * so their order carries no meaning. The chart-sharing flag, the chart bitmap and the tutorial
 * state are never written to disk and start from their initial values in each new process.
 */
package com.torvatra.push.ups;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class GlobalControls {
	
	/**
	 * Keys are written verbatim as the opening line of a block, and the closing line is derived
	 * from them by turning "<" into "</".
	 */
	private static final String facebookLoggedIn = "<facebook_logged_in>";
	private static final String facebookLogin = "<facebook_login>";
	/**
	 * Held in memory only and defaults to true, unlike the file-backed settings below.
	 */
	private static boolean facebookShareChart = true;
	private static Bitmap facebookChart;
	private static final String alarmEnabled = "<alarm_set>";
	private static final String alarmHour = "<alarm_hour>";
	private static final String alarmMinute = "<alarm_minute>";
	private static final String tutorialEnabled = "<tutorial_enabled>";
	private static final String voiceEnabled = "<voice_enabled>";
	private static int tutorialState = 0;
	/**
	 * Used as a file key like the final fields around it, although it is not declared final.
	 */
	private static String facebookName = "<facebook_name>";
	private static String facebookGender = "<facebook_gender>";
	private static final String conversionNeeded = "<conversion_needed>";

	
	
	
	/**
	 * Reads every stored entry, overwrites the voice key with "true" or "false" and rewrites the
	 * file. It returns true on every path, including when the writer could not be opened, so the
	 * result does not signal success.
	 */
	public static boolean setVoiceEnabled(boolean enabled)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		// With no file yet, sc stays null and loadControls yields an empty map, so the first write
		// creates the file with this single entry.
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		// loadControls closes the scanner before returning, and that must happen before the
		// PrintWriter below truncates the same file; reversing the order would read a truncated
		// file and lose the other settings.
		HashMap<String,String> elements = loadControls(sc);
		elements.put(voiceEnabled, String.valueOf(enabled));
		PrintWriter out = null;
		try {
			// Opening the writer truncates the file, so from here on only what is in elements
			// survives.
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			// For key "<alarm_hour>" with value 7 the block is "<alarm_hour>", "7",
			// "</alarm_hour>". Values must fit on one line for loadControls to stay in step with
			// the three-line framing.
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Defaults to true when the file or key is missing or the file cannot be opened.
	 * Boolean.parseBoolean turns any stored text other than "true", ignoring case, into false.
	 */
	public static boolean getVoiceEnabled()
	{
		boolean result = true;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc;
			try {
				sc = new Scanner(file);
			
			
				HashMap<String,String> elements = loadControls(sc);
				String stored = elements.get(voiceEnabled);
				
				if(stored != null)
				result = Boolean.parseBoolean(stored);
			
			
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
		}
		
		
		return result;
	}
	
	/**
	 * Uses the same read-modify-rewrite sequence as setVoiceEnabled, for the tutorial key.
	 */
	public static boolean setTutorialEnabled(boolean enabled)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(tutorialEnabled, String.valueOf(enabled));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Defaults to true and parses the stored text the same way as getVoiceEnabled.
	 */
	public static boolean getTutorialEnabled()
	{
		boolean result = true;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc;
			try {
				sc = new Scanner(file);
			
			
				HashMap<String,String> elements = loadControls(sc);
				String stored = elements.get(tutorialEnabled);
				
				if(stored != null)
				result = Boolean.parseBoolean(stored);
			
			
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
		}
		
		
		return result;
	}
	
	/**
	 * Uses the same read-modify-rewrite sequence as setVoiceEnabled, for the alarm flag.
	 */
	public static boolean setAlarmEnabled(boolean enabled)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(alarmEnabled, String.valueOf(enabled));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Defaults to false, so the alarm reads as off until it has been enabled once.
	 */
	public static boolean getAlarmEnabled()
	{
		boolean result = false;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc;
			try {
				sc = new Scanner(file);
			
			
				HashMap<String,String> elements = loadControls(sc);
				String stored = elements.get(alarmEnabled);
				
				if(stored != null)
				result = Boolean.parseBoolean(stored);
			
			
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
		}
		
		
		return result;
	}
	
	/**
	 * Stores the hour as decimal text with no range check, so any int, negative included, is
	 * written as given.
	 */
	public static boolean setAlarmHour(int hour)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(alarmHour, String.valueOf(hour));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Returns 0 when the file or key is absent. If opening fails, sc stays null, loadControls
	 * returns an empty map and the early return yields 0. A stored value that is not an integer
	 * makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static Integer getAlarmHour()
	{
		Integer result = 0;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc = null;
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		
			HashMap<String,String> elements = loadControls(sc);
			String stored = elements.get(alarmHour);
			
			if(stored == null)
				return result;
			
			result = Integer.parseInt(stored);
			
		}
		
		return result;
	}
	
    /**
     * Stores the minute as decimal text with no range check, using the same rewrite sequence as
     * the other setters.
     */
    public static boolean setAlarmMinute(int minute)
	{
	    File file = new File (Constants.app_data_path + "global_controls.txt");
			
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(alarmMinute, String.valueOf(minute));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
    /**
     * Uses the same fallbacks and parsing as getAlarmHour and defaults to 0.
     */
    public static Integer getAlarmMinute()
	{
		Integer result = 0;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc = null;
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		
			HashMap<String,String> elements = loadControls(sc);
			String stored = elements.get(alarmMinute);
			
			if(stored == null)
				return result;
			
			result = Integer.parseInt(stored);
			
		}
		
		return result;
	}
	
	/**
	 * Persists the login flag as "true" or "false" under its own key.
	 */
	public static boolean setFacebookLoggedIn(boolean loggedIn)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(facebookLoggedIn, String.valueOf(loggedIn));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Defaults to false when nothing is stored or the file cannot be opened.
	 */
	public static boolean getFacebookLoggedIn()
	{
		boolean result = false;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc;
			try {
				sc = new Scanner(file);
			
			
				HashMap<String,String> elements = loadControls(sc);
				String stored = elements.get(facebookLoggedIn);
				
				if(stored != null)
				result = Boolean.parseBoolean(stored);
			
			
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
		}
		
		
		return result;
	}
	
	/**
	 * Stores the login text as given. A null argument is printed as the text "null" and comes back
	 * from getFacebookLogin as that string, not as null.
	 */
	public static boolean setFacebookLogin(String facebookLoginValue)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(facebookLogin, facebookLoginValue);
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Returns "Facebook Login" when the file or the key is absent.
	 */
	public static String getFacebookLogin()
	{
		String result = "Facebook Login";
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc = null;
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		
			HashMap<String,String> elements = loadControls(sc);
			String stored = elements.get(facebookLogin);
			
			if(stored == null)
				return result;
			else
				result = stored;
			
		}
		
		return result;
	}
	
	/**
	 * In memory only; nothing here touches the settings file.
	 */
	public static void setFacebookShareChart(boolean value)
	{
		facebookShareChart = value;
	}
	
	public static boolean getFacebookShareChart()
	{
		return facebookShareChart;
	}
	
	/**
	 * Keeps a reference to the bitmap for later retrieval and does not save it to disk.
	 */
	public static void setFacebookChart(Bitmap bitmap)
	{
		facebookChart = bitmap;
	}
	
	public static Bitmap getFacebookChart()
	{
		return facebookChart;
	}
	
	/**
	 * Persists the name under the facebookName key. A null argument behaves as in
	 * setFacebookLogin.
	 */
	public static boolean setFacebookName(String name)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(facebookName, name);
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Returns "Unknown" when the file or the key is absent.
	 */
	public static String getFacebookName()
	{
		String result = "Unknown";
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc = null;
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		
			HashMap<String,String> elements = loadControls(sc);
			String stored = elements.get(facebookName);
			
			if(stored == null)
				return result;
			else
				result = stored;
			
		}
		
		return result;
	}
	
	/**
	 * Persists the gender text under the facebookGender key, with no check on its content.
	 */
	public static boolean setFacebookGender(String gender)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(facebookGender, gender);
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Returns "male" when the file or the key is absent.
	 */
	public static String getFacebookGender()
	{
		String result = "male";
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc = null;
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		
			HashMap<String,String> elements = loadControls(sc);
			String stored = elements.get(facebookGender);
			
			if(stored == null)
				return result;
			else
				result = stored;
			
		}
		
		return result;
	}
	
	/**
	 * Persists the conversion flag as "true" or "false".
	 */
	public static boolean setConversionNeeded(boolean value)
	{
		File file = new File (Constants.app_data_path + "global_controls.txt");
				
		Scanner sc = null;
		
		if(file.exists())
		{
			try {
				sc = new Scanner(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		HashMap<String,String> elements = loadControls(sc);
		elements.put(conversionNeeded, String.valueOf(value));
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(out != null)
		{
			for(Map.Entry<String,String> element : elements.entrySet()) {
				out.println(element.getKey());
				out.println(element.getValue());
				out.println(element.getKey().replace("<", "</"));
			}
			out.close();
			return true;
		}
		
		
		
		return true;
	}
	
	/**
	 * Defaults to true, so with no stored flag, callers see the conversion as still needed.
	 */
	public static boolean getConversionNeeded()
	{
		boolean result = true;
		
		File file = new File (Constants.app_data_path + "global_controls.txt");
		
		if(file.exists())
		{
			Scanner sc;
			try {
				sc = new Scanner(file);
			
			
				HashMap<String,String> elements = loadControls(sc);
				String stored = elements.get(conversionNeeded);
				
				if(stored != null)
				result = Boolean.parseBoolean(stored);
			
			
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
		}
		
		
		return result;
	}
	
	// Each entry is three lines: opening tag, value, closing tag. Reading stops at a mismatched closing tag.
	private static HashMap<String,String> loadControls(Scanner sc)
	{
		
		HashMap<String,String> elements = new HashMap<String,String>();
		
		
		String name;
		
		// A null scanner, from a missing or unopenable file, gives an empty map.
		if(sc!= null)
		{
		
			// hasNext looks for a token, so trailing blank lines end the loop. A file that ends
			// partway through a block makes nextLine throw NoSuchElementException, which
			// propagates to the caller.
			while(sc.hasNext())
			{
				name = sc.nextLine();
				
				// The value is stored before the closing line is checked. On a mismatch this last
				// entry is kept, every later block is skipped, and the next save removes those
				// skipped blocks from the file.
				elements.put(name,sc.nextLine());
				// Turning "</alarm_hour>" back into "<alarm_hour>" and comparing it with the
				// opening line verifies the block. A key repeated later in the file overwrites the
				// earlier value.
				if(!sc.nextLine().replace("</", "<").equals(name))
				{
					break;
				}
			}
			sc.close();
			
		}
		
		return elements;
	}

	/**
	 * Tutorial progress is held in memory only and starts at 0 in each process.
	 */
	public static int getTutorialState() {
		return tutorialState;
	}

	public static void setTutorialState(int tutorialState) {
		GlobalControls.tutorialState = tutorialState;
	}

}
