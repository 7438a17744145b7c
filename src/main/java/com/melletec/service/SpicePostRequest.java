/*
 * RoboSpice text request that sends an HTTP POST with Apache DefaultHttpClient, carrying a Cookie
 * header and a UTF-8 form body built from the pairs added with addParma, in the order they were
 * added. Each load creates its own client and shuts its connection manager down in a finally
 * block; the body is returned as a string.
 */
package com.melletec.service;

import com.octo.android.robospice.request.simple.SimpleTextRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SpicePostRequest extends SimpleTextRequest {
	private String url;
	private String cookie;
	/**
	 * Pairs accumulate for the life of the request; repeated keys are all sent.
	 */
	private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
			10);

	public SpicePostRequest(String url) {
		super(url);
		this.url = url;
		// A failure goes to the listener at once, without retries.
		setRetryPolicy(null);
	}

	public void addParma(String key, String value) {
		this.nameValuePairs.add(new BasicNameValuePair(key, value));
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Cookie", cookie);
			// Encodes the pairs as key=value joined by '&', e.g. itemId=5&sid=abc, each part
			// URL-encoded as UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// IOUtils.toString without a charset decodes with the platform default.
			result = IOUtils.toString(response.getEntity().getContent());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
}
