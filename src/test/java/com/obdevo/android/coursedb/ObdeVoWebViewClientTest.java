/*
 * Plays the page's part by calling the web view and chrome clients as WebView would: obdevo: URLs
 * through shouldOverrideUrlLoading, plus page start, finish and error callbacks. It checks the
 * toolbar, segments, camera button, window flags, splash screen, started intents and loaded URLs.
 * One test runs the camera round trip from the capture intent, through the activity's result, to
 * an upload against the course site that succeeds and one that fails.
 */
package com.obdevo.android.coursedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import coursesite.CourseSite;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's part, played by calling the clients as WebView does.
 */
public class ObdeVoWebViewClientTest extends AppTest {
	/**
	 * An app page, which the client leaves to WebView, so page() returns false for it.
	 */
	private static final String PAGE = "https://course.example/webapp/course.htm";

	private ObdeVoActivity launchWithCamera() {
		// Must be set before launch so the activity starts on a device reporting a camera. Without
		// it the camera button stays hidden.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		return launch();
	}

	@Test
	public void pageDrivesScreenAndToolbar() {
		launchWithCamera();
		open(0);
		RadioGroup segments = act.findViewById(R.id.segments);
		page("obdevo:toolbar/Scores/Map");
		assertEquals(View.VISIBLE, visibility(R.id.toolbar));
		assertEquals("Map", ((RadioButton) segments.getChildAt(1)).getText().toString());
		// Only two names were given, so segment 2 is hidden.
		assertEquals(View.GONE, segments.getChildAt(2).getVisibility());
		// process runs several commands in turn. Each is percent-encoded, so camera%2Fshow is
		// camera/show and subtab%2FMap is subtab/Map.
		page("obdevo:process/camera%2Fshow/subtab%2FMap");
		assertEquals(View.VISIBLE, visibility(R.id.camera));
		assertTrue(((RadioButton) segments.getChildAt(1)).isChecked());
		assertEquals("javascript:BG.App.subtab(\"Map\")", lastUrl());
		// subtab without a name checks the first segment.
		page("obdevo:subtab");
		assertTrue(((RadioButton) segments.getChildAt(0)).isChecked());
		page("obdevo:camera/hide");
		assertEquals(View.GONE, visibility(R.id.camera));
		page("obdevo:hideStatus");
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		page("obdevo:showStatus");
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		page("obdevo:toolbar");
		assertEquals(View.GONE, visibility(R.id.toolbar));
		page("obdevo:showToolbar");
		assertEquals(View.VISIBLE, visibility(R.id.toolbar));
		// A deep link is sent only once: the first tab call sends BG.deep, and the second falls
		// back to the course tab.
		client().setDeep("scores");
		page("obdevo:tab");
		assertEquals("javascript:BG.deep(\"scores\");", lastUrl());
		page("obdevo:tab");
		assertTrue(lastUrl().startsWith("javascript:BG.App.tab(\"Course\""));
		// reload shows the splash screen and loads the blank page again.
		page("obdevo:reload");
		assertEquals(View.VISIBLE, visibility(R.id.splashscreen));
		assertEquals("https://course.example/webapp/blank.htm", lastUrl());
		page("obdevo:menu");
		assertEquals(0, ((ViewSwitcher) act.findViewById(R.id.switcher)).getDisplayedChild());
		assertEquals(View.GONE, visibility(R.id.toolbar));
		// menu returns to the list, hides the toolbar and clears the page's tab.
		assertEquals("javascript:BG.App.tab('')", lastUrl());
	}

	@Test
	public void goneViewTakesNoAction() {
		launch();
		// While the web view is GONE, page commands are consumed with true but change nothing.
		web().setVisibility(View.GONE);
		assertTrue(page("obdevo:showToolbar"));
		assertEquals(View.GONE, visibility(R.id.toolbar));
	}

