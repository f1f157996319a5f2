/*
 * Turns a JSON response into Java values: "results" becomes a list of Tweet objects, "next"
 * becomes the paging token, and "requestParameters" becomes a string map. The static methods share
 * no state.
 */
package com.github.dalribex.socialapi.twitter.parsers;

import com.github.dalribex.socialapi.twitter.models.Tweet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterParser {

	public static List<Tweet> getTweetList(JSONObject response) {

		// If "results" is absent or not an array, getJSONArray throws a JSONException. An empty
		// array gives an empty list.
		JSONArray tweetList = response.getJSONArray("results");
		List<Tweet> resultList = new ArrayList<Tweet>();

		for (int i = 0; i < tweetList.length(); i++) {

			resultList.add(new Tweet(response.getJSONArray("results").getJSONObject(i)));
		}

		return resultList;
	}

	public static String getNextToken(JSONObject response) {

		// A missing or null "next" marks the last page and gives null.
		return response.optString("next", null);
	}

	public static Map<String, String> getRequestParameters(JSONObject response) {
		
		JSONObject paramList = response.getJSONObject("requestParameters");
		Map<String, String> resultMap = new HashMap<String, String>();

		Iterator iter = paramList.keys();

		while (iter.hasNext()) {
			String key = iter.next().toString();
			// Values that are not strings are stored as their text, so the number 100 becomes
			// "100".
			String value = paramList.get(key).toString();

			resultMap.put(key, value);
		}
		
		return resultMap;
	}
}
