/*
 * Fetches an application-only bearer token. The consumer key and secret are form-encoded, joined
 * by a colon and Base64-encoded into a Basic Authorization header, the grant type goes out as a
 * form body on a POST, and the access_token field of the JSON reply is returned.
 */
package com.github.dalribex.socialapi.twitter.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import utils.RequestUtils;

public class TwitterUtils {

	/**
	 * Application-only sign-in: trades the consumer key and secret for a bearer token.
	 */
	public static String requestToken(String consumerKey, String consumerSecret) throws IOException {
		// URLEncoder turns a colon inside the key or secret into %3A, so the single ':' joining
		// them stays the only separator: "a:b" becomes "a%3Ab".
		String credentials = URLEncoder.encode(consumerKey, "UTF-8") + ":" + URLEncoder.encode(consumerSecret, "UTF-8");
		String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

		URL url = new URL("https://api.twitter.com/oauth2/token");
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

		con.setRequestMethod("POST");
		con.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// Without doOutput, getOutputStream below throws ProtocolException and the form body
		// cannot be sent.
		con.setDoOutput(true);
		con.setUseCaches(false);

		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		// writeBytes keeps only the low byte of each char, which is enough because this body is
		// plain ASCII.
		wr.writeBytes("grant_type=client_credentials");
		wr.flush();
		wr.close();

		// The answer is {"token_type":"bearer","access_token":"..."}.
		return new JSONObject(RequestUtils.readResponse(con)).getString("access_token");
	}
}
