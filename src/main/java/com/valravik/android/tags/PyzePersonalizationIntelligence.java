/*
 * Keeps one shared static set of tag strings and answers membership questions against it. The
 * listener form of getTags empties the set, then asks TagsManager to download tags for this app's
 * key and two instance ids. The download callback replaces the set and passes the new set to the
 * listener. Between the clear and that callback, every query sees an empty set and returns false.
 */
package com.valravik.android.tags;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

import java.util.Arrays;
import java.util.HashSet;

public class PyzePersonalizationIntelligence {
	private static HashSet<String> sPersonalizedTagSet = new HashSet<>();

	//function to get tags
	public static HashSet<String> getTags() {
		// Returns the live shared field rather than a copy, so changes made by a caller affect the
		// later isTagSet and are*TagsSet results.
		return sPersonalizedTagSet;
	}

	public static void getTags(final TagsManager.OnRequestTagsListener listener) {
		if (sPersonalizedTagSet != null) {
			sPersonalizedTagSet.clear();
		}
		TagsManager.getTags(PyzeMetrics.getPyzeAppKey(PyzeManager.getContext()), PyzeMetrics.getPyzeAppInstanceId(PyzeManager.getContext()), PyzeMetrics.getPyzeAppInstanceId2(PyzeManager.getContext()), new TagsManager.OnTagsDownloadListener() {
			@Override
			public void onTagsDownloaded(HashSet<String> tags) {
				// The whole set is replaced rather than merged, which is why the queries below
				// check for null before use.
				sPersonalizedTagSet = tags;
				listener.onTagsRequested(sPersonalizedTagSet);
			}
		});
	}

	public static boolean isTagSet(final String tag) {
		boolean result = false;
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty()) {
			result = sPersonalizedTagSet.contains(tag);
		}
		return result;
	}

	public static boolean areAnyTagsSet(final String[] tags) {
		// An empty tags array skips the loop and returns false.
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty()) {
			for (String tag : tags) {
				if (sPersonalizedTagSet.contains(tag)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean areAllTagsSet(final String[] tags) {
		if (sPersonalizedTagSet != null && !sPersonalizedTagSet.isEmpty()) {
			// containsAll of an empty list is true, so stored {"a"} with tags {} gives true, while
			// an empty stored set gives false for any input.
			return sPersonalizedTagSet.containsAll(Arrays.asList(tags));
		}
		return false;
	}
}
