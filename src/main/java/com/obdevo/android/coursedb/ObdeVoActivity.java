/*
 * Main screen: it searches courses, shows the results both as a list and as map markers, and opens
 * the chosen course in a web view. Results from SearchTask go into the shared adapter and overlay.
 * With no query and no coordinates, it shows the recent-course list from MRU instead, or the
 * featured feed when that list is empty. Tapping a course hides the keyboard, loads its tab into a
 * web view, records the course in MRU and advances the switcher. Back and resume call page script
 * when a course web view is active and step the switcher back otherwise. Search preferences go to
 * PrefsActivity and return, and the search runs again when they change.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obdevo.android.MRU;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObdeVoActivity extends MapActivity {
	/**
	 * Web view layout ids. Tap handling works with one entry, or with two, choosing index 0 or 1
	 * by whether the tag contains a dot.
	 */
	private static final int[] webViewIds = new int[] {
			R.id.webview
	};
	private static final String BASE_URL = "https://course.example/webapp/blank.htm";
	private static final String FEATURED_URL  = "https://course.example/app/course/course/coursefeatured.json";
	private static final String SEARCH_URL  = "https://course.example/app/course/course/coursefinder.json";
	/**
	 * Example: tag 42 gives Course", "/api/course/course/42/", "42, because the tag fills both {0}
	 * places.
	 */
	private static final String TAG_FORMAT = "Course\", \"/api/course/course/{0}/\", \"{0}";
	/**
	 * Gives the touched view focus on press and on release. Returning false lets the view still
	 * handle the touch itself.
	 */
	private static final View.OnTouchListener TOUCH_LISTENER = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				break;
			}
			return false;
		}
	};
	/**
	 * Filled in onCreate. An entry stays null when its id is not in the layout, and clients lines
	 * up with webViews by index.
	 */
	private final WebView[] webViews = new WebView[webViewIds.length];
	private final ObdeVoWebViewClient[] clients = new ObdeVoWebViewClient[webViewIds.length];
	private Toolbar bar = null;
	/**
	 * Web view and client for the course being shown. Both stay null until a course is tapped, and
	 * back and resume check them to choose between page script and the switcher.
	 */
	private WebView mWebView = null;
	private ObdeVoWebViewClient client = null;
	/**
	 * Set by a back press and cleared on its release, so back only acts on a release whose press
	 * was seen here.
	 */
	private boolean isBackPressed = false;
	private final CourseAdapter adapter = new CourseAdapter(this);
	private CourseOverlay overlay = null;
	private SearchTask search = null;
	private final Prefs searchPrefs = new Prefs();
	private final CourseListener courseListener = new CourseListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// List rows carry their course tag on the view. String.valueOf turns a missing tag
			// into the text null.
			onItemTap(String.valueOf(view.getTag()));
		}
		@Override
		public boolean onItemTap(String tag) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			TextView searchedit = (TextView)findViewById(R.id.searchedit);
			imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
			// The web view to hide for this course, if there is one.
			WebView pWebView = null;
			if (webViews.length == 1) {
				mWebView = webViews[0];
				client = clients[0];
			}
			else if (tag != null && tag.indexOf('.') >= 0) {
				pWebView = webViews[0];
				mWebView = webViews[1];
				client = clients[1];
			}
			else {
				pWebView = webViews[1];
				mWebView = webViews[0];
				client = clients[0];
			}
			if (pWebView != null) {
				pWebView.setVisibility(View.GONE);
			}
			if (mWebView != null) {
				String tab = MessageFormat.format(TAG_FORMAT, tag);
				client.loadTab(mWebView, tab, true);
				mWebView.setVisibility(View.VISIBLE);
				// Records the tapped course's adapter item as most recent. A null item leaves the
				// list unchanged.
				MRU.update(ObdeVoActivity.this, "course", adapter.getItem(tag));
			}
			ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.switcher);
			// Moves forward on every tap. Back and resume step it back with showPrevious.
			switcher.showNext();
			return true;
		}};
	final View.OnClickListener radioListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mWebView != null) {
				String tag = String.valueOf(view.getTag());
				// JSONObject.quote escapes the tag as a string literal: tag x gives
				// BG.App.subtab("x").
				String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(tag));
				ObdeVoWebViewClient.eval(mWebView, js);
			}
		}
	};
	private final View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Holds names and values in alternating order, handed to SearchTask as one array.
			List<String> params = new ArrayList<String>();
			TextView searchedit = (TextView)findViewById(R.id.searchedit);
			String q = searchedit.getText().toString().trim();
			// An empty query with no saved coordinates shows recent courses instead of sending a
			// query search.
			if (q.length() <= 0 && !searchPrefs.hasCoordinates()) {
				JSONArray mru = MRU.get(ObdeVoActivity.this, "course");
				if (mru.length() == 0) {
					// The featured feed is fetched with a null first argument and no parameters.
					search = new SearchTask(null, FEATURED_URL, adapter, overlay);
					search.execute();
				}
				else {
					// Recent entries are shown right away under a courses key, with no network
					// request.
					JSONObject json = new JSONObject();
					try {json.put("courses", mru);} catch(JSONException ex) {
						Log.d("ObdeVo", "mru: "+ex.getMessage(), ex);}
					adapter.setJSON(json);
					overlay.setJSON(json);
				}
			}
			else {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
				//get search query
				params.add("q");
				params.add(((TextView)findViewById(R.id.searchedit)).getText().toString().trim());
				// Example: latitude 40 with latitude delta 0.5 gives north 40.5 and south 39.5.
				// East and west use the longitude and its delta the same way.
				if (searchPrefs.hasCoordinates()) {
					//get location
					params.add("lat");
					params.add(String.valueOf(searchPrefs.getLatitude()));
					params.add("lng");
					params.add(String.valueOf(searchPrefs.getLongitude()));
					//compute span
					double latd = searchPrefs.getLatitudeDelta();
					params.add("north");
					params.add(String.valueOf(searchPrefs.getLatitude() + latd));
					params.add("south");
					params.add(String.valueOf(searchPrefs.getLatitude() - latd));
					double lngd = searchPrefs.getLongitudeDelta();
					params.add("east");
					params.add(String.valueOf(searchPrefs.getLongitude() + lngd));
					params.add("west");
					params.add(String.valueOf(searchPrefs.getLongitude() - lngd));
				}
				// Mode 0 adds public=Y and mode 1 adds private=Y. Any other mode adds neither.
				if (searchPrefs.getMode() == 0) {
					params.add("public");
					params.add("Y");
				}
				else if (searchPrefs.getMode() == 1) {
					params.add("private");
					params.add("Y");
				}
				// Cancels an earlier query search that may still be running before starting the
				// new one.
				if (search != null) {
					search.cancel(true);
				}
				search = new SearchTask(ObdeVoActivity.this, SEARCH_URL, adapter, overlay);
				search.execute(params.toArray(new String[params.size()]));
			}
		}
	};
	/**
	 * A ViewSwitcher has two children, so each change in the list/map group toggles between them.
	 */
	final RadioGroup.OnCheckedChangeListener switcherListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			ViewSwitcher listMapSwitch = (ViewSwitcher)findViewById(R.id.listmap);
			listMapSwitch.showNext();
		}
	};
	final View.OnClickListener prefsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent prefsIntent = new Intent(ObdeVoActivity.this, PrefsActivity.class);
			// Passes the current preferences under their class name. onActivityResult reads them
			// back under Prefs.class.getName().
			prefsIntent.putExtra(searchPrefs.getClass().getName(), searchPrefs);
			// The request code is matched in onActivityResult.
			startActivityForResult(prefsIntent , Prefs.PREFS_ACTIVITY_REQUEST_CODE);
		}
	};
	final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// The search key on the soft keyboard takes the same path as the search button. That
			// listener does not use its view argument, so null is passed.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchListener.onClick(null);
				result = true;
			}
			return result;
		}
	};
	/**
	 * Builds a bguseragent cookie holding the app version name and SDK level, URL-encoded. Returns
	 * null if reading the package info or encoding fails.
	 */
	static String getVersionCookie(Context theContext) {
		String cookie = null;
		try {
			PackageInfo pinfo = theContext.getPackageManager().getPackageInfo(theContext.getPackageName(), 0);
			String bgua = "ObdeVo App "+pinfo.versionName+" for Android/"+Build.VERSION.SDK_INT;
			cookie = "bguseragent="+URLEncoder.encode(bgua, "UTF-8");
		}
		catch (Exception ex) {
			Log.d("ObdeVo", "getVersionCookie: "+ex.getMessage());
		}
		Log.d("ObdeVo", "versionCookie = "+cookie);
		return cookie;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reports the result of the camera request to the page. RESULT_OK calls BG.camera.upload(),
		// and anything else calls BG.camera.cancel().
		if (requestCode == Toolbar.CAMERA_REQUEST_CODE && mWebView != null) {
			String script = (resultCode == Activity.RESULT_OK) ? "BG.camera.upload()" : "BG.camera.cancel()";
			ObdeVoWebViewClient.eval(mWebView, script);
		}
		else if (requestCode == Prefs.PREFS_ACTIVITY_REQUEST_CODE) {
			// Applies a returned Prefs only when it differs from the current one; then it updates
			// the option label and runs the search again. A result with no data changes nothing.
			Serializable opref = (data == null) ? null : data.getSerializableExtra(Prefs.class.getName());
			if (opref instanceof Prefs && !opref.equals(searchPrefs)) {
				searchPrefs.copy((Prefs) opref);
				((TextView)findViewById(R.id.optiontext)).setText(searchPrefs.getTitle(this));
				searchListener.onClick(null);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// bar is created by the first setupWebView call in onCreate.
		bar.onConfigurationChanged(newConfig);
	}
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Setup list
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(courseListener);
        // Setup map
        MapView map = (MapView)findViewById(R.id.map);
        map.preLoad();
        // Created before the first search so that searchListener can give results to it.
        overlay = new CourseOverlay(this, map);
        overlay.setOnTapListener(courseListener);
        //search button
        this.setOnClickListeners(findViewById(R.id.searchbutton), searchListener);
        // Attaches radioListener to every Button or ImageButton under segments, at any depth.
        this.setOnClickListeners(findViewById(R.id.segments), radioListener);
		((RadioGroup)findViewById(R.id.listmapseg)).setOnCheckedChangeListener(switcherListener);
        //options button
        findViewById(R.id.optionbutton).setOnClickListener(prefsListener);
        ((TextView)findViewById(R.id.optiontext)).setText(searchPrefs.getTitle(this));
        //enter key
        ((EditText)findViewById(R.id.searchedit)).setOnEditorActionListener(actionListener);
		//enable cookie manager
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager =  CookieManager.getInstance();
        //setup version cookie
        String versionCookie = getVersionCookie(this);
        // Sets the version cookie for each whitespace-separated host in CookieDomain, then asks
        // the sync manager to store it.
        for (String host : getString(R.string.CookieDomain).split("\\s+")) {
        	cookieManager.setCookie(host, versionCookie);
        }
        CookieSyncManager.getInstance().sync();
        //setup web views
        for (int i=0; i<webViewIds.length; i++) {
            webViews[i] = (WebView)findViewById(webViewIds[i]);
            if (webViews[i] != null) {
            	// Each web view found gets its own client and loads BASE_URL.
            	clients[i] = setupWebView(webViews[i], BASE_URL);
            }
        }
        // Runs a first search with whatever the search box and preferences hold at startup.
        searchListener.onClick(null);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Consumes only the first back press. Repeats from a held back key fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isBackPressed = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		// Acts only on a press seen here, which onWindowFocusChanged clears. Other releases go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && isBackPressed) {
			// With no course web view, back steps the switcher back if it is past its first child.
			// At the first child nothing happens and the event is still consumed.
			if (mWebView == null || client == null) {
				ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.switcher);
				if (switcher.getDisplayedChild() > 0) {
					switcher.showPrevious();
				}
			}
			else {
				// Asks the page to go back. If BG.App.back is missing or throws, the page
				// navigates to obdevo:menu.
				ObdeVoWebViewClient.eval(mWebView, "try{BG.App.back();}catch(e){location='obdevo:menu'}");
			}
			isBackPressed = false;
		}
		else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override public void onPause() {
	    super.onPause(); 
		// Cookie syncing runs only while the activity is in the foreground.
		CookieSyncManager.getInstance().stopSync();
	}   
	@Override public void onResume() {
	    super.onResume();  
	    CookieSyncManager.getInstance().startSync();
	    // Same choice as on back: step the switcher back, or check the page from script.
	    if (mWebView == null || client == null) {
			ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.switcher);
			if (switcher.getDisplayedChild() > 0) {
				switcher.showPrevious();
			}
		}
		else {
			// If the page has lost its BG object, it is sent to obdevo:menu.
			ObdeVoWebViewClient.eval(mWebView, "window.BG||(location='obdevo:menu')");
		}
	}
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Drops a pending back press when window focus changes, so its later release is not acted
    	// on here.
    	isBackPressed = false;
    }
    /**
     * Walks the view tree recursively and attaches the listener to buttons only. Other leaf views
     * are skipped.
     */
    private void setOnClickListeners(View view, View.OnClickListener listener) {
    	if (view instanceof ViewGroup) {
    		ViewGroup group = (ViewGroup)view;
    		for (int i=0; i<group.getChildCount(); i++) {
    			setOnClickListeners(group.getChildAt(i), listener);
    		}
    	}
    	else if (view instanceof Button || view instanceof ImageButton) {
    		view.setOnClickListener(listener);
    	}
    }
    /**
     * Creates one client per web view. A single Toolbar is shared by all of them, created on the
     * first call with camera support taken from the package manager.
     */
    private ObdeVoWebViewClient setupWebView(WebView theWebView, String urlString) {
    	ObdeVoWebViewClient result = null;
        PackageManager pm = getApplicationContext().getPackageManager();
        if (bar == null) {
            bar = new Toolbar(this, pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
        }
        result = new ObdeVoWebViewClient(this, bar, urlString);
        //performance attributes
        theWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        theWebView.setScrollbarFadingEnabled(true);
        //javascript, dom storage, geolocation
        WebSettings webSettings = theWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
    	webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        // The same database path serves DOM storage and, when allowed, geolocation.
        webSettings.setDatabasePath(getString(R.string.dbPath));
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        String packageName = getApplicationContext().getPackageName();
        // Geolocation is turned on only when the app holds fine location permission.
        if (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
            webSettings.setGeolocationEnabled(true);
            webSettings.setGeolocationDatabasePath(getString(R.string.dbPath));
        }
        theWebView.setOnTouchListener(TOUCH_LISTENER);
        theWebView.setWebChromeClient(new ObdeVoWebChromeClient(this));
        theWebView.setWebViewClient(result);
        // A null or empty URL leaves the web view without a page.
        if (urlString != null && urlString.length() > 0) {
        	theWebView.loadUrl(urlString);
        }
        return result;
    }
    /**
     * Joins list clicks and map marker taps so one listener object handles both.
     */
    private interface CourseListener extends AdapterView.OnItemClickListener, CourseOverlay.OnItemTapListener {}
}
