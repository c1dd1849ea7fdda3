/*
 * Opens the search options activity from the main screen's option button, works its place field,
 * location button and spinners as a user would, and hands its result intent back to the main
 * activity with receiveResult. It then checks the toasts, the Prefs in the result, the option
 * title on the main screen and the list that the new search fills.
 */
package com.obdevo.android.coursedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Search options: from the main screen's option button and back to it.
 */
public class PrefsActivityTest extends AppTest {
	private Intent started;
	private PrefsActivity prefs;
	private ActivityController<PrefsActivity> options;

	private void openOptions() {
		launch().findViewById(R.id.optionbutton).performClick();
		// peek leaves the intent queued and keeps it so the result can be returned against it.
		started = shadowOf(act).peekNextStartedActivityForResult().intent;
		// The system hands the new activity a copy of the intent, as through a Parcel.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		options = Robolectric.buildActivity(PrefsActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
		prefs = options.get();
	}

	private void type(String place) {
		((EditText) prefs.findViewById(R.id.optiontext)).setText(place);
	}

	private void back() {
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private Prefs result() {
		// The result carries a Prefs under its class name.
		return (Prefs) shadowOf(prefs).getResultIntent().getSerializableExtra(Prefs.class.getName());
	}

	@Test
	public void placeTypedThenBackSearchesNearIt() {
		openOptions();
		type("austin");
		// The first back after typing looks the place up and stays open with a toast, and only the
		// second back finishes.
		back();
		assertEquals("Found Austin, TX, USA", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.isFinishing());
		back();
		assertTrue(prefs.isFinishing());
		shadowOf(act).receiveResult(started, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		idle();
		// The title uses the typed text, not the geocoded name.
		assertEquals("Courses near austin", ((TextView) act.findViewById(R.id.optiontext)).getText().toString());
		assertEquals(Arrays.asList("pinehollow", "riverbend"), handles());
	}

	@Test
	public void placeNotFoundOrUnreachable() {
		openOptions();
		EditText text = prefs.findViewById(R.id.optiontext);
		text.setText("atlantis");
		// The keyboard's search action looks the place up without leaving the screen.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("Place not found", ShadowToast.getTextOfLatestToast());
		// A place that is not found leaves the result without coordinates.
		assertFalse(result().hasCoordinates());
		unreachable(() -> {
			text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			idle();
		});
		assertEquals("Cannot connect to the course site", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void currentLocationClosesWithFirstFix() {
		openOptions();
		LocationManager locations = (LocationManager) prefs.getSystemService(Context.LOCATION_SERVICE);
		// The network provider must be enabled, or the location button gets no fix.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		prefs.findViewById(R.id.optioncurrent).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.74);
		fix.setLongitude(-104.99);
		shadowOf(locations).simulateLocation(fix);
		idle();
		// The first fix finishes the activity, with "My location" as the query and the fix's
		// coordinates.
		assertTrue(prefs.isFinishing());
		assertEquals("My location", result().getQuery());
		assertEquals(39.74, result().getLatitude(), 0);
		prefs.findViewById(R.id.optioncurrent).performClick();
		options.destroy();
		// Pressing the button again and then destroying the activity must leave no location
		// listener registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void spinnersSetDistanceAndType() {
		// The UK locale shows distances in km, and the US locale later shows miles, for example
		// "15 km" and "10 miles" at index 0. The default locale persists across tests, so it is
		// set back to US afterwards.
		Locale.setDefault(Locale.UK);
		openOptions();
		Spinner distance = prefs.findViewById(R.id.distance);
		assertEquals("15 km", distance.getAdapter().getItem(0).toString());
		distance.setSelection(2);
		((Spinner) prefs.findViewById(R.id.course_type)).setSelection(1);
		idle();
		// The distance selection index becomes the delta, so selection 2 gives 2.
		assertEquals(2, result().getDelta());
		((TextView) act.findViewById(R.id.searchedit)).setText("golf");
		shadowOf(act).receiveResult(started, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		idle();
		assertEquals("Private courses", ((TextView) act.findViewById(R.id.optiontext)).getText().toString());
		assertEquals(Arrays.asList("highlandpark"), handles());
		Locale.setDefault(Locale.US);
		openOptions();
		assertEquals("10 miles", ((Spinner) prefs.findViewById(R.id.distance)).getAdapter().getItem(0).toString());
	}

	@Test
	public void clearedPlaceDropsCoordinates() {
		Prefs near = new Prefs();
		near.setQuery("Austin");
		near.setLatitude(30.27);
		near.setLongitude(-97.74);
		// Starts the options activity directly with a Prefs that already has a place and
		// coordinates.
		prefs = Robolectric.buildActivity(PrefsActivity.class,
				new Intent().putExtra(Prefs.class.getName(), near)).setup().get();
		type("");
		back();
		assertEquals("", result().getQuery());
		// Clearing the place also drops its coordinates.
		assertFalse(result().hasCoordinates());
	}
}
