/*
 * Sends historical tweet search requests to Twitter's standard, premium and enterprise search
 * endpoints and gathers the paged results. Callers fill one of the nested builders with
 * credentials, URL parts and query options, and its build() hands it to the matching constructor,
 * which fixes the endpoint URL and the JSON query body once. getResult then posts that body and
 * parses each response into tweets, request parameters and a pagination token. It follows the
 * token recursively until the token runs out or the request limit is hit. The query object, tweet
 * list, parameter map, request counter and token live on the instance and carry over between
 * getResult calls.
 */
package com.github.dalribex.socialapi.twitter;

import com.github.dalribex.socialapi.twitter.models.Tweet;
import com.github.dalribex.socialapi.twitter.parsers.TwitterParser;
import com.github.dalribex.socialapi.twitter.utils.TwitterUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import utils.RequestUtils;

/**
 * Class for manipulate Twitter Request for historical data.
 *
 */

public class TwitterAPI {

	/**
	 * The consumer key and secret are passed to TwitterUtils.requestToken on every request to
	 * obtain the bearer value.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String tokenSecret;
	/**
	 * Every constructor overwrites this with the builder's limit, which defaults to 10 there, so
	 * this initial 1 is never the value in effect.
	 */
	private Integer requestNumberLimit = 1;
	/**
	 * Counts requests over the whole life of the instance and is never reset; it only decides
	 * whether requestData follows a further page, so it bounds chained requests rather than each
	 * getResult call.
	 */
	private Integer requestNumberCounter = 0;
	private int timeResquestingLimit = 1;
	private String endpoint;
	/**
	 * Built once by the builder's generateQuery and then changed in place: requestData adds or
	 * replaces its next key, so that key stays in the body of every later request.
	 */
	private JSONObject queryParams;

	/**
	 * Grows with each parsed page and is never cleared, so repeated getResult calls return every
	 * tweet gathered so far.
	 */
	private List<Tweet> tweetList = new ArrayList<Tweet>();
	/**
	 * Merged with putAll after each page, so when two responses carry the same key, the later
	 * page's value remains.
	 */
	private Map<String, String> parameterList = new HashMap<String, String>();
	/**
	 * Starts non-null so the first getResult call sends a request. Afterwards it holds what
	 * TwitterParser.getNextToken returned for the latest page, and a null here stops further
	 * requests from getResult.
	 */
	private String next = "";

	/**
	 * Copies the builder's credentials and limit, and computes the URL and query body now, so
	 * setter calls on the builder after build() do not reach this instance; the four constructors
	 * below do the same for the other builder types.
	 */
	public TwitterAPI(StandardAPI.DataEndpoint api) {
		this.consumerKey = api.consumerKey;
		this.consumerSecret = api.consumerSecret;
		this.accessToken = api.accessToken;
		this.tokenSecret = api.tokenSecret;
		this.endpoint = api.getBaseUrl();
		this.queryParams = api.generateQuery();
		this.requestNumberLimit = api.requestNumberLimit;
	}

	public TwitterAPI(PremiumAPI.DataEndpoint api) {
		this.consumerKey = api.consumerKey;
		this.consumerSecret = api.consumerSecret;
		this.accessToken = api.accessToken;
		this.tokenSecret = api.tokenSecret;
		this.endpoint = api.getBaseUrl();
		this.queryParams = api.generateQuery();
		this.requestNumberLimit = api.requestNumberLimit;
	}

	public TwitterAPI(PremiumAPI.CountEndpoint api) {
		this.consumerKey = api.consumerKey;
		this.consumerSecret = api.consumerSecret;
		this.accessToken = api.accessToken;
		this.tokenSecret = api.tokenSecret;
		this.endpoint = api.getBaseUrl();
		this.queryParams = api.generateQuery();
		this.requestNumberLimit = api.requestNumberLimit;
	}

	public TwitterAPI(EnterpriseAPI.DataEndpoint api) {
		this.consumerKey = api.consumerKey;
		this.consumerSecret = api.consumerSecret;
		this.accessToken = api.accessToken;
		this.tokenSecret = api.tokenSecret;
		this.endpoint = api.getBaseUrl();
		this.queryParams = api.generateQuery();
		this.requestNumberLimit = api.requestNumberLimit;
	}

