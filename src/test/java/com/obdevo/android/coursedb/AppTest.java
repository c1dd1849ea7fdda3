/*
 * Base class for the Robolectric tests. Before each test it starts CourseSite and makes AsyncTask
 * background work run inline on the calling thread. Its helpers launch ObdeVoActivity into act,
 * read the screen's views, and act as the user or the page would. idle() drains the main looper,
 * which is needed after any action whose task result is posted.
 */
package com.obdevo.android.coursedb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import coursesite.CourseSite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the course-site stand-in and the app as the tests drive them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Set by launch(). Most helpers read it, so tests call launch() or set act before using them.
	 */
	protected ObdeVoActivity act;

	@Before
	public void startSite() throws Exception {
		CourseSite.start();
		// A task's background part runs at once; its result waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	ObdeVoActivity launch() {
		act = Robolectric.setupActivity(ObdeVoActivity.class);
		// Lets tasks started during setup deliver their results, such as the featured list that
		// starts() checks.
		idle();
		return act;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	WebView web() {
		return act.findViewById(R.id.webview);
	}

	ObdeVoWebViewClient client() {
		// The cast holds only while the activity installs an ObdeVoWebViewClient.
		return (ObdeVoWebViewClient) shadowOf(web()).getWebViewClient();
	}

	String lastUrl() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The page follows a link, as WebView asks the client. */
	boolean page(String url) {
		// Returns the client's answer: true when the client handled the URL itself, and false for
		// the app's own page.
		return client().shouldOverrideUrlLoading(web(), url);
	}

	ListView list() {
		return act.findViewById(R.id.list);
	}

	CourseOverlay overlay() {
		return (CourseOverlay) ((MapView) act.findViewById(R.id.map)).getOverlays().get(0);
	}

	void search(String query) {
		((TextView) act.findViewById(R.id.searchedit)).setText(query);
		act.findViewById(R.id.searchbutton).performClick();
		idle();
	}

	/** Taps a row of the list. */
	void open(int row) {
		// The row index serves as both position and id.
		list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
	}

	List<String> handles() {
		List<String> handles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// optString gives an empty string for a row without a handle.
			handles.add(((JSONObject) list().getAdapter().getItem(i)).optString("handle"));
		}
		return handles;
	}

	int visibility(int id) {
		return act.findViewById(id).getVisibility();
	}

	/** Runs with the course site out of reach. */
	static void unreachable(Runnable run) {
		String port = System.getProperty(CourseSite.PORT);
		// Port 1 is used so that connections to the course site fail. The finally block restores
		// the old value even when run throws.
		System.setProperty(CourseSite.PORT, "1");
		try {
			run.run();
		} finally {
			System.setProperty(CourseSite.PORT, port);
		}
	}
}
