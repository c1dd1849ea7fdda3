/*
 * Keeps a short most-recently-used list of JSON values per key, stored in a private app file named
 * from the key: key course gives mrucourse.json. get reads and parses that file. update puts a new
 * value first, copies older entries after it while skipping any that the comparator calls equal,
 * caps the list at MAX and writes it back through put. HANDLE_SORT matches JSON objects by handle,
 * so re-adding a course moves it to the front rather than storing it twice.
 */
package com.obdevo.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MRU {
	/**
	 * Upper bound on stored entries, the new value included.
	 */
	private static final int MAX = 7;
	/**
	 * Compares two JSONObjects by handle, ignoring case, reading a missing handle as empty. Null
	 * sorts before non-null, and other pairs compare hash codes. update only checks whether the
	 * result is zero.
	 */
	public static final Comparator<Object> HANDLE_SORT = new Comparator<Object>() {
		@Override
		public int compare(Object lhs, Object rhs) {
			int result = 0;
			if ((lhs instanceof JSONObject) && (rhs instanceof JSONObject)) {
				String lhandle = ((JSONObject)lhs).optString("handle", "");
				String rhandle = ((JSONObject)rhs).optString("handle", "");
				result = lhandle.compareToIgnoreCase(rhandle);
			}
			else if (lhs == null) {
				result = (rhs == null) ? 0 : -1;
			}
			else if (rhs == null) {
				result = 1;
			}
			else {
				result = lhs.hashCode() - rhs.hashCode();
			}
			return result;
		}
	};
	private MRU() {
	}
	/**
	 * Never returns null: a missing file is quietly read as empty, and any other read or parse
	 * failure is logged and also gives an empty array.
	 */
	public static JSONArray get(Activity act, String key) {
		JSONArray result = null;
		FileInputStream is = null;
		try {
			is = act.openFileInput("mru"+key+".json");
			Reader ris = new InputStreamReader(is, "UTF-8");
			String json = read(ris);
			result = new JSONArray(json);
		}
		catch (FileNotFoundException ex) {
		}
		catch (Exception ex) {
			Log.d("ObdeVo", "MRU.get(): " + ex.getMessage());
		}
		finally {
			if (is != null) {
				try {is.close();} catch (Exception ex) {
					Log.d("ObdeVo", "MRU.get(): " + ex.getMessage());
				}
			}
		}
		if (result == null) {
			result = new JSONArray();
		}
		return result;
	}
	/**
	 * Replaces the whole file for the key. Failures are only logged, so callers cannot tell that a
	 * write did not happen.
	 */
	private static void put(Activity act, String key, JSONArray obj) {
		FileOutputStream os = null;
		try {
			os = act.openFileOutput("mru"+key+".json", Context.MODE_PRIVATE);
			Writer wos = new OutputStreamWriter(os, "UTF-8");
			wos.write(obj.toString());
			wos.flush();
		}
		catch (Exception ex) {
			Log.d("ObdeVo", "MRU.put(): " + ex.getMessage(), ex);
		}
		finally {
			if (os != null) {
				try {os.close();} catch (Exception ex) {
					Log.d("ObdeVo", "MRU.put(): " + ex.getMessage(), ex);
				}
			}
		}
	}
	/**
	 * Reads to end of stream in 4096-char chunks. An empty stream gives an empty string, which
	 * JSONArray rejects, so get falls back to an empty list.
	 */
	private static String read(Reader in) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] cbuf = new char[4096];
		for (int cnt; (cnt = in.read(cbuf)) >= 0; ) {
			text.append(cbuf, 0, cnt);
		}
		return text.toString();
	}
	public static void update(Activity act, String key, Object obj) {
		update(act, key, obj, HANDLE_SORT);
	}
	/**
	 * A null obj leaves the file untouched. Example: stored [A,B,C] and a new B2 equal to B under
	 * sort gives [B2,A,C], because B is skipped and the rest keep their order.
	 */
	public static void update(Activity act, String key, Object obj, Comparator<Object> sort) {
		if (obj != null) {
			JSONArray mobj = new JSONArray();
			mobj.put(obj);
			JSONArray mru = get(act, key);
			// Stops once MAX entries are collected, so the oldest entries drop off the end.
			for (int i = 0; mobj.length() < MAX && i < mru.length(); i++) {
				Object tobj = mru.opt(i);
				if (obj != null && sort.compare(obj, tobj) != 0) {
					mobj.put(tobj);
				}
			}
			put(act, key, mobj);
		}
	}
}
