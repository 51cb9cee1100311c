/*
 * Keeps a small set of user statistics in a text file of tagged blocks, each made of an opening
 * tag line, a value line and a closing tag line. The constructor and read load the file into a map
 * keyed by the field constants. change and add edit only the map, and update rewrites the whole
 * file from it. Because read reloads from disk and replaces the map, edits must be saved with
 * update before the next read or they are lost.
 */
package com.torvatra.push.ups;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class GeneralInfo {
	// 0 - String name
	// 1 - float weight
	// 2 - Integer record_count_session
	// 3 - Integer record_count_workout
	// 4 - float record_speed
	// 5 - Integer total_pushups
	// 6 - Integer total_time

	public static final int NAME = 0;
	public static final int WEIGHT = 1;
	public static final int RECORD_COUNT_SESSION = 2;
	public static final int RECORD_COUNT_WORKOUT = 3;
	public static final int RECORD_SPEED = 4;
	public static final int TOTAL_PUSHUPS = 5;
	public static final int TOTAL_TIME = 6;

	private Scanner input = null;
	private PrintWriter out = null;
	private File file = null;

	/**
	 * Values keep their types: String for NAME, Integer for the counts and totals, Float for
	 * RECORD_SPEED. write casts to these types, so a value of another type makes it throw
	 * ClassCastException.
	 */
	private HashMap<Integer, Object> elements;

	public GeneralInfo(String fileName) {
		file = new File(fileName);
		elements = new HashMap<Integer, Object>();

		// A missing file only prints the stack trace and leaves the map empty.
		try {
			input = new Scanner(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (input != null) {
			try {
				elements = load(input);
			} finally {
				input.close();
			}
		}
	}

	public void change(int field, Object value) {
		elements.put(field, value);
	}

	public Object read(int field) {
		input = null;
		try {
			input = new Scanner(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (input != null) {
			try {
				elements = load(input);
			} finally {
				input.close();
			}
		}

		return elements.get(field);
	}

	public void add(int field, Object value) {
		elements.put(field, value);
	}

	/**
	 * PrintWriter truncates the file first, so afterwards the file holds exactly the map's
	 * entries, in HashMap iteration order.
	 */
	public void update() {
		out = null;
		try {
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (out != null) {
			for (Map.Entry<Integer, Object> element : elements.entrySet()) {
				write(element.getKey(), element.getValue());
			}
			out.close();
		}
	}

	/**
	 * Only six tagged fields have a case; any other key, WEIGHT included, writes nothing. For
	 * example, RECORD_COUNT_SESSION with 25 writes the lines <record_count_session>, 25 and
	 * </record_count_session>.
	 */
	private void write(int field, Object value) {
		switch (field) {
		case NAME:
			out.println("<name>");
			out.println((String) value);
			out.println("</name>");
			break;
		case RECORD_COUNT_SESSION:
			out.println("<record_count_session>");
			out.println((Integer) value);
			out.println("</record_count_session>");
			break;
		case RECORD_COUNT_WORKOUT:
			out.println("<record_count_workout>");
			out.println((Integer) value);
			out.println("</record_count_workout>");
			break;
		// RECORD_SPEED is written under the record_time tag, which load maps back to RECORD_SPEED;
		// the tags here and in load must change together.
		case RECORD_SPEED:
			out.println("<record_time>");
			out.println((Float) value);
			out.println("</record_time>");
			break;
		case TOTAL_PUSHUPS:
			out.println("<total_cnt>");
			out.println((Integer) value);
			out.println("</total_cnt>");
			break;
		case TOTAL_TIME:
			out.println("<total_t>");
			out.println((Integer) value);
			out.println("</total_t>");
			break;

		}
	}

	/**
	 * Reads blocks in any order: after a block, line holds its closing tag, which no later test
	 * matches, so the loop moves on and unknown lines are skipped. A mismatched closing line stops
	 * loading and returns what was read so far. A non-numeric value throws NumberFormatException,
	 * and a file ending inside a block throws NoSuchElementException; both propagate to the
	 * caller. hasNext looks for a token, so trailing blank lines end the loop.
	 */
	private HashMap<Integer, Object> load(Scanner sc) {
		HashMap<Integer, Object> list = new HashMap<Integer, Object>();

		while (sc.hasNext()) {
			String line = sc.nextLine();
			if (line.equals("<name>")) {
				list.put(NAME, sc.nextLine());
				line = sc.nextLine();
				if (!line.equals("</name>"))
					break;
			}
			if (line.equals("<record_count_session>")) {
				list.put(RECORD_COUNT_SESSION, Integer.parseInt(sc.nextLine()));
				line = sc.nextLine();
				if (!line.equals("</record_count_session>"))
					break;
			}
			if (line.equals("<record_count_workout>")) {
				list.put(RECORD_COUNT_WORKOUT, Integer.parseInt(sc.nextLine()));
				line = sc.nextLine();
				if (!line.equals("</record_count_workout>"))
					break;
			}
			if (line.equals("<record_time>")) {
				list.put(RECORD_SPEED, Float.parseFloat(sc.nextLine()));
				line = sc.nextLine();
				if (!line.equals("</record_time>"))
					break;
			}
			if (line.equals("<total_cnt>")) {
				list.put(TOTAL_PUSHUPS, Integer.parseInt(sc.nextLine()));
				line = sc.nextLine();
				if (!line.equals("</total_cnt>"))
					break;
			}
			if (line.equals("<total_t>")) {
				list.put(TOTAL_TIME, Integer.parseInt(sc.nextLine()));
				line = sc.nextLine();
				if (!line.equals("</total_t>"))
					break;
			}

		}
		return list;
	}

}
