/*
 * Checks TwitterParser's three readers on hand-built JSON responses: the tweets of "results" in
 * order, the values of "requestParameters" as text, and the "next" token.
 */
package com.github.dalribex.socialapi.twitter.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.dalribex.socialapi.twitter.models.Tweet;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TwitterParserTest {

	@Test
	public void tweetListKeepsResponseOrderAndPlaces() {
		List<Tweet> tweets = TwitterParser.getTweetList(new JSONObject(
				"{\"results\":[{\"place\":{\"full_name\":\"Boston, MA\"}},{\"place\":null},{\"place\":{\"full_name\":\"Paris, France\"}}]}"));

		assertEquals(3, tweets.size());
		assertEquals("Boston, MA", tweets.get(0).getPlace().getFullName());
		assertNull(tweets.get(1).getPlace());
		assertEquals("Paris, France", tweets.get(2).getPlace().getFullName());
		// An empty results array gives an empty list, not null.
		assertTrue(TwitterParser.getTweetList(new JSONObject("{\"results\":[]}")).isEmpty());
	}

	@Test
	public void requestParametersFlattenNumbersToText() {
		JSONObject response = new JSONObject("{\"requestParameters\":{\"maxResults\":100,\"fromDate\":\"201801011200\"}}");

		// A JSON number such as 100 comes back as the string "100".
		assertEquals("100", TwitterParser.getRequestParameters(response).get("maxResults"));
		assertEquals("201801011200", TwitterParser.getRequestParameters(response).get("fromDate"));
	}

	@Test
	public void nextTokenIsNullOnTheLastPage() {
		// A response without "next" marks the last page and gives null rather than throwing.
		assertNull(TwitterParser.getNextToken(new JSONObject("{\"results\":[]}")));
		assertEquals("eyJtYXhJZCI6OTUw", TwitterParser.getNextToken(new JSONObject("{\"next\":\"eyJtYXhJZCI6OTUw\"}")));
	}
}
