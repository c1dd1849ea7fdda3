/*
 * Feeds a list view from the "courses" array of the JSON object handed to setJSON, which swaps the
 * data and tells observers to refresh. Count, items and views all re-read that array on each call,
 * so a missing object or array simply gives an empty list. Each row shows the course name above a
 * "city, state" line and carries the course handle as its view tag.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This adapter provides two-line views for courses.
 * 
 * <p>The first row gets the course's name, the second gets
 * the city and state.
 */
public class CourseAdapter extends BaseAdapter {
	private final Activity act;
	private JSONObject json;
	
	public CourseAdapter(Activity act) {
		this.act = act;
	}
	
	@Override
	public int getCount() {
		JSONArray courses = (json == null ? null : json.optJSONArray("courses"));
		return (courses == null ? 0 : courses.length());
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		JSONArray courses = (json == null ? null : json.optJSONArray("courses"));
		if (position >= 0 && courses != null && position < courses.length()) {
			result = courses.opt(position);
		}
		return result;
	}

	/**
	 * Supporting method to return item by handle.
	 * 
	 * @param handle the handle to locate
	 * @return a JSONObject which is the handled entry, null if not found
	 */
	public JSONObject getItem(String handle) {
		JSONObject result = null;
		
		JSONArray courses = (json == null ? null : json.optJSONArray("courses"));
		for (int i = 0; courses != null && i < courses.length(); i++) {
			Object obj = getItem(i);
			// This local json hides the field. An entry that is not an object, or has no handle,
			// compares as the string "null", so a lookup for "null" returns the first such entry.
			JSONObject json = obj instanceof JSONObject ? (JSONObject)obj : null;
			String itemHandle = json == null ? "null" : json.optString("handle", "null");
			if (itemHandle != null && itemHandle.equalsIgnoreCase(handle)) {
				result = json;
				break;
			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			// A recycled view is reused as it is, since both text fields are overwritten below.
			result = act.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
		}
		JSONObject json = null;
		Object obj = getItem(position);
		if (obj instanceof JSONObject) {
			json = (JSONObject)obj;
		}
		TextView text;
		
		text = (TextView)result.findViewById(android.R.id.text1);
		text.setText(json == null ? "" : json.optString("name", ""));
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(json == null ? "" : json.optString("city", ""));
		
		String state = (json == null ? "" : json.optString("state", ""));
		// The separator appears only when both parts exist: "Austin" and "TX" give "Austin, TX",
		// while a lone "TX" stays "TX".
		if (state.length() > 0 && buffer.length() > 0) {
			buffer.append(", ");
		}
		buffer.append(state);
		
		text = (TextView)result.findViewById(android.R.id.text2);
		text.setText(buffer);
		
		result.setTag(json == null ? "null" : json.optString("handle", "null"));
		
		return result;
	}

	public void setJSON(JSONObject json) {
		this.json = json;
		notifyDataSetChanged();
	}
}