	public TwitterAPI(EnterpriseAPI.CountEndpoint api) {
		this.consumerKey = api.consumerKey;
		this.consumerSecret = api.consumerSecret;
		this.accessToken = api.accessToken;
		this.tokenSecret = api.tokenSecret;
		this.endpoint = api.getBaseUrl();
		this.queryParams = api.generateQuery();
		this.requestNumberLimit = api.requestNumberLimit;
	}

	/**
	 * Starts from the stored token, so a second call resumes after the last page. Until paging has
	 * ended it sends at least one request, even once the limit is used up, and returns everything
	 * gathered so far.
	 */
	public TwitterQueryResult getResult() throws IOException {
		if (this.next != null) {
			requestData(this.next);
		}
		// Passes the tweets and parameters accumulated over every request so far, together with
		// the latest token.
		return new TwitterQueryResult(this.tweetList, this.parameterList, this.next);
	}

	/**
	 * Sends one POST with the JSON query body, folds the parsed page into the instance state, then
	 * calls itself for the next page. It does so while a token longer than two characters exists
	 * and fewer than requestNumberLimit requests have been made. With a limit of 3 and a token on
	 * every page, counters 1 and 2 pass 1<3 and 2<3, while at 3 the check 3<3 fails, so three
	 * requests go out.
	 */
	private void requestData(String next) throws IOException {
		// Incremented before the request is sent, so a request that throws still counts toward the
		// limit.
		requestNumberCounter++;
		// A fresh bearer value is obtained from the consumer key and secret for every page
		// request.
		String encodedCredentials = TwitterUtils.requestToken(consumerKey, consumerSecret);

		// send the pagination token of the previous page, if any
		if (next != null && !next.isEmpty()) {
			// put replaces an existing next key, so each follow-up request carries only the newest
			// token.
			this.queryParams.put("next", next);
		}

		// The endpoint string is parsed afresh per request; a malformed one throws
		// MalformedURLException, which is an IOException and leaves getResult.
		URL url = new URL(endpoint);
		// The cast holds because every builder's URL starts with https.
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

		// Every endpoint type is called with POST and a JSON body, including the standard search
		// URL.
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		con.setRequestProperty("Authorization", "Bearer " + encodedCredentials);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setDoOutput(true);

		// Opening the output stream sends the request headers, so every setRequestProperty call
		// must come before this line.
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(this.queryParams.toString());
		wr.flush();
		wr.close();
		con.disconnect();

		// If the reply text is not a JSON object, org.json throws a JSONException. It propagates
		// out of getResult before this page's tweets, parameters or token are stored.
		JSONObject responseObject = new JSONObject(RequestUtils.readResponse(con));

		// This page's tweets are appended after those of earlier pages, keeping response order
		// across pages.
		this.tweetList.addAll(TwitterParser.getTweetList(responseObject));
		this.parameterList.putAll(TwitterParser.getRequestParameters(responseObject));
		// Replacing the token here is what lets the next getResult call resume after this page.
		this.next = TwitterParser.getNextToken(responseObject);

		// A token of two characters or fewer ends paging the same way a null one does.
		if (this.next != null && this.next.length() > 2) {
			// Each follow-up is a nested call, so stack depth grows by one per page, up to the
			// limit.
			if (this.requestNumberCounter < this.requestNumberLimit) {
				requestData(this.next);
			}
		}
	}

	/**
	 * Builder for the standard search endpoint, with fields named after that API's parameters.
	 */
	public static class StandardAPI {

		/**
		 * Each call returns a new, independent builder.
		 */
		public static DataEndpoint setDataEndpoint() {
			return new DataEndpoint();
		}

		public static class DataEndpoint { 
			private String consumerKey;
			private String consumerSecret;
			private String accessToken;
			private String tokenSecret;
			private String product;
			private String environment;
			/**
			 * Default cap of ten requests for a TwitterAPI built from this builder; the
			 * constructor copies it over the class's own default.
			 */
			private Integer requestNumberLimit = 10;

