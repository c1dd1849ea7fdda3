/*
 * Shows courses from a JSON "courses" array as map markers and reports taps by course handle. The
 * constructor calls populate on the empty list and adds the overlay to the map. setJSON then
 * rebuilds the items list and the parallel itemCourses list together, so an item's index also
 * finds its course. Private courses get a red marker instead of the green default. After each
 * rebuild the map is centered on the markers and zoomed to their extent.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom overlay item for displaying selected courses.
 */
public class CourseOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	// The course behind each item, by the item's index; courses at 0,0 have no item.
	private final List<JSONObject> itemCourses = new ArrayList<JSONObject>();
	private final Drawable marker_red;
	private final MapView map;
	private OnItemTapListener listener = null;
	private JSONObject json = null;
	
	public CourseOverlay(Activity act, MapView map) {
		super(boundCenterBottom(act.getResources().getDrawable(R.drawable.marker_green)));
		marker_red = boundCenterBottom(act.getResources().getDrawable(R.drawable.marker_red));
		this.map = map;
		populate();
		
		map.getOverlays().add(this);
	}
	
	@Override
    protected OverlayItem createItem(int i) {
    	return items.get(i);
    }
	
    @Override
    protected boolean onTap(int i) {
    	// The tap is always reported as unhandled, whatever the listener returns. A course without
    	// a handle passes an empty string.
    	boolean result = false;
    	if (listener != null) {
			JSONObject course = (i < itemCourses.size() ? itemCourses.get(i) : null);
			String handle = course == null ? null : course.optString("handle");
    		listener.onItemTap(handle);
    	}
        return result;
    }
    
	/**
	 * Receives taps on course items.
	 */
	public interface OnItemTapListener {
		/**
		 * Handles an item tap.
		 * @param handle the handle of the tapped course.
		 * @return true if handle and processing is complete
		 */
		public boolean onItemTap(String handle);
	}

    /**
     * Registers a listener for item selections.
     * @param listener a listener to receive taps on an item
     */
    public void setOnTapListener(OnItemTapListener listener) {
    	this.listener = listener;
    }

	public void setJSON(JSONObject json) {
		this.json = json;
    	items.clear();
    	itemCourses.clear();
    	JSONArray courses = (json == null ? null : json.optJSONArray("courses"));
    	// The start values lie beyond any valid microdegree coordinate (latitude up to 90000000,
    	// longitude up to 180000000), so the first placed course replaces them. If no course is
    	// placed, high stays below low and the map is not moved.
    	int lowLat = 100000000, highLat = -100000000;
    	int lowLng = 200000000, highLng = -200000000;
    	for (int i = 0; courses != null && i < courses.length(); i++) {
    		JSONObject course = courses.optJSONObject(i);
    		double lat = (course == null ? 0.0 : course.optDouble("lat", 0.0));
    		double lng = (course == null ? 0.0 : course.optDouble("lng", 0.0));
    		// Since -0.0 equals 0.0, only a course at exactly 0,0 is skipped, and that includes a
    		// missing course or one without coordinates.
    		if (lat != 0.0 || lng != -0.0) {
    			// GeoPoint takes integer microdegrees, so 37.5 becomes 37500000.
    			int geoLat = (int)(lat * 1000000.0);
    			lowLat = Math.min(lowLat, geoLat);
    			highLat = Math.max(highLat, geoLat);
    			int geoLng = (int)(lng * 1000000.0);
    			lowLng = Math.min(lowLng, geoLng);
    			highLng = Math.max(highLng, geoLng);
    			
    			String name = course.optString("name", "");	
    			StringBuilder buffer = new StringBuilder();
    			buffer.append(course == null ? "" : course.optString("city", ""));
    			String state = (course == null ? "" : course.optString("state", ""));
    			if (state.length() > 0 && buffer.length() > 0) {
    				buffer.append(", ");
    			}
    			buffer.append(state);
    			String desc = buffer.toString();
    			OverlayItem item = new OverlayItem(new GeoPoint(geoLat, geoLng), name, desc);
    			if ("private".equals(course.optString("type"))) {
        			item.setMarker(marker_red);
    			}
    	    	items.add(item);
    	    	itemCourses.add(course);
    		}
    	}
    	// populate must run after the item list changes so the overlay reads the new size and
    	// items.
    	populate();
		
		if (map != null) {
			if (highLat >= lowLat && highLng >= lowLng) {
				int centerLat = (highLat + lowLat) / 2;
				int centerLng = (highLng + lowLng) / 2;
				// Spans are at least 250000 microdegrees, a quarter degree, so a single course
				// still gets a sensible zoom instead of a zero span.
				int spanLat = Math.max(250000, highLat - lowLat);
				int spanLng = Math.max(250000, highLng - lowLng);
				MapController mover = map.getController();
				mover.setCenter(new GeoPoint(centerLat, centerLng));
				mover.zoomToSpan(spanLat, spanLng);
			}
			map.invalidate();
		}
	}

    /* (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#size()
     */
    @Override
    public int size() {
    	return items.size();
    }
}
