/*
 * Sends a map of fields as a URL-encoded form POST and returns the whole reply body as UTF-8 text.
 * Any failure to connect, write or read is thrown to the caller.
 */
package com.velsalio.ecardkeyb.libs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {
	/**
	 * 以表单方式POST数据，返回服务器回复的内容
	 */
	public static String postFromHttpClient(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			// Keys and values are URL-encoded as UTF-8 and joined with & in the map's iteration
			// order, so {a: "x y"} becomes a=x+y.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// For an HTTP error status, HttpURLConnection throws here instead of returning a stream.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] tmp = new byte[4096];
		int len;
		while ((len = in.read(tmp)) > 0)
			buf.write(tmp, 0, len);
		in.close();
		conn.disconnect();
		return buf.toString("UTF-8");
	}
}