			// standard options
			private String q;
			private String geocode;
			private String lang;
			private String locale;
			private String result_type;
			private String count;
			private String until;
			private String since_id;
			private String max_id;
			private String include_entities;

			/**
			 * Only options that were set become keys, so an unset option is left out of the body
			 * rather than sent as null; with only q set, the body is a one-key object.
			 */
			public JSONObject generateQuery() {
				JSONObject query = new JSONObject();
				if (this.q != null) {
					query.put("q", this.q);
				}
				if (this.geocode != null) {
					query.put("geocode", this.geocode);
				}
				if (this.lang != null) {
					query.put("lang", this.lang);
				}
				if (this.locale != null) {
					query.put("locale", this.locale);
				}
				if (this.result_type != null) {
					query.put("result_type", this.result_type);
				}
				if (this.count != null) {
					query.put("count", this.count);
				}
				if (this.until != null) {
					query.put("until", this.until);
				}
				if (this.since_id != null) {
					query.put("since_id", this.since_id);
				}
				if (this.max_id != null) {
					query.put("max_id", this.max_id);
				}
				if (this.include_entities != null) {
					query.put("include_entities", this.include_entities);
				}

				return query;
			}

			/**
			 * The standard endpoint URL is fixed and does not depend on any builder field.
			 */
			public String getBaseUrl() {
				return "https://api.twitter.com/1.1/search/tweets.json";
			}

			/**
			 * Passes this builder to the StandardAPI constructor overload, which reads its private
			 * fields directly. Calling build() twice yields two instances, each with its own query
			 * object, tweet list and counter.
			 */
			public TwitterAPI build() {
				return new TwitterAPI(this);
			}

			public DataEndpoint setConsumerKey(String consumerKey) {
				this.consumerKey = consumerKey;
				return this;
			}

			public DataEndpoint setConsumerSecret(String consumerSecret) {
				this.consumerSecret = consumerSecret;
				return this;
			}

			public DataEndpoint setAccessToken(String accessToken) {
				this.accessToken = accessToken;
				return this;
			}

			public DataEndpoint setTokenSecret(String tokenSecret) {
				this.tokenSecret = tokenSecret;
				return this;
			}

			public DataEndpoint setProduct(String product) {
				this.product = product;
				return this;
			}

			public DataEndpoint setEnvironment(String environment) {
				this.environment = environment;
				return this;
			}

			public DataEndpoint setRequestNumberLimit(Integer requestNumberLimit) {
				this.requestNumberLimit = requestNumberLimit;
				return this;
			}

			public DataEndpoint setQ(String q) {
				this.q = q;
				return this;
			}

			public DataEndpoint setGeocode(String geocode) {
				this.geocode = geocode;
				return this;
			}

			public DataEndpoint setLang(String lang) {
				this.lang = lang;
				return this;
			}

			public DataEndpoint setLocale(String locale) {
				this.locale = locale;
				return this;
			}

			public DataEndpoint setResult_type(String result_type) {
				this.result_type = result_type;
				return this;
			}

			public DataEndpoint setCount(String count) {
				this.count = count;
				return this;
			}

			public DataEndpoint setUntil(String until) {
				this.until = until;
				return this;
			}

			public DataEndpoint setSince_id(String since_id) {
				this.since_id = since_id;
				return this;
			}

			public DataEndpoint setMax_id(String max_id) {
				this.max_id = max_id;
				return this;
			}

			public DataEndpoint setInclude_entities(String include_entities) {
				this.include_entities = include_entities;
				return this;
			}
		}
	}

	/**
	 * Builder for the Premium API
	 *
	 */
	public static class PremiumAPI {

		public static DataEndpoint setDataEndpoint() {
			return new DataEndpoint();
		}

		public static CountEndpoint setCountEndpoint() {
			return new CountEndpoint();
		}

		/**
		 * Builder for the premium search data endpoint, the one Main uses.
		 */
		public static class DataEndpoint {

