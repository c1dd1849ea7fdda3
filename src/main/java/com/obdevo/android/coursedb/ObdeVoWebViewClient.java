package com.obdevo.android.coursedb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A web view client for ObdeVo web sites.
 *         
 * This class overrides the behaviour of shouldOverrideUrlLoading()
 * for ObdeVo web sites, using tokenized URLs to drive the native app.
 */
public class ObdeVoWebViewClient extends BaseWebViewClient {
	/**
	 * tabTag holds the last tab so a later "tab" action or page load can restore it; deep is sent
	 * to the page once and then cleared.
	 */
	private final Toolbar bar;
	private final String urlString;
	private String tabTag = null;
	private String deep = null;
	private String lastOnPageFinished = null;

	/**
	 * Constructs a client for the blue golf activity.
	 * @param act the controlling activity
	 * @param bar the toolbar being worked on
	 * @param urlString the main url being loaded
	 */
	ObdeVoWebViewClient(Activity act, Toolbar bar, String urlString) {
		super(act);
		this.bar = bar;
		this.urlString = urlString;
	}
	
	/**
	 * Returns the value unchanged, after logging, if decoding throws an IOException.
	 */
	private String decode(String value) {
		String result = value;
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (IOException e) {
			Log.e("ObdeVo", "decode: " + e.getMessage());
		}
		return result;
	}
	
    @Override
    public boolean canOpenUrl(String scheme, String host, String path) {
    	Log.d("ObdeVo", "BGCOU: " + scheme + " " + host + " " + path);
    	// Only https URLs on an app host whose path starts with one of the listed prefixes
    	// qualify; a null path is rejected.
    	return "https".equals(scheme) && isAppHost(host) &&
    			path != null && path.matches("^/(webapp|appa|appc|appe|appt|drivechipandputt)/.*");
    }

