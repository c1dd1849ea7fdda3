/*
 * Shared web view client: it shows bundled error HTML when a page fails to load and hands tel:
 * links to a dialer chooser. It also has helpers to run script in a page, inject the BG.nativeDo
 * bridge and load HTML as base64 data. canOpenUrl splits a URL string into scheme, host and path
 * and passes them to the three-argument form, which returns false here. handleJavaScriptToJava and
 * run do nothing in this class.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;

public class BaseWebViewClient extends WebViewClient implements Runnable {
	/**
	 * Activity used to read resources and strings and to start intents.
	 */
	protected final Activity act;
	public BaseWebViewClient(Activity act) {
		this.act = act;
	}
	/**
	 * A string that does not parse is logged, not thrown, and is passed on as three nulls.
	 */
	public final boolean canOpenUrl(String sUrl) {
		URI uUrl = null;
		try {
			uUrl = new URI(sUrl);
		}
		catch(Exception ex) {
			Log.e("ObdeVo", "canHandleUrl("+sUrl+"): "+ex.getMessage());
		}
		String scheme = (uUrl == null) ? null : uUrl.getScheme();
		String host = (uUrl == null) ? null : uUrl.getHost();
		String path = (uUrl == null) ? null : uUrl.getPath();
		return canOpenUrl(scheme, host, path);
	}
	public boolean canOpenUrl(String scheme, String host, String path) {
		boolean result = false;
		return result;
	}
	/**
	 * Runs the script by loading a javascript: URL. The text is used exactly as given, so callers
	 * must quote any data they put into it.
	 */
	public static void eval(WebView wv, String script) {
		wv.loadUrl("javascript:".concat(script));
	}
	/**
	 * Reads a raw resource as UTF-8 in 1024-char chunks. On failure the error is logged and
	 * whatever was read before it is returned, which may be an empty string.
	 */
	public String getTextResource(int resid) {
		StringBuilder text = new StringBuilder();
		try (InputStream in = act.getResources().openRawResource(resid);
			Reader rin = new InputStreamReader(in, "UTF-8")) {
			char[] cbuf = new char[1024];
			int cnt;
			while((cnt = rin.read(cbuf, 0, cbuf.length)) >= 0) {
				text.append(cbuf, 0, cnt);
			}
		}
		catch(Exception ex) {
			Log.e("ObdeVo", "getTextResource: "+ex.getMessage());
		}
		return text.toString();
	}
	void handleJavaScriptToJava(WebView wv, String url) {
		//do nothing
	}
	/**
	 * BG.nativeDo is defined only when absent, so repeated injection keeps the queued actions.
	 * Each call appends the URI-encoded action and navigates to obdevo:process/ followed by
	 * every queued action joined by '/'. Encoding keeps a '/' inside an action from splitting it.
	 */
	void injectNativeDo(WebView wv) {
		String nativeDoSource =
			"window.BG=window.BG||{};" +
		    "if(!BG.nativeDo){" +
		        "BG.nativeDo=function(a){" +
		        	"BG.nativeDo.actions.push(encodeURIComponent(a));" +
		        	"location='obdevo:process/'+BG.nativeDo.actions.join('/');" +
		        "};" +
		        "BG.nativeDo.actions=[];" +
			"}" +
		    "if(!BG.supports){BG.supports={}}";
		eval(wv, nativeDoSource);
	}
	/**
	 * True when host matches one of the whitespace-separated names in the CookieDomain string,
	 * ignoring case. A null host matches none.
	 */
	boolean isAppHost(String host) {
		boolean result = false;
		String[] appHosts = act.getString(R.string.CookieDomain).split("\\s+");
		for (String appHost : appHosts) {
			if (appHost.equalsIgnoreCase(host)) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Encodes the HTML as UTF-8 and then as base64 without line breaks, so loadData receives only
	 * ASCII. If encoding throws, the error is logged and the unencoded text is passed on.
	 */
	public static void loadHtml(WebView wv, String html) {
		String base64 = html;
		try {
			byte[] bytes = html.getBytes("UTF-8");
			bytes = Base64.encodeBase64(bytes, false);
			base64 = new String(bytes, "US-ASCII");
		}
		catch(Exception ex) {
			Log.e("ObdeVo", "loadHtml: "+ex.getMessage());
		}
		wv.loadData(base64, "text/html", "base64");
	}
	@Override
	public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
		// MessageFormat fills the template with the app name as {0}, the error code as {1} and the
		// failing URL as {2}. If formatting fails, the unfilled template is shown.
		String html = getTextResource(R.raw.error);
		try {
			html = MessageFormat.format(html, act.getString(R.string.app_name), errorCode, failingUrl);
		}
		catch(Exception ex) {
			Log.e("ObdeVo", "onReceivedError: "+ex.getMessage());
		}
		loadHtml(wv, html);
	}
	@Override
	public void run() {
		//do nothing
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView wv, String sUrl) {
		boolean result = false;
		// Only tel: links are taken over. Returning false for every other URL leaves the web view
		// to load it itself.
		if (sUrl.startsWith("tel:")) {
			Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(sUrl));
			call = Intent.createChooser(call, "Choose Dialer");
			act.startActivity(call);
			result = true;
		}
		return result;
	}
}