			private String consumerKey;
			private String consumerSecret;
			private String accessToken;
			private String tokenSecret;
			private String product;
			private String environment;
			private Integer requestNumberLimit = 10;

			// query options
			private String query;
			private String tag;
			private String fromDate;
			private String toDate;
			private String maxResults;
			private String next;

			/**
			 * Adds only the options that were set. A value given through setNext is included, and
			 * requestData overwrites it once a page returns a token.
			 */
			public JSONObject generateQuery() {
				JSONObject query = new JSONObject();
				if (this.query != null) {
					query.put("query", this.query);
				}
				if (this.tag != null) {
					query.put("tag", this.tag);
				}
				if (this.fromDate != null) {
					query.put("fromDate", this.fromDate);
				}
				if (this.toDate != null) {
					query.put("toDate", this.toDate);
				}
				if (this.maxResults != null) {
					query.put("maxResults", this.maxResults);
				}
				if (this.next != null) {
					query.put("next", this.next);
				}

				return query;
			}

			/**
			 * Product and environment are concatenated as given, so both must be set before
			 * build(), since a null becomes the text null. With product fullarchive and
			 * environment SentimentAnalysis01, the path ends in
			 * /tweets/search/fullarchive/SentimentAnalysis01.json.
			 */
			public String getBaseUrl() {
				return "https://api.twitter.com/1.1/tweets/search/" + this.product + "/" + this.environment + ".json";
			}

			public TwitterAPI build() {
				return new TwitterAPI(this);
			}

			public DataEndpoint setConsumerKey(String consumerKey) {
				this.consumerKey = consumerKey;
				return this;
			}

			public DataEndpoint setConsumerSecret(String consumerSecret) {
				this.consumerSecret = consumerSecret;
				return this;
			}

			public DataEndpoint setAccessToken(String accessToken) {
				this.accessToken = accessToken;
				return this;
			}

			public DataEndpoint setTokenSecret(String tokenSecret) {
				this.tokenSecret = tokenSecret;
				return this;
			}

			public DataEndpoint setProduct(String product) {
				this.product = product;
				return this;
			}

			public DataEndpoint setEnvironment(String environment) {
				this.environment = environment;
				return this;
			}

			public DataEndpoint setRequestNumberLimit(Integer requestNumberLimit) {
				this.requestNumberLimit = requestNumberLimit;
				return this;
			}

			public DataEndpoint setQuery(String query) {
				this.query = query;
				return this;
			}

			public DataEndpoint setTag(String tag) {
				this.tag = tag;
				return this;
			}

			public DataEndpoint setFromDate(String fromDate) {
				this.fromDate = fromDate;
				return this;
			}

			public DataEndpoint setToDate(String toDate) {
				this.toDate = toDate;
				return this;
			}

			public DataEndpoint setMaxResults(String maxResults) {
				this.maxResults = maxResults;
				return this;
			}

			public DataEndpoint setNext(String next) {
				this.next = next;
				return this;
			}
		}

		/**
		 * Same as DataEndpoint except that bucket takes the place of maxResults and the URL ends
		 * in /counts.json. Responses still pass through the same tweet parser in requestData.
		 */
		public static class CountEndpoint {

			private String consumerKey;
			private String consumerSecret;
			private String accessToken;
			private String tokenSecret;
			private String product;
			private String environment;
			private Integer requestNumberLimit = 10;

			// query options
			private String query;
			private String tag;
			private String fromDate;
			private String toDate;
			private String bucket;
			private String next;

			public JSONObject generateQuery() {
				JSONObject query = new JSONObject();
				if (this.query != null) {
					query.put("query", this.query);
				}
				if (this.tag != null) {
					query.put("tag", this.tag);
				}
				if (this.fromDate != null) {
					query.put("fromDate", this.fromDate);
				}
				if (this.toDate != null) {
					query.put("toDate", this.toDate);
				}
				if (this.bucket != null) {
					query.put("bucket", this.bucket);
				}
				if (this.next != null) {
					query.put("next", this.next);
				}

				return query;
			}