    /**
     * Overridden to handle actions driven from JavaScript.
     * 
     * <p>Actions arrive as tokenized URLs and are ignored while
     * the view is gone.
     * 
     * @param view the web view sending the action
     * @param action the action token
     */
    @Override
    void handleJavaScriptToJava(WebView view, final String action) {
    	Log.d("ObdeVo", "handleJavaScriptToJava: " + action + ", " + view.getUrl());
    	// Actions are dropped while the view is GONE so a hidden view cannot change the shared
    	// toolbar or window.
    	if (view.getVisibility() == View.GONE) return;
    	
    	if ("menu".equals(action)) {
    		ViewSwitcher switcher = (ViewSwitcher)act.findViewById(R.id.switcher);
    		// Returns the switcher to its first child before the tab is cleared on both the native
    		// side and the page side.
    		if (switcher.getDisplayedChild() > 0) {
    			switcher.showPrevious();
    		}
        	bar.updateToolbar((String) null);
    		tabTag = null;
    		eval(view, "BG.App.tab('')");
    	} else if ("reload".equals(action)) {
    		View splashscreen = act.findViewById(R.id.splashscreen);
    		if (splashscreen != null) {
    			splashscreen.setVisibility(View.VISIBLE);
    		}
    		Log.d("ObdeVo", "reload: " + urlString);
			view.loadUrl(urlString);
    	} else if ("subtab".equals(action)) {
    		ViewGroup group = (ViewGroup)act.findViewById(R.id.segments);
    		// Selects the first segment, whatever is currently checked.
    		RadioButton theButton = (RadioButton)group.getChildAt(0);
    		if (theButton != null) {
        		theButton.toggle();
        		String subtab = String.valueOf(theButton.getTag());
        		String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(subtab));
    			eval(view, js);
    		}
    	} else if ("tab".equals(action)) {
    		// A null tab keeps the current tabTag; loadTab also re-injects the native bridge and
    		// updates the toolbar.
    		loadTab(view, tabTag, false);	/* warning method side effect */
    		if (deep != null) {
    			String js = String.format(Locale.US, "BG.deep(%s);", JSONObject.quote(deep));
    			// The deep link is cleared before eval so it is delivered only once.
    			setDeep(null);
    			eval(view, js);
    		}
    	} else if ("hideToolbar".equals(action) || "toolbar".equals(action)) {
    		act.findViewById(R.id.toolbar).setVisibility(View.GONE);
    	} else if ("showToolbar".equals(action)) {
    		act.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    	} else if ("hideStatus".equals(action)) {
    		act.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else if ("showStatus".equals(action)) {
    		act.getWindow().setFlags(
    				0,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else if (action.startsWith("subtab/")) {
    		ViewGroup group = (ViewGroup)act.findViewById(R.id.segments);
    		// 7 is the length of "subtab/". An already checked button is skipped, so a repeated
    		// request runs no script.
    		RadioButton theButton = (RadioButton)group.findViewWithTag(action.substring(7));
    		if (theButton != null && !theButton.isChecked()) {
        		theButton.toggle();
        		String subtab = String.valueOf(theButton.getTag());
        		String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(subtab));
    			eval(view, js);
    		}
    	} else if (action.startsWith("toolbar/")) {
    		// 8 is the length of "toolbar/"; "toolbar/a/b" gives {"a","b"}, while an empty
    		// remainder hides the toolbar.
    		String buttons = action.substring(8);
    		if (buttons.length() > 0) {
        		bar.updateToolbar(buttons.split("/"));
    		} else {
    			act.findViewById(R.id.toolbar).setVisibility(View.GONE);
    		}
    	} else if ("camera/hide".equals(action)) {
    		bar.setShowCamera(false);
    	} else if ("camera/show".equals(action)) {
    		bar.setShowCamera(true);
    	} else if ("camera/start".equals(action)) {
    		bar.startCamera();
    	} else if (action.startsWith("camera/upload/")) {
    		// 14 is the length of "camera/upload/".
    		bar.upload(view, action.substring(14));
		} else if (action.startsWith("process/")) {
			// Clears the page's action queue, then handles each URL-decoded segment in order. For
			// example, "process/tab/subtab%2Fx" runs "tab" and then "subtab/x".
			eval(view, "BG.nativeDo.actions.length=0");
			String[] actions = action.substring(8).split("/");
			for (String a: actions) {
				handleJavaScriptToJava(view, decode(a));
			}
    	}
    }
	
	@Override
	void injectNativeDo(WebView view) {
		super.injectNativeDo(view);
		// The camera flag is set after super, which injects the base bridge first.
		if (bar.hasCamera()) {
			eval(view, "BG.supports.camera=true");
		}
	}
    
    /**
     * A null tab reuses tabTag. With reload set, a failing BG.App.tab navigates to
     * obdevo:reload, which shouldOverrideUrlLoading turns into the "reload" action.
     */
    void loadTab(WebView view, String tab, boolean reload) {
		Log.d("ObdeVo", "loadTab: " + tab + " (" + tabTag + "), " + view.getUrl());
		if (tab != null) {
			tabTag = tab;
		}
		injectNativeDo(view);
		if (tabTag != null) {
			String js;
			if (reload) {
				js = String.format(Locale.US, "try{BG.App.tab(\"%s\")}catch(e){location='obdevo:reload';}", tabTag);
			} else {
				js = String.format(Locale.US, "BG.App.tab(\"%s\")", tabTag);
			}
			eval(view, js);
		}
		bar.updateToolbar(tabTag);
    }

    /**
     * Invoked when the content of the web view was loaded.
     * 
     * <p>For ObdeVo web view addresses, injects the native bridge,
     * hides the splash screen and loads the current tab.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
    	Log.d("ObdeVo", "onPageFinished: " + url);
    	// Handles each URL once until onPageStarted clears lastOnPageFinished; a null url always
    	// passes.
    	if (url == null || !url.equals(lastOnPageFinished)) {
	    	lastOnPageFinished = url;
	    	if (canOpenUrl(url)) {
	    		injectNativeDo(view);
	    		
	    		/* The splash screen is removed */
	    		View splashscreen = act.findViewById(R.id.splashscreen);
	    		if (splashscreen != null) {
	    			splashscreen.setVisibility(View.GONE);
	    		}

	    		loadTab(view, null, false);
	    	}
    	}
    }

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d("ObdeVo", "onPageStarted: " + url);
		lastOnPageFinished = null;
	}

	/**
	 * Loads the main view URL.
	 */
	@Override
	public void run() {
        WebView web = (WebView)act.findViewById(R.id.webview);
        web.loadUrl(urlString);
	}

	/**
	 * Sets the deep link passed to the page on the next tab action.
	 */
	public void setDeep(String newDeep) {
		this.deep = newDeep;
	}
	
    /**
     * Overridden to route URLs.
     * 
     * <p>"obdevo:" URLs are handled as native actions, app URLs
     * are loaded in the view, and anything else is sent to another app.
     * 
     * @param view the web view
     * @param sUrl the URL to be loaded
     * @return true if the URL was handled, false to let the view load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
    	Log.d("ObdeVo", "BGSOUL: " + sUrl);
    	// The base client gets the first chance to handle the URL.
    	if (super.shouldOverrideUrlLoading(view, sUrl)) {
    		return true;
    	}
    	// 7 is the length of "obdevo:"; the remainder is the action token.
    	if (sUrl.startsWith("obdevo:")) {
    		handleJavaScriptToJava(view, sUrl.substring(7));
    		return true;
    	}

    	if (canOpenUrl(sUrl)) {
    		/* The splash screen is shown */
    		View splashscreen = act.findViewById(R.id.splashscreen);
    		if (splashscreen != null) {
    			splashscreen.setVisibility(View.VISIBLE);
    		}
    		
    		/* Returning false allows the view to be loaded */
    		return false;
    	}
    	
		/* Send this URL to some other handler app */
		Uri uri = Uri.parse(sUrl);
		// Returning true keeps the web view from loading a URL handed to another app.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			act.startActivity(intent);
		}
		catch(ActivityNotFoundException ex) {
			Log.e("ObdeVo", "no app opens " + sUrl);
		}
		return true;
    }
}
