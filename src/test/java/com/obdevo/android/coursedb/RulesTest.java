/*
 * Checks the helpers that the screens rest on, one rule at a time: element-ID encoding,
 * synchronous JSON requests, Prefs titles, spans and equality, the recent-course list, and the
 * rows and markers built from course JSON. Most tests need no launched activity. rowsAndMarkers
 * launches one because it reads the list and map.
 */
package com.obdevo.android.coursedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import com.obdevo.android.MRU;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends AppTest {
	private static JSONObject course(String handle, String city, String state, double lat, double lng, String type) throws Exception {
		// The handle doubles as the name, so rows and markers can be matched by it.
		return new JSONObject().put("handle", handle).put("name", handle).put("city", city).put("state", state)
				.put("lat", lat).put("lng", lng).put("type", type);
	}

	private static JSONObject courses(JSONObject... list) throws Exception {
		return new JSONObject().put("courses", new JSONArray(list));
	}

	@Test
	public void encodesElementIds() {
		// Letters and digits stay. Other characters become an underscore followed by the hex of
		// their UTF-8 bytes: a space is _20 and é is _C3_A9. The underscore itself is encoded
		// (_5F), as is the colon (_3A).
		assertEquals("a_20b", IdEncoder.encode("a b"));
		assertEquals("_C3_A9", IdEncoder.encode("é"));
		assertEquals("Az09_5F_3A", IdEncoder.encode("Az09_:"));
	}

	@Test
	public void requestsSynchronously() throws Exception {
		JSONObject geo = new JsonRequestTask("https://maps.googleapis.com/maps/api/geocode/json?sensor=true", false)
				.doSynchronous(new JSONObject().put("address", "denver"));
		assertEquals("Denver, CO, USA", geo.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
		JSONObject golf = new JSONObject().put("q", "golf");
		JSONObject found = new JsonRequestTask("https://course.example/app/course/course/coursefinder.json")
				.doSynchronous(new JSONObject().put("q", "links").put("public", "Y"));
		assertEquals(2, found.getJSONArray("courses").length());
		assertEquals(3, new JsonRequestTask("https://course.example/app/course/course/coursefeatured.json")
				.doSynchronous(new JSONObject()).getJSONArray("courses").length());
		// An unknown path gives null, and so does an unreachable site.
		assertNull(new JsonRequestTask("https://course.example/app/none.json").doSynchronous(golf));
		unreachable(() -> assertNull(new JsonRequestTask("https://course.example/app/course/course/coursefeatured.json")
				.doSynchronous(golf)));
	}

	@Test
	public void prefsTitlesSpansAndEquality() {
		Activity act = Robolectric.setupActivity(Activity.class);
		Prefs prefs = new Prefs();
		assertEquals("All courses", prefs.getTitle(act));
		prefs.setMode(0);
		assertEquals("Public courses", prefs.getTitle(act));
		prefs.setQuery("Austin");
		prefs.setLatitude(60);
		prefs.setLongitude(-97.7);
		prefs.setMode(1);
		assertEquals("Private courses near Austin", prefs.getTitle(act));
		prefs.setMode(2);
		assertEquals("Courses near Austin", prefs.getTitle(act));
		// Delta 0 is 15 km, and latitude spans 15 / 111.1 degrees. At latitude 60, cos 60 is 0.5,
		// so longitude spans 15 / (111.1 × 0.5) = 15 / 55.55. Delta 2 uses 80 km in the same way.
		assertEquals(15 / 111.1, prefs.getLatitudeDelta(), 1e-9);
		assertEquals(15 / 55.55, prefs.getLongitudeDelta(), 1e-9);
		prefs.setDelta(2);
		assertEquals(80 / 111.1, prefs.getLatitudeDelta(), 1e-9);
		assertEquals(80 / 55.55, prefs.getLongitudeDelta(), 1e-9);
		assertEquals(new Prefs(), new Prefs());
		Prefs copy = new Prefs();
		copy.copy(prefs);
		assertEquals(prefs, copy);
		assertEquals(prefs.hashCode(), copy.hashCode());
		copy.setDelta(1);
		// Changing only the delta makes the two unequal.
		assertNotEquals(prefs, copy);
	}

	@Test
	public void recentListKeepsNewestFirstOncePerHandleUpToSeven() throws Exception {
		Activity act = Robolectric.setupActivity(Activity.class);
		// Nine updates leave c8 down to c2, since seven entries are kept and the oldest are
		// dropped first.
		for (int i = 0; i < 9; i++) {
			MRU.update(act, "course", new JSONObject().put("handle", "c" + i));
		}
		// C5 replaces c5, so handles match regardless of case. The null update leaves the list
		// unchanged, giving C5, c8, c7, c6, c4, c3, c2.
		MRU.update(act, "course", new JSONObject().put("handle", "C5"));
		MRU.update(act, "course", null);
		JSONArray mru = MRU.get(act, "course");
		assertEquals(7, mru.length());
		assertEquals("C5", mru.getJSONObject(0).getString("handle"));
		assertEquals("c8", mru.getJSONObject(1).getString("handle"));
		assertEquals("c2", mru.getJSONObject(6).getString("handle"));
	}

	@Test
	public void rowsAndMarkers() throws Exception {
		launch();
		CourseAdapter adapter = (CourseAdapter) list().getAdapter();
		adapter.setJSON(courses(course("a", "Austin", "", 30.3, -97.8, "public"), course("b", "", "TX", 0, 0, "private"),
				course("c", "Round Rock", "TX", 30.5, -97.7, "private")));
		View row = adapter.getView(0, null, list());
		// With no state the row shows the city alone, and the next row, with no city, shows the
		// state alone.
		assertEquals("Austin", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("a", row.getTag());
		assertEquals("TX", ((TextView) adapter.getView(1, null, list()).findViewById(android.R.id.text2)).getText().toString());
		// Lookup by handle ignores case.
		assertEquals("c", adapter.getItem("C").optString("handle"));
		// A position past the three courses gives null.
		assertNull(adapter.getItem(3));
		CourseOverlay overlay = overlay();
		overlay.setJSON(courses(course("a", "Austin", "", 30.3, -97.8, "public"), course("b", "", "TX", 0, 0, "private"),
				course("c", "Round Rock", "TX", 30.5, -97.7, "private")));
		// The course at 0, 0 gets no marker item, so only a and c remain.
		assertEquals(2, overlay.size());
		// The public course's item returns a null marker, and the private course's item returns
		// one.
		assertNull(overlay.getItem(0).getMarker(0));
		assertNotNull(overlay.getItem(1).getMarker(0));
		assertEquals("Round Rock, TX", overlay.getItem(1).getSnippet());
		overlay.onTap(1);
		// Tapping an item opens that course's tab.
		assertTrue(lastUrl().contains(String.format(ObdeVoActivityTest.TAB, "c", "c")));
		overlay.setJSON(courses(course("a", "Austin", "TX", 30.3, -97.8, "public")));
		MapController controller = ((MapView) act.findViewById(R.id.map)).getController();
		// One course centres the map on it: 30.3 degrees is 30300000 micro-degrees. The latitude
		// span is 250000 micro-degrees.
		assertEquals(30300000, controller.getCenter().getLatitudeE6());
		assertEquals(250000, controller.getLatitudeSpan());
	}
}
