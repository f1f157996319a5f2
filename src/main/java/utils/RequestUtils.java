package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class RequestUtils {

	/**
	 * Returns the response body read as UTF-8. An HTTP error status comes out as the IOException
	 * that getInputStream() throws.
	 */
	public static String readResponse(HttpURLConnection con) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
			return in.lines().collect(Collectors.joining("\n"));
		}
	}
}
