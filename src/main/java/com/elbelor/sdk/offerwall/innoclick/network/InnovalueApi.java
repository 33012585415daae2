/*
 * Sends one form-encoded POST per call on an AsyncTask and turns the JSON answer into a Reply
 * callback. The background step builds the form, opens the connection and parses the whole body;
 * any exception there becomes a null result. onPostExecute maps null to the localized network
 * failure message, and a parsed body whose "result" isn't "ok" to an error carrying the server's
 * "message".
 */
package com.elbelor.sdk.offerwall.innoclick.network;

import android.os.AsyncTask;

import com.elbelor.sdk.offerwall.innoclick.logger.Logger;
import com.elbelor.sdk.offerwall.innoclick.resource.StringResource;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Requests to the offerwall server: form parameters posted to server + "/" + path, a JSON reply
 * with "result" "ok", or "fail" and a "message".
 */
public class InnovalueApi {
	// The server's address, the one setting; the system property "innovalue.server" sets it.
	public static String server = System.getProperty("innovalue.server", "http://127.0.0.1:8900");
	private static final String logTag = InnovalueApi.class.getSimpleName();

	public interface Reply {
		// The reply's JSON, or null and the error message
		void onReply(JSONObject result, String error);
	}

	// pairs: name, value, name, value...; null values are left out. The reply comes on the main thread.
	public static void request(final String path, final String localeCode, final Reply reply, final String... pairs) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					StringBuilder form = new StringBuilder();
					for (int i = 0; i < pairs.length; i += 2) {
						// Even indices are names and odd ones values; only values are URL-encoded.
						// For example, pairs "pid","7","mac",null give the form pid=7.
						if (pairs[i + 1] != null) {
							form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
						}
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(server + "/" + path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Turning output on makes the connection send a body, so the request goes out
					// as a POST.
					conn.setDoOutput(true);
					conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
					// A status of 400 or above reads the error stream, so the server's JSON
					// failure body is still parsed and its message reaches the caller.
					InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
					try (Scanner scanner = new Scanner(in, "UTF-8")) {
						// The \A delimiter makes next() return the whole stream as one token; an
						// empty body throws NoSuchElementException, which the catch below turns
						// into a network failure.
						return new JSONObject(scanner.useDelimiter("\\A").next());
					}
				} catch (Exception e) {
					Logger.error(logTag, path + " : " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				if (json == null) {
					reply.onReply(null, StringResource.getString(StringResource.NETWORK_FAILED, localeCode));
				} else if (!"ok".equals(json.optString("result"))) {
					reply.onReply(null, json.optString("message"));
				} else {
					reply.onReply(json, null);
				}
			}
		}.execute();
	}
}
