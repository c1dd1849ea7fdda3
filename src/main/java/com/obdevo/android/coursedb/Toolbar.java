/*
 * Connects the course screen's camera and rotation-lock buttons to one click listener, and shows
 * or hides the toolbar and its segment buttons when the page asks. It also carries a photo from
 * the camera to the course site. startCamera names the file in photo, and the activity's result
 * for CAMERA_REQUEST_CODE comes back through ObdeVoActivity. upload then reads that same file, so
 * startCamera must run before it. The rotation lock reads orientation, which the constructor sets
 * and onConfigurationChanged keeps current.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * The course screen's toolbar: its segment buttons, the camera button and the rotation lock.
 * One toolbar serves every web view client.
 */
public class Toolbar implements View.OnClickListener {
	/**
	 * ObdeVoActivity.onActivityResult reports this request's result to the page.
	 */
	static final int CAMERA_REQUEST_CODE = 212091690;
	private final Activity act;
	private final boolean hasCamera;
	/**
	 * Null until startCamera runs. After that it always names the same cache file, and upload
	 * reads it.
	 */
	private File photo = null;
	/**
	 * Read only when the lock turns on, to choose between the landscape and portrait locks.
	 */
	private int orientation;
	/**
	 * Starts false, matching the rotatelockoff state the button starts in.
	 */
	private boolean isLocked = false;

	/**
	 * @param act the activity holding the course screen
	 * @param hasCamera whether the device has a camera
	 */
	Toolbar(Activity act, boolean hasCamera) {
		this.act = act;
		this.hasCamera = hasCamera;
		// Taken at construction so that a lock pressed before any configuration change still picks
		// the screen's current orientation.
		this.orientation = act.getResources().getConfiguration().orientation;
		// The activity's layout must already be set, or findViewById gives null here and the call
		// throws.
		act.findViewById(R.id.camera).setOnClickListener(this);
		act.findViewById(R.id.lockrotate).setOnClickListener(this);
	}

	public boolean hasCamera() {
		return hasCamera;
	}

	/**
	 * The toolbar shows while a tab is open; a null tab hides it.
	 */
	public void updateToolbar(String tab) {
		// GONE rather than INVISIBLE, so the hidden toolbar takes no layout space.
		act.findViewById(R.id.toolbar).setVisibility(tab == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * The first buttons.length segments take the names as tag and text, none checked; the rest
	 * hide. The toolbar shows.
	 */
	public void updateToolbar(String[] buttons) {
		RadioGroup group = (RadioGroup) act.findViewById(R.id.segments);
		// Clears the earlier selection so no segment stays checked under a new set of names.
		group.clearCheck();
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			// Every child is cast to RadioButton. For example, "obdevo:toolbar/Scores/Map" gives
			// two names, so child 2 and any later ones become GONE.
			if (i < buttons.length) {
				button.setTag(buttons[i]);
				button.setText(buttons[i]);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
		act.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
	}

	/**
	 * The camera button shows only when asked to and the device has a camera.
	 */
	public void setShowCamera(boolean show) {
		// Both conditions must hold, so a page asking for the camera on a device without one still
		// gets no button.
		act.findViewById(R.id.camera).setVisibility(show && hasCamera ? View.VISIBLE : View.GONE);
	}

	/**
	 * Asks a camera app for a photo, kept in the app's cache until it is uploaded.
	 */
	public void startCamera() {
		// The path is fixed, so each capture writes over the previous photo.
		photo = new File(act.getCacheDir(), "photo.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera app writes the full image to this file instead of
		// returning it in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		act.startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/**
	 * Posts the photo, Base64-encoded in the form field "photo", to the URL in the background.
	 */
	public void upload(WebView view, String url) {
		// Copied into a final local so the background task keeps this file even if startCamera
		// later replaces photo.
		final File file = photo;
		final ImageButton camera = (ImageButton) act.findViewById(R.id.camera);
		// The uploading icon and short toast show at once, before any background work starts.
		camera.setImageResource(R.drawable.uploading);
		Toast.makeText(act, act.getString(R.string.uploadOngoing), Toast.LENGTH_SHORT).show();
		new JsonRequestTask(url) {
			@Override
			protected JSONObject doInBackground(String... args) {
				JSONObject result = null;
				try {
					byte[] bytes = Files.readAllBytes(file.toPath());
					// The field name and the encoded value go to the superclass as its two
					// arguments.
					result = super.doInBackground("photo", Base64.encodeBase64String(bytes));
				} catch (Exception ex) {
					Log.d("ObdeVo", "upload: " + ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// A null JSON result selects the failure icon and text, and any other result
				// selects success.
				camera.setImageResource(json == null ? R.drawable.uploadfail : R.drawable.uploaded);
				int text = (json == null ? R.string.uploadFailed : R.string.uploadSuccess);
				Toast.makeText(act, act.getString(text), Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * Keeps the orientation that the rotation lock holds.
	 */
	public void onConfigurationChanged(Configuration config) {
		// Only records the new orientation. A lock that is already on keeps the orientation it was
		// set with.
		orientation = config.orientation;
	}

	/**
	 * The camera button starts the camera; the lockrotate button toggles the rotation lock.
	 */
	@Override
	public void onClick(View view) {
		// Only these two buttons register this listener, so any other ID is taken to be the
		// lockrotate button.
		if (view.getId() == R.id.camera) {
			startCamera();
		} else {
			isLocked = !isLocked;
			// Unlocking requests UNSPECIFIED, which frees the rotation again. Locking in portrait
			// requests PORTRAIT, and locking after a landscape configuration requests LANDSCAPE.
			int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			if (isLocked) {
				requested = (orientation == Configuration.ORIENTATION_LANDSCAPE)
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			act.setRequestedOrientation(requested);
			((ImageButton) view).setImageResource(isLocked ? R.drawable.rotatelockon : R.drawable.rotatelockoff);
		}
	}
}