			/**
			 * With product P and environment E, the path ends in /tweets/search/P/E/counts.json.
			 */
			public String getBaseUrl() {
				return "https://api.twitter.com/1.1/tweets/search/" + this.product + "/" + this.environment
						+ "/counts.json";
			}

			public TwitterAPI build() {
				return new TwitterAPI(this);
			}

			public CountEndpoint setConsumerKey(String consumerKey) {
				this.consumerKey = consumerKey;
				return this;
			}

			public CountEndpoint setConsumerSecret(String consumerSecret) {
				this.consumerSecret = consumerSecret;
				return this;
			}

			public CountEndpoint setAccessToken(String accessToken) {
				this.accessToken = accessToken;
				return this;
			}

			public CountEndpoint setTokenSecret(String tokenSecret) {
				this.tokenSecret = tokenSecret;
				return this;
			}

			public CountEndpoint setProduct(String product) {
				this.product = product;
				return this;
			}

			public CountEndpoint setEnvironment(String environment) {
				this.environment = environment;
				return this;
			}

			public CountEndpoint setRequestNumberLimit(Integer requestNumberLimit) {
				this.requestNumberLimit = requestNumberLimit;
				return this;
			}

			public CountEndpoint setQuery(String query) {
				this.query = query;
				return this;
			}

			public CountEndpoint setTag(String tag) {
				this.tag = tag;
				return this;
			}

			public CountEndpoint setFromDate(String fromDate) {
				this.fromDate = fromDate;
				return this;
			}

			public CountEndpoint setToDate(String toDate) {
				this.toDate = toDate;
				return this;
			}

			public CountEndpoint setBucket(String bucket) {
				this.bucket = bucket;
				return this;
			}

			public CountEndpoint setNext(String next) {
				this.next = next;
				return this;
			}

		}
	}


	/**
	 * Builders for the enterprise search host. They differ from the premium ones by an account
	 * name placed in the URL.
	 */
	public static class EnterpriseAPI {

		public static DataEndpoint setDataEndpoint() {
			return new DataEndpoint();
		}

		public static CountEndpoint setCountEndpoint() {
			return new CountEndpoint();
		}

		public static class DataEndpoint {

			private String consumerKey;
			private String consumerSecret;
			private String accessToken;
			private String tokenSecret;
			private String product;
			/**
			 * Placed between /accounts/ and the environment in the URL. It must be set before
			 * build(), since a null is concatenated as the text null.
			 */
			private String accountName;
			private String environment;
			private Integer requestNumberLimit = 10;

			// query options
			private String query;
			private String tag;
			private String fromDate;
			private String toDate;
			private String maxResults;
			private String next;

			public JSONObject generateQuery() {
				JSONObject query = new JSONObject();
				if (this.query != null) {
					query.put("query", this.query);
				}
				if (this.tag != null) {
					query.put("tag", this.tag);
				}
				if (this.fromDate != null) {
					query.put("fromDate", this.fromDate);
				}
				if (this.toDate != null) {
					query.put("toDate", this.toDate);
				}
				if (this.maxResults != null) {
					query.put("maxResults", this.maxResults);
				}
				if (this.next != null) {
					query.put("next", this.next);
				}

				return query;
			}

			/**
			 * With product P, account A and environment E, this gives the path
			 * /search/P/accounts/A/E.json on the enterprise host.
			 */
			public String getBaseUrl() {
				return "https://gnip-api.twitter.com/search/" + this.product + "/accounts/" + this.accountName + "/"
						+ this.environment + ".json";
			}

			public TwitterAPI build() {
				return new TwitterAPI(this);
			}

			public DataEndpoint setConsumerKey(String consumerKey) {
				this.consumerKey = consumerKey;
				return this;
			}

			public DataEndpoint setConsumerSecret(String consumerSecret) {
				this.consumerSecret = consumerSecret;
				return this;
			}

			public DataEndpoint setAccessToken(String accessToken) {
				this.accessToken = accessToken;
				return this;
			}

			public DataEndpoint setTokenSecret(String tokenSecret) {
				this.tokenSecret = tokenSecret;
				return this;
			}

			public DataEndpoint setProduct(String product) {
				this.product = product;
				return this;
			}

