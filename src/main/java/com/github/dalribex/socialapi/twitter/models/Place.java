package com.github.dalribex.socialapi.twitter.models;

import org.json.JSONObject;

/**
 * The place a tweet is tagged with.
 */
public class Place {

	private String fullName;

	public Place(JSONObject place) {
		this.fullName = place.optString("full_name", null);
	}

	public String getFullName() {
		return fullName;
	}
}
