/*
 * A RoboSpice request that registers and then logs in a platform user, returning the session
 * cookie string or null. loadDataFromNetwork first derives the password from platformName plus
 * platformId with the configured secret key. It then posts the registration, fetches a fresh
 * cookie from the login URL, and posts the login with that cookie. This order is required:
 * password must be set before register and login, and cookies before login. A 303 on login returns
 * the cookie, other statuses return null, and network errors propagate as exceptions.
 */
package com.melletec.service;

import android.content.Context;

import com.octo.android.robospice.request.SpiceRequest;
import com.melletec.TutusoConfig;
import com.melletec.object.User;
import com.melletec.util.ContactConfig;
import com.melletec.util.MiscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class LoginRequest extends SpiceRequest<String> {
	private User user;
	private String password;
	/**
	 * Holds only the name=value part of the first Set-Cookie header; fetchSidCookie fills it and
	 * login sends it.
	 */
	private String cookies;
	private Context mContext;

	public LoginRequest(User user,Context context) {
		super(String.class);
		this.user = user;
		mContext = context;
		// A failure goes to the listener at once, without retries.
		setRetryPolicy(null);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		// The same user always yields the same password, which lets register treat an existing
		// account as success and then log in.
		password = MiscUtil.HmacSHA1Encrypt(user.platformName+user.platformId,TutusoConfig.getSecretKey());
		if (register()) {
			fetchSidCookie();
	        if (login()) {
				return cookies;
			}
		}
		return null;
	}

	private void fetchSidCookie() throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(ContactConfig.getLoginUrl(mContext));
		HttpResponse response = httpclient.execute(httpget);
		Header[] headers = response.getHeaders("Set-Cookie");
		httpclient.getConnectionManager().shutdown();
		// Keeps the text before the first semicolon of the first Set-Cookie header, so "a=b;
		// Path=/" becomes "a=b".
		cookies = headers[0].getValue().split(";")[0];

	}

	private boolean login() throws ClientProtocolException,IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ContactConfig.getLoginUrl(mContext));
		List<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("name", user.name));
		HttpParams httpParams = new BasicHttpParams();
		// Redirects are not followed, so the 303 status that marks a successful login stays
		// visible below.
		httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		httppost.setParams(httpParams);
		httppost.setHeader("Cookie", cookies);
		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = httpclient.execute(httppost);
		httpclient.getConnectionManager().shutdown();
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_SEE_OTHER) {
			return true;
		} else {
			return false;
		}
	}

	private boolean register() throws ClientProtocolException, IOException {
		boolean flag = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ContactConfig.getRegistUrl(mContext));
		List<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("repassword", password));
		params.add(new BasicNameValuePair("name", user.name));
		params.add(new BasicNameValuePair("avatar", user.avatar));
		params.add(new BasicNameValuePair("nick", user.nick));
		params.add(new BasicNameValuePair("platformId", user.platformId));
		params.add(new BasicNameValuePair("platformName", user.platformName));
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		httppost.setParams(httpParams);
		// Url Encode the POST parameters
		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = httpclient.execute(httppost);
		// The body is read before the connection manager shuts down, since shutting it down closes
		// the connection the stream reads from.
		String html = IOUtils.toString(response.getEntity().getContent());
		httpclient.getConnectionManager().shutdown();
		// Registration counts as done either on a 303 or when the page reports the user already
		// exists, so a returning user still goes on to log in.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_SEE_OTHER ||
				html.contains("用户已存在")){
			flag =true;
		}
		return flag;
	}
}
