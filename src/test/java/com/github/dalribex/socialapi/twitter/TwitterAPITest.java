/*
 * Starts the HTTPS server from twitterstub once for the whole class and runs Main and each
 * TwitterAPI builder against it. Each test compares the places or the result counts it gets with
 * what the server's data gives for that query. Several calls to getResult on one TwitterAPI are
 * expected to add pages to the results already gathered rather than start over.
 */
package com.github.dalribex.socialapi.twitter;

import static org.junit.Assert.assertEquals;

import com.github.dalribex.socialapi.Main;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import twitterstub.TwitterStub;

/**
 * Runs each job against the stand-in for Twitter's servers (stubs/), which the surefire argLine
 * points the host names at.
 */
public class TwitterAPITest {

	private static HttpsServer stub;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = TwitterStub.start();
	}

	@AfterClass
	public static void stopStub() {
		// A delay of 0 closes the server without waiting for open exchanges. If it stayed bound, a
		// later start on port 443 would fail.
		stub.stop(0);
	}

	/**
	 * Untagged tweets map to null instead of being dropped, so each position still lines up with
	 * the expected list.
	 */
	private static List<String> places(TwitterQueryResult result) {
		return result.getResults().stream().map(tweet -> tweet.getPlace() == null ? null : tweet.getPlace().getFullName())
				.collect(Collectors.toList());
	}

	@Test
	public void mainPrintsThePlacesOfItsTweets() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Main's output is captured as UTF-8 with autoflush. The finally block puts the real
		// System.out back even when main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// The platform line separator is turned into "\n" so that the expected text also matches
		// where it is "\r\n".
		assertEquals("Boston, MA\nSan Francisco, CA\nLondon, England\nfinally\n",
				out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void premiumSearchPagesUpToTheLimitAndResumesFromTheStoredToken() throws Exception {
		TwitterAPI api = TwitterAPI.PremiumAPI.setDataEndpoint().setConsumerKey("key").setConsumerSecret("secret")
				.setProduct("30day").setEnvironment("dev").setQuery("TwitterDev").setMaxResults("2")
				.setRequestNumberLimit(2).setFromDate("201801011200").setToDate("201803011200").build();

		// With maxResults 2 and a limit of 2 requests, the first call fetches two pages of two
		// tweets, giving four results. The second call adds one more page holding a single tweet.
		assertEquals(Arrays.asList("Boston, MA", null, "San Francisco, CA", null), places(api.getResult()));
		// The third page is the last one: it carries no next token.
		assertEquals(Arrays.asList("Boston, MA", null, "San Francisco, CA", null, "London, England"),
				places(api.getResult()));
		// Paging has ended, so a further call fetches no page again.
		assertEquals(Arrays.asList("Boston, MA", null, "San Francisco, CA", null, "London, England"),
				places(api.getResult()));
	}

	@Test
	public void premiumCountsGiveOneResultPerDay() throws Exception {
		TwitterAPI api = TwitterAPI.PremiumAPI.setCountEndpoint().setConsumerKey("key").setConsumerSecret("secret")
				.setProduct("fullarchive").setEnvironment("dev").setQuery("TwitterDev").setBucket("day")
				.setFromDate("201801011200").setToDate("201803011200").build();

		// The count endpoint answers with one bucket per distinct day of the matching tweets, so
		// four results means four days between the two dates.
		assertEquals(4, api.getResult().getResults().size());
	}

	@Test
	public void enterpriseSearchReachesTheAccountsPath() throws Exception {
		TwitterAPI api = TwitterAPI.EnterpriseAPI.setDataEndpoint().setConsumerKey("key").setConsumerSecret("secret")
				.setProduct("fullarchive").setAccountName("acme").setEnvironment("prod").setQuery("TwitterDev").build();

		// No dates or maxResults are set, so the server applies no time bound and pages by 100,
		// and all six matches come back in one page.
		assertEquals(Arrays.asList("Boston, MA", null, "San Francisco, CA", null, "London, England", "Berlin, Germany"),
				places(api.getResult()));
	}

	@Test
	public void enterpriseCountsGiveOneResultPerHour() throws Exception {
		TwitterAPI api = TwitterAPI.EnterpriseAPI.setCountEndpoint().setConsumerKey("key").setConsumerSecret("secret")
				.setProduct("fullarchive").setAccountName("acme").setEnvironment("prod").setQuery("TwitterDev")
				.setBucket("hour").build();

		// Hour buckets split the matches into five distinct hours.
		assertEquals(5, api.getResult().getResults().size());
	}

	@Test
	public void standardSearchSendsQAndCount() throws Exception {
		TwitterAPI api = TwitterAPI.StandardAPI.setDataEndpoint().setConsumerKey("key").setConsumerSecret("secret")
				.setQ("snow denver").setCount("5").build();

		assertEquals(Arrays.asList("Denver, CO"), places(api.getResult()));
	}

	/**
	 * Without a product the request path is expected to contain a "null" segment, which the server
	 * answers with 404. HttpURLConnection reports a 404 from getInputStream as
	 * FileNotFoundException.
	 */
	@Test(expected = FileNotFoundException.class)
	public void unsetProductGetsNotFound() throws Exception {
		TwitterAPI.PremiumAPI.setDataEndpoint().setConsumerKey("key").setConsumerSecret("secret").setEnvironment("dev")
				.setQuery("TwitterDev").build().getResult();
	}
}
