/*
 * Runs a premium full-archive search for the query TwitterDev between two dates and prints the
 * full place name of each returned tweet that has a place. Any exception is printed both as a
 * stack trace and as text, and "finally" is printed in every case.
 */
package com.github.dalribex.socialapi;

import com.github.dalribex.socialapi.twitter.TwitterAPI;
import com.github.dalribex.socialapi.twitter.TwitterQueryResult;
import com.github.dalribex.socialapi.twitter.models.Tweet;

import java.util.List;

public class Main {
	
	public static void main(String args[]) throws Exception {
		try {
			// A request limit of 1 stops requestData after the first response, so at most one page
			// of up to 100 tweets is fetched.
			TwitterAPI api = TwitterAPI.PremiumAPI.setDataEndpoint().setConsumerKey("YOUR_CONSUMER_KEY")
					.setConsumerSecret("YOUR_CONSUMER_SECRET").setProduct("fullarchive")
					.setEnvironment("SentimentAnalysis01").setQuery("TwitterDev").setMaxResults("100").setRequestNumberLimit(1)
					.setFromDate("201801011200").setToDate("201803011200").build();

			TwitterQueryResult twitterQuery = api.getResult();

			List<Tweet> tweets = twitterQuery.getResults();
			tweets.forEach(item -> {
				if(item.getPlace() != null) {
					System.out.println(item.getPlace().getFullName());
				}
			});
		}catch(Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.toString());
		}finally {
			System.out.println("finally");
		}
	}

}
