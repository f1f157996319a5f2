package com.github.dalribex.socialapi.twitter;

import com.github.dalribex.socialapi.twitter.models.Tweet;

import java.util.List;
import java.util.Map;

/**
 * What a TwitterAPI request chain gathered: the tweets (or count buckets), the request
 * parameters echoed by the server and the pagination token of the latest page.
 */
public class TwitterQueryResult {

	private List<Tweet> results;
	private Map<String, String> requestParameters;
	private String next;

	public TwitterQueryResult(List<Tweet> results, Map<String, String> requestParameters, String next) {
		this.results = results;
		this.requestParameters = requestParameters;
		this.next = next;
	}

	public List<Tweet> getResults() {
		return results;
	}
}
