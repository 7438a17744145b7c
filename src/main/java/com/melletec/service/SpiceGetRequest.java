/*
 * RoboSpice text request that performs an HTTP GET with Apache DefaultHttpClient, sends the stored
 * value as a Cookie header, and returns the response body as text. A new client is built for each
 * load and its connection manager is shut down afterwards, even when execution throws.
 */
package com.melletec.service;

import com.octo.android.robospice.request.simple.SimpleTextRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpiceGetRequest extends SimpleTextRequest {
	private String url;
	private String cookie;

	public SpiceGetRequest(String url) {
		super(url);
		this.url = url;
		// A failure goes to the listener at once, without retries.
		setRetryPolicy(null);
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpGet req = new HttpGet(url);
			// The cookie is read at load time, so setCookie must be called before the request is
			// executed.
			req.setHeader("Cookie", cookie);
			HttpResponse response = httpclient.execute(req);
			// The body is returned whatever the response status code is.
			result = inputStreamToString(response.getEntity().getContent());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Reads line by line and appends '\n' after each line, so any non-empty body ends in a newline
	 * and an empty body gives ""; bytes are decoded with the platform default charset.
	 */
	private String inputStreamToString(InputStream is) throws IOException {
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = rd.readLine()) != null) {
			total.append(line).append('\n');
		}
		return total.toString();
	}
}
