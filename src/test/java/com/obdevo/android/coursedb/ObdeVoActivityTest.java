/*
 * Drives the main screen the way a user would: launching, searching, tapping list rows and map
 * markers, switching list and map, pressing back, pausing, locking rotation and pressing segments.
 * It checks the displayed switcher child, the list's handles, toasts, MRU contents and the last
 * URL loaded into the web view. Some tests swap the AsyncTask executor to hold tasks back, then
 * restore the inline one.
 */
package com.obdevo.android.coursedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import com.obdevo.android.MRU;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app (the start command runs this class) and drives its main screen.
 */
public class ObdeVoActivityTest extends AppTest {
	/**
	 * Format arguments are the course handle for the API path and the handle again as the second
	 * argument.
	 */
	static final String TAB = "BG.App.tab(\"Course\", \"/api/course/course/%s/\", \"%s\")";

	@Test
	public void starts() {
		launch();
		assertEquals(0, ((ViewSwitcher) act.findViewById(R.id.switcher)).getDisplayedChild());
		assertEquals("All courses", ((TextView) act.findViewById(R.id.optiontext)).getText().toString());
		assertTrue(CookieManager.getInstance().getCookie("https://course.example/").contains("bguseragent=ObdeVo+App+1.0+for+Android%2F35"));
		assertTrue(shadowOf(web()).getWebChromeClient() instanceof ObdeVoWebChromeClient);
		assertEquals("https://course.example/webapp/blank.htm", lastUrl());
		// Order of the featured courses that the site returns at launch.
		assertEquals(Arrays.asList("pinehollow", "riverbend", "highlandpark"), handles());
	}

	@Test
	public void showsRecentCoursesOnceOpened() {
		launch();
		// Opens pinehollow, then highlandpark, then pinehollow again. The empty search then shows
		// the recent list newest first with each handle once: pinehollow, highlandpark.
		open(0);
		open(2);
		open(0);
		search("");
		assertEquals(Arrays.asList("pinehollow", "highlandpark"), handles());
	}

	@Test
	public void searches() {
		launch();
		((TextView) act.findViewById(R.id.searchedit)).setText("golf");
		act.findViewById(R.id.searchbutton).performClick();
		// The progress dialog shows while the search task's result is still queued, and idle()
		// delivers that result and closes it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("pinehollow", "lakeside", "highlandpark", "seaview"), handles());
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("Pine Hollow Golf Club", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Austin, TX", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(4, overlay().size());
		GeoPoint center = ((MapView) act.findViewById(R.id.map)).getController().getCenter();
		// The map centres on the midpoint of the results: latitude (30.30 + 43.65) / 2 = 36.975
		// and longitude (-104.90 - 70.25) / 2 = -87.575. The 0.001 tolerance allows for the
		// integer micro-degrees.
		assertEquals((30.30 + 43.65) / 2, center.getLatitudeE6() / 1e6, 0.001);
		assertEquals((-104.90 - 70.25) / 2, center.getLongitudeE6() / 1e6, 0.001);
	}

	@Test
	public void searchEndsInToastOrCancel() {
		launch();
		// An executor that drops tasks, so the search never finishes and the dialog's cancel
		// button is what ends it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		search("golf");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// A cancelled search leaves the list empty.
		assertEquals(0, list().getCount());
		// Restores inline execution, so the later searches complete.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		EditText edit = act.findViewById(R.id.searchedit);
		edit.setText("nowhere");
		// The keyboard's search action starts the same search as the button.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("No courses found", ShadowToast.getTextOfLatestToast());
		unreachable(() -> search("golf"));
		assertEquals("Cannot connect to the course site", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchesListAndMap() {
		launch();
		ViewSwitcher listmap = act.findViewById(R.id.listmap);
		RadioGroup seg = act.findViewById(R.id.listmapseg);
		// Child 1 of the segment control shows the map, and child 0 shows the list again.
		seg.getChildAt(1).performClick();
		assertEquals(1, listmap.getDisplayedChild());
		seg.getChildAt(0).performClick();
		assertEquals(0, listmap.getDisplayedChild());
	}

	@Test
	public void opensCourseFromListAndMap() {
		launch();
		open(1);
		assertEquals(1, ((ViewSwitcher) act.findViewById(R.id.switcher)).getDisplayedChild());
		assertEquals(View.VISIBLE, visibility(R.id.webview));
		// The course tab call is wrapped so that a page without it sends obdevo:reload.
		assertEquals("javascript:try{" + String.format(TAB, "riverbend", "riverbend") + "}catch(e){location='obdevo:reload';}", lastUrl());
		overlay().onTap(2);
		assertTrue(lastUrl().contains(String.format(TAB, "highlandpark", "highlandpark")));
		// The map tap put highlandpark in front of the earlier riverbend in the recent list.
		assertEquals("highlandpark", MRU.get(act, "course").optJSONObject(0).optString("handle"));
		assertEquals("riverbend", MRU.get(act, "course").optJSONObject(1).optString("handle"));
	}

	@Test
	public void goesBackAndResumes() {
		// Built without launch() so that pause and resume can be driven, so act is set here for
		// the helpers.
		ActivityController<ObdeVoActivity> controller = Robolectric.buildActivity(ObdeVoActivity.class).setup();
		act = controller.get();
		ViewSwitcher switcher = act.findViewById(R.id.switcher);
		switcher.showNext();
		// With no course open, back only returns the switcher to child 0.
		back();
		assertEquals(0, switcher.getDisplayedChild());
		open(0);
		back();
		// Once a course is open, back goes to the page, and a page without BG.App falls back to
		// obdevo:menu.
		assertEquals("javascript:try{BG.App.back();}catch(e){location='obdevo:menu'}", lastUrl());
		controller.pause().resume();
		// On resume the page is checked for BG, and the menu is asked for if it is gone.
		assertEquals("javascript:window.BG||(location='obdevo:menu')", lastUrl());
	}

	private void back() {
		// Sends the down and up pair that a real key press delivers.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void locksRotation() {
		launch();
		open(0);
		ImageButton lock = act.findViewById(R.id.lockrotate);
		lock.performClick();
		// The test configuration starts in portrait, so the first lock holds portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
		assertEquals(R.drawable.rotatelockon, shadowOf(lock.getDrawable()).getCreatedFromResId());
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		Configuration landscape = new Configuration(act.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After a landscape configuration, the next lock holds landscape.
		act.onConfigurationChanged(landscape);
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
	}

	@Test
	public void segmentSendsSubtab() {
		launch();
		open(0);
		// Names two segments, Scores and Map, so child 1 is Map.
		page("obdevo:toolbar/Scores/Map");
		((RadioGroup) act.findViewById(R.id.segments)).getChildAt(1).performClick();
		assertEquals("javascript:BG.App.subtab(\"Map\")", lastUrl());
	}
}