	@Test
	public void routesLinks() {
		launch();
		ShadowActivity shadow = shadowOf(act);
		// A tel link is offered through a chooser that wraps a DIAL intent.
		assertTrue(page("tel:5551234"));
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_DIAL, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The splash is hidden first, so the next check proves that loading an app page shows it
		// again.
		act.findViewById(R.id.splashscreen).setVisibility(View.GONE);
		assertFalse(page(PAGE));
		assertEquals(View.VISIBLE, visibility(R.id.splashscreen));
		// A page on another host is handed to the system as an intent carrying that URL.
		assertTrue(page("https://elsewhere.example/webapp/x.htm"));
		assertEquals(Uri.parse("https://elsewhere.example/webapp/x.htm"), shadow.getNextStartedActivity().getData());
		// From here on, starting an activity that nothing resolves throws in Robolectric. The link
		// is still reported handled without an exception escaping.
		shadowOf(act.getApplication()).checkActivities(true);
		assertTrue(page("nohandler:x"));
	}

	@Test
	public void pageFinishedOrFailed() {
		launchWithCamera();
		// The first finished page hides the splash and tells the page that a camera is present.
		client().onPageFinished(web(), PAGE);
		assertEquals(View.GONE, visibility(R.id.splashscreen));
		assertEquals("javascript:BG.supports.camera=true", lastUrl());
		open(0);
		client().onPageStarted(web(), PAGE, null);
		client().onPageFinished(web(), PAGE);
		// With a course open, a finished page is sent the course tab again.
		assertTrue(lastUrl().startsWith("javascript:BG.App.tab(\"Course\""));
		client().onReceivedError(web(), -2, "host lookup", PAGE);
		// The error page is loaded as Base64 data, and flag 0 decodes it with the default options.
		String html = new String(Base64.decode(shadowOf(web()).getLastLoadData().data, 0));
		assertTrue(html, html.contains("ObdeVo Course DB") && html.contains("Error -2") && html.contains(PAGE));
	}

	@Test
	public void cameraPhotoIsTakenAndUploaded() throws Exception {
		launchWithCamera();
		open(0);
		page("obdevo:camera/show");
		act.findViewById(R.id.camera).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Equals Toolbar.CAMERA_REQUEST_CODE, by which the activity routes the result.
		assertEquals(212091690, capture.requestCode);
		shadowOf(act).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		// A cancelled capture tells the page to cancel.
		assertEquals("javascript:BG.camera.cancel()", lastUrl());
		page("obdevo:camera/start");
		capture = shadowOf(act).getNextStartedActivityForResult();
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes to the file the app asked the camera app to fill, as a camera app would, so the
		// upload has bytes to send.
		Files.write(new File(output.getPath()).toPath(), new byte[] {1, 2, 3});
		shadowOf(act).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:BG.camera.upload()", lastUrl());
		ImageButton camera = act.findViewById(R.id.camera);
		// The upload URL follows the camera/upload/ prefix.
		page("obdevo:camera/upload/https://course.example" + CourseSite.UPLOAD_PATH);
		assertEquals(R.drawable.uploading, shadowOf(camera.getDrawable()).getCreatedFromResId());
		// Before idle() the upload has only begun, so the uploading icon and toast show.
		assertEquals("Uploading photo…", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(R.drawable.uploaded, shadowOf(camera.getDrawable()).getCreatedFromResId());
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
		// A path the site does not serve gives a failed upload.
		page("obdevo:camera/upload/https://course.example/app/none.json");
		idle();
		assertEquals(R.drawable.uploadfail, shadowOf(camera.getDrawable()).getCreatedFromResId());
		assertEquals("Photo upload failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geolocationOnlyForAppOriginAndConsoleLogged() {
		launch();
		ObdeVoWebChromeClient chrome = (ObdeVoWebChromeClient) shadowOf(web()).getWebChromeClient();
		boolean[] allowed = new boolean[2];
		// Only the app's own origin is granted geolocation, and the prompt for another host is
		// denied.
		chrome.onGeolocationPermissionsShowPrompt("https://course.example/", (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", (origin, allow, retain) -> allowed[1] = allow);
		assertTrue(allowed[0]);
		assertFalse(allowed[1]);
		chrome.onConsoleMessage("ready", 7, PAGE);
		// Console messages are logged under ObdeVo as message, line and file.
		assertTrue(ShadowLog.getLogsForTag("ObdeVo").stream().anyMatch(log -> log.msg.equals("ready, line 7, file " + PAGE)));
	}
}