			public DataEndpoint setAccountName(String accountName) {
				this.accountName = accountName;
				return this;
			}

			public DataEndpoint setEnvironment(String environment) {
				this.environment = environment;
				return this;
			}

			public DataEndpoint setRequestNumberLimit(Integer requestNumberLimit) {
				this.requestNumberLimit = requestNumberLimit;
				return this;
			}

			public DataEndpoint setQuery(String query) {
				this.query = query;
				return this;
			}

			public DataEndpoint setTag(String tag) {
				this.tag = tag;
				return this;
			}

			public DataEndpoint setFromDate(String fromDate) {
				this.fromDate = fromDate;
				return this;
			}

			public DataEndpoint setToDate(String toDate) {
				this.toDate = toDate;
				return this;
			}

			public DataEndpoint setMaxResults(String maxResults) {
				this.maxResults = maxResults;
				return this;
			}

			public DataEndpoint setNext(String next) {
				this.next = next;
				return this;
			}

		}

		/**
		 * Enterprise counterpart of the premium CountEndpoint: bucket instead of maxResults, and a
		 * /counts.json suffix after the account and environment.
		 */
		public static class CountEndpoint {

			private String consumerKey;
			private String consumerSecret;
			private String accessToken;
			private String tokenSecret;
			private String product;
			private String accountName;
			private String environment;
			private Integer requestNumberLimit = 10;

			// query options
			private String query;
			private String tag;
			private String fromDate;
			private String toDate;
			private String bucket;
			private String next;

			public JSONObject generateQuery() {
				JSONObject query = new JSONObject();
				if (this.query != null) {
					query.put("query", this.query);
				}
				if (this.tag != null) {
					query.put("tag", this.tag);
				}
				if (this.fromDate != null) {
					query.put("fromDate", this.fromDate);
				}
				if (this.toDate != null) {
					query.put("toDate", this.toDate);
				}
				if (this.bucket != null) {
					query.put("bucket", this.bucket);
				}
				if (this.next != null) {
					query.put("next", this.next);
				}

				return query;
			}

			public String getBaseUrl() {
				return "https://gnip-api.twitter.com/search/" + this.product + "/accounts/" + this.accountName + "/"
						+ this.environment + "/counts.json";
			}

			/**
			 * Hands this builder to the EnterpriseAPI.CountEndpoint constructor overload, which
			 * builds the URL and query body at that moment.
			 */
			public TwitterAPI build() {
				return new TwitterAPI(this);
			}

			public CountEndpoint setConsumerKey(String consumerKey) {
				this.consumerKey = consumerKey;
				return this;
			}

			public CountEndpoint setConsumerSecret(String consumerSecret) {
				this.consumerSecret = consumerSecret;
				return this;
			}

			public CountEndpoint setAccessToken(String accessToken) {
				this.accessToken = accessToken;
				return this;
			}

			public CountEndpoint setTokenSecret(String tokenSecret) {
				this.tokenSecret = tokenSecret;
				return this;
			}

			public CountEndpoint setProduct(String product) {
				this.product = product;
				return this;
			}

			public CountEndpoint setAccountName(String accountName) {
				this.accountName = accountName;
				return this;
			}

			public CountEndpoint setEnvironment(String environment) {
				this.environment = environment;
				return this;
			}

			public CountEndpoint setRequestNumberLimit(Integer requestNumberLimit) {
				this.requestNumberLimit = requestNumberLimit;
				return this;
			}

			public CountEndpoint setQuery(String query) {
				this.query = query;
				return this;
			}

			public CountEndpoint setTag(String tag) {
				this.tag = tag;
				return this;
			}

			public CountEndpoint setFromDate(String fromDate) {
				this.fromDate = fromDate;
				return this;
			}

			public CountEndpoint setToDate(String toDate) {
				this.toDate = toDate;
				return this;
			}

			public CountEndpoint setBucket(String bucket) {
				this.bucket = bucket;
				return this;
			}

			public CountEndpoint setNext(String next) {
				this.next = next;
				return this;
			}
		}
	}
}
