/*
 * Sends a URL-encoded form by POST and reads a response body back as a string. post hands back an
 * open stream, which streamToString drains and then closes.
 */
package com.mm.common.utils.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP helpers. A connection that fails throws, so the caller can report it.
 */
public class HttpUtils {

	/**
	 * Posts the pairs as a UTF-8 form and returns the response body on HTTP 200, null on any
	 * other status.
	 */
	public static InputStream post(String url, List<NameValuePair> data) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : data) {
			// '&' goes only between pairs, so one pair gives name=value and an empty list gives an
			// empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as an empty string, so a key with a null value becomes key=.
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		// The stream is returned open; the caller has to read and close it, as streamToString
		// does.
		return conn.getInputStream();
	}

	public static String streamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		// All bytes are decoded at once, so a multi-byte character split across two 4096-byte
		// reads stays whole.
		return out.toString("UTF-8");
	}
}
