/*
 * Fetches the tag set for an app by sending an HTTP PUT whose JSON body holds pak, paid and paid2,
 * then parsing the reply. The reply's "tags" value is a string that itself holds JSON, and that
 * inner object's own "tags" array becomes the set through the Tags DTO. The method returns null
 * when there is no context, no network, a status other than 200, a missing key or an empty string.
 * It also returns null on an IO or JSON error. The network call blocks the calling thread.
 */
package com.valravik.android.tags;

import android.text.TextUtils;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.tags.dto.Tags;
import com.valravik.android.utils.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TagsNetworkManager {
	private static final String KEY_TAGS = "tags";

	public static HashSet<String> getTags(final String pak, final String paid, final String paid2) {
		HashSet<String> tags = null;
		try {
			if (PyzeManager.getContext() != null && PyzeMetrics.haveNetworkConnection(PyzeManager.getContext())) {

				URL url = new URL(PyzeRestAPI.getTagsUrl());

				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestMethod("PUT");
				urlConn.addRequestProperty("Content-Type", "application/json");
				urlConn.setRequestProperty("Accept-Charset", "UTF-8");

				JSONObject object = new JSONObject();
				object.put("paid", paid);
				object.put("paid2", paid2);
				object.put("pak", pak);

				// Output must be enabled before getOutputStream is called, or opening the stream
				// fails and the request body cannot be sent.
				urlConn.setDoOutput(true);
				PrintWriter out = new PrintWriter(urlConn.getOutputStream());	
				out.print(object.toString());
				out.flush();
				out.close();

				// Reading the response code completes the request, so the body must be fully
				// written and closed before this line.
				int responseCode = urlConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					JSONObject jsonObjectRes = PyzeMetrics.getJsonFromInputStream(urlConn.getInputStream());
					if (jsonObjectRes != null && jsonObjectRes.has(KEY_TAGS)) {
						// The reply nests one level, for example
						// {"tags":"{\"tags\":[\"a\",\"b\"]}"}, so this string is parsed again
						// below.
						String tagsObjectStr = jsonObjectRes.getString(KEY_TAGS);
						if (!TextUtils.isEmpty(tagsObjectStr)) {
							JSONObject tagsObject = new JSONObject(tagsObjectStr);
							if (tagsObject.has(KEY_TAGS)) {
								Tags tagsArray = new Tags();
								tagsArray.setTags(tagsObject.getJSONArray(KEY_TAGS));
								tags = tagsArray.getTags();
							}
						}
					} else {
						// This logs only a null reply or a missing outer key; an empty string or a
						// missing inner key leaves tags null without any log.
						Log.d("Tags key not found");
					}
				} else {
					Log.d("getTags API: Failed with response code: " + responseCode);
				}
			}
		} catch (IOException e) {
			// Errors are printed and swallowed, so callers see only the null result.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tags;
	}
}
