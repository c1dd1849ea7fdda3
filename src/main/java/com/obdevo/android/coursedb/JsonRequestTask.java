package com.obdevo.android.coursedb;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynchronously sends a message to a URL to elicit a JSON response.
 */
public class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
	private static final String ENCODING = "UTF-8";
	private final boolean isPost;
	private final String urlString;
	
	/**
	 * Constructs a POST request task.
	 * @param urlString
	 */
	public JsonRequestTask(String urlString) {
		this(urlString, true);
	}
	
	/**
	 * Constructs a request task using a GET or a POST as requested.
	 * @param urlString
	 * @param isPost
	 */
	public JsonRequestTask(String urlString, boolean isPost) {
		this.urlString = urlString;
		this.isPost = isPost;
	}

	/**
	 * Sends a synchronous request.
	 * @param context
	 * @return
	 */
	public JSONObject doSynchronous(JSONObject context) {
		// Flattens the object into name/value pairs: {"a":"1"} gives {"a","1"}. This runs on the
		// calling thread.
		// names() is null for an object without keys, which sends no parameters.
		JSONArray names = (context.names() == null ? new JSONArray() : context.names());
		String[] args = new String[2 * names.length()];
		for (int i = 0; i < names.length(); i++) {
			args[i*2] = names.optString(i);
			args[i*2+1] = context.optString(args[i*2]);
		}
		return doInBackground(args);
	}

	/*
	 * Performs the actual fetch
	 */
	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		InputStream connIn = null;
		OutputStream connOut = null;
		
		HttpURLConnection connection = null;
		try {
			/* GET requests carry the parameters in the query string */
			String parameters = encodeParameters(args);
			String requestString = urlString;
			// GET appends with '?' or '&', depending on whether the URL already has a query.
			if (parameters.length() > 0 && !isPost) {
				StringBuilder buffer = new StringBuilder(urlString);
				buffer.append(urlString.indexOf('?') < 0 ? '?' : '&');
				buffer.append(parameters);
				requestString = buffer.toString();
			}
			URL url = new URL(requestString);
			connection = (HttpURLConnection)url.openConnection();
			connection.setAllowUserInteraction(false);
			// Connection timeout is 10 s and read timeout is 30 s. Redirects are not followed, so
			// a 3xx response is logged and gives null.
			connection.setConnectTimeout(10000);
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			if (isPost) {
				connection.setRequestMethod("POST");
				
				/* Add cookies */
				
				String cookie = CookieManager.getInstance().getCookie(urlString);
				if (cookie != null && cookie.length() > 0) {
					connection.setRequestProperty("Cookie", cookie);
				}
				byte[] postData = parameters.getBytes(ENCODING);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Length", String.valueOf(postData.length));
				connection.setDoOutput(true);
				connOut = connection.getOutputStream();
				connOut.write(postData);
				connOut.flush();
				connOut.close();
			} else {
				connection.setRequestMethod("GET");
			}
		
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				connIn = connection.getInputStream();
				
				/* Return the JSON object */
				result = new JSONObject(readString(connIn));
			} else {
				Log.d("ObdeVo", "JsonRequestTask response code: " + code + " for url: " + urlString);
			}
		} catch (Exception e) {
			Log.d("ObdeVo", "JsonRequestTask exception: " + e + " for url: " + urlString);
		}
		
		/* Close the connection */
		
		if (connOut != null) {
			try {
				connOut.close();
			} catch (Exception e) {
				Log.d("ObdeVo", "JsonRequestTask out close exception: " + e + " for url: " + urlString);
			}
		}
		if (connIn != null) {
			try {
				connIn.close();
			} catch (Exception e) {
				Log.d("ObdeVo", "JsonRequestTask in close exception: " + e + " for url: " + urlString);
			}
		}
		if (connection != null) {
			connection.disconnect();
		}

		return result;
	}
	
	/**
	 * Builds a form-urlencoded string for use as the query or POST body of a request.
	 * 
	 * Parameters are accepted in name/value pairs; a trailing name
	 * without a value gets an empty value.
	 * 
	 * @param args is value pairs to be encoded as a form
	 * @return a form-urlencoded string of the input
	 * @throws IOException for problems encoding
	 */
	private String encodeParameters(String[] args) throws IOException {
		StringBuilder buffer = new StringBuilder();
		// ["a","b c","d"] gives "a=b+c&d=".
		for (int i = 0; i < args.length; i += 2) {
			if (i > 0) {
				buffer.append("&");
			}
			buffer.append(URLEncoder.encode(args[i], ENCODING));
			buffer.append("=");
			if (i+1 < args.length) {
				buffer.append(URLEncoder.encode(args[i+1], ENCODING));
			}
		}
		return buffer.toString();
	}

	/*
	 * Captures UTF-8 input stream as a string.
	 */
	private String readString(InputStream in) throws IOException {
		StringBuilder buffer = new StringBuilder();
		// Reads 8192-char blocks until end of stream; the caller closes the stream.
		BufferedReader src = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		char[] block = new char[8192];
		int len;
		while ((len = src.read(block)) >= 0) {
			buffer.append(block, 0, len);
		}
		return buffer.toString();
	}
}
