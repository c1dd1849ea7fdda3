package com.obdevo.android.coursedb;

import android.app.Activity;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A chrome client for ObdeVo web views.
 * 
 * <p>Logs JavaScript console messages and grants geolocation
 * only to the configured cookie domains.
 */
public class ObdeVoWebChromeClient extends WebChromeClient {
	private final Activity act;

	/**
	 * Constructs a chrome client for a blue golf activity.
	 * @param act the controlling activity
	 */
	ObdeVoWebChromeClient(Activity act) {
		this.act = act;
	}
	
	/*
	 *	For debugging, accepts all JavaScript console messages.
	 */
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(message);
		buffer.append(", line ");
		buffer.append(lineNumber);
		buffer.append(", file ");
		buffer.append(sourceID);
		Log.d("ObdeVo", buffer.toString());
	}

	/**
	 * Grants geolocation only when the whole origin string equals one whitespace-separated
	 * CookieDomain entry, ignoring case; there is no suffix or subdomain match. Passing
	 * retain=true makes WebView remember the decision, so a denial is remembered as well as a
	 * grant.
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(
			String origin, GeolocationPermissions.Callback callback) {
		boolean allow = false;
		String cookieDomain = act.getString(R.string.CookieDomain);
		for (String host: cookieDomain.split("\\s+")) {
			if (host.equalsIgnoreCase(origin)) {
				allow = true;
				break;
			}
		}
		callback.invoke(origin, allow, true);
	}

	@Override
	public boolean onJsAlert(
			WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
