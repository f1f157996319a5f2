package com.github.dalribex.socialapi.twitter.models;

import org.json.JSONObject;

/**
 * One element of a response's "results" array.
 */
public class Tweet {

	/**
	 * Null when the tweet's place is JSON null or absent.
	 */
	private Place place;

	public Tweet(JSONObject tweet) {
		JSONObject place = tweet.optJSONObject("place");
		if (place != null) {
			this.place = new Place(place);
		}
	}

	public Place getPlace() {
		return place;
	}
}
