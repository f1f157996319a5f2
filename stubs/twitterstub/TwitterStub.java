/*
 * Stand-in for Twitter's sign-in and search servers (api.twitter.com and gnip-api.twitter.com),
 * which can't be reached here. It serves HTTPS on 127.0.0.1:443 with the key in
 * stubs/twitter-stub.p12 and answers searches and counts from the tweets in stubs/tweets.json.
 * The JVM settings -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore point the two
 * host names at it. Maven compiles it as a test source, so it never goes into the library's jar.
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterStub {

	private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy",
			Locale.ENGLISH);
	private static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
	/**
	 * Premium and enterprise paths; group 1 is set for counts.
	 */
	private static final Pattern SEARCH = Pattern.compile(
			"(?:/1\\.1/tweets/search/(?:30day|fullarchive)|/search/(?:30day|fullarchive)/accounts/[^/]+)/[^/]+?(/counts)?\\.json");

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/**
	 * The tweets of stubs/tweets.json, newest first.
	 */
	private static final List<JSONObject> tweets = new ArrayList<JSONObject>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Twitter stand-in listening on https://127.0.0.1:443");
	}

	public static HttpsServer start() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/twitter-stub.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/tweets.json")), StandardCharsets.UTF_8));
		tweets.clear();
		for (int i = 0; i < data.length(); i++) {
			tweets.add(data.getJSONObject(i));
		}
		tweets.sort(Comparator.comparing(TwitterStub::time).reversed());

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", TwitterStub::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		boolean standard = path.equals("/1.1/search/tweets.json");
		Matcher search = SEARCH.matcher(path);

		if (path.equals("/oauth2/token")) {
			if (signsIn(authorization, body)) {
				// Each sign-in issues a new random token here. Twitter instead returns the same
				// bearer token for an app until it is invalidated.
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token));
			} else {
				send(exchange, 403, error("Unable to verify your credentials"));
			}
		} else if (!standard && (!search.matches() || Arrays.asList(path.split("[/.]")).contains("null"))) {
			send(exchange, 404, error("Sorry, that page does not exist"));
		} else if (authorization == null || !authorization.startsWith("Bearer ")
				|| !tokens.contains(authorization.substring(7))) {
			send(exchange, 401, error("Invalid or expired token"));
		} else {
			try {
				send(exchange, 200, answer(new JSONObject(body), standard, !standard && search.group(1) != null));
			} catch (RuntimeException ex) {
				send(exchange, 400, error(ex.getMessage()));
			}
		}
	}

	/**
	 * Application-only sign-in: any non-empty key and secret, sent as Basic credentials.
	 */
	private static boolean signsIn(String authorization, String body) {
		if (authorization == null || !authorization.startsWith("Basic ") || !body.equals("grant_type=client_credentials")) {
			return false;
		}
		try {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
					StandardCharsets.UTF_8).split(":", -1);
			return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty();
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Matches every word of the query against a tweet's text and user, within fromDate and toDate,
	 * and answers one page of the tweets, or of their counts per bucket.
	 */
	private static JSONObject answer(JSONObject query, boolean standard, boolean counts) {
		// The query is split on whitespace and each word is needed as a substring of the text or
		// screen name. Twitter's query operators, such as OR, quoted phrases or from:, get no
		// special meaning here.
		String[] words = query.optString(standard ? "q" : "query").toLowerCase(Locale.ROOT).split("\\s+");
		Instant from = query.has("fromDate") ? period(query.getString("fromDate")) : Instant.MIN;
		Instant to = query.has("toDate") ? period(query.getString("toDate")) : Instant.MAX;
		JSONObject parameters = new JSONObject().put("fromDate", query.opt("fromDate")).put("toDate", query.opt("toDate"));

		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject tweet : tweets) {
			String text = (tweet.getString("text") + " " + tweet.getJSONObject("user").getString("screen_name"))
					.toLowerCase(Locale.ROOT);
			Instant time = time(tweet);
			if (Arrays.stream(words).allMatch(text::contains) && !time.isBefore(from) && time.isBefore(to)) {
				items.add(tweet);
			}
		}

		String key = "id_str";
		int size;
		if (counts) {
			String bucket = query.optString("bucket", "day");
			if (!Arrays.asList("day", "hour", "minute").contains(bucket)) {
				throw new IllegalArgumentException("bucket must be day, hour or minute");
			}
			ChronoUnit unit = ChronoUnit.valueOf(bucket.toUpperCase(Locale.ROOT) + "S");
			Map<String, Integer> buckets = new LinkedHashMap<String, Integer>();
			for (JSONObject tweet : items) {
				buckets.merge(PERIOD.format(time(tweet).truncatedTo(unit)), 1, Integer::sum);
			}
			items = new ArrayList<JSONObject>();
			for (Map.Entry<String, Integer> entry : buckets.entrySet()) {
				items.add(new JSONObject().put("timePeriod", entry.getKey()).put("count", entry.getValue()));
			}
			key = "timePeriod";
			size = 30;
			parameters.put("bucket", bucket);
		} else {
			// A standard search without count gets 100 here, while Twitter's standard search
			// defaults to 15.
			size = query.optInt(standard ? "count" : "maxResults", 100);
			parameters.put("maxResults", size);
		}

		int start = 0;
		if (query.has("next")) {
			while (start < items.size() && !items.get(start).get(key).equals(query.get("next"))) {
				start++;
			}
			if (start == items.size()) {
				throw new IllegalArgumentException("next names no result of this search");
			}
		}
		int end = Math.min(start + size, items.size());
		// Standard searches get the same results, requestParameters and next shape here. Twitter's
		// standard search answers with statuses and search_metadata instead.
		JSONObject response = new JSONObject().put("results", new JSONArray(items.subList(start, end)))
				.put("requestParameters", parameters);
		if (end < items.size()) {
			// The next token here is the id_str or timePeriod of the first item not sent, not an
			// opaque token as Twitter gives.
			response.put("next", items.get(end).getString(key));
		}
		return response;
	}

	private static Instant time(JSONObject tweet) {
		return ZonedDateTime.parse(tweet.getString("created_at"), CREATED_AT).toInstant();
	}

	private static Instant period(String period) {
		return LocalDateTime.parse(period, PERIOD).toInstant(ZoneOffset.UTC);
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("error", message);
	}

	private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
