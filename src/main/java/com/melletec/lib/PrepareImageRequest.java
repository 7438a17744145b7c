/*
 * RoboSpice request that uploads one image as a multipart POST to the prepare URL from
 * ContactConfig and returns the "id" field of the JSON reply. The image is shrunk with an edge
 * limit of 400 and re-encoded as JPEG at quality 85. Each extra attribute becomes a UTF-8 text
 * part. Upload progress is published as a percentage of the entity length. Any failure is logged
 * and yields null.
 */
package com.melletec.lib;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.stream.JsonReader;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.util.ContactConfig;
import com.melletec.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public final class PrepareImageRequest extends SpiceRequest<String> {

	private static final String TAG = PrepareImageRequest.class.getName();
	Map<String, String> mAttrs;
	private static final int UPLOAD_TIMEOUT = 10 * 1000;
	private String mPicPath;
	private Context mContext;
	private long mTotalSize;

	@Override
	public void setRequestProgressListener(
			RequestProgressListener requestProgressListener) {
		super.setRequestProgressListener(requestProgressListener);
	}

	public PrepareImageRequest(Class<String> clazz) {
		super(clazz);
	}

	public PrepareImageRequest(String picPath, Map<String, String> attrs,
			Context context) {
		super(String.class);
		mPicPath = picPath;
		mContext = context;
		// A null map becomes an empty one, so the part loop in prepareImage needs no null check.
		if (attrs == null) {
			mAttrs = new HashMap<String, String>();
		} else {
			mAttrs = attrs;
		}
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String id = null;
		// Every exception is caught and logged, so a failed upload or parse returns a null id and
		// not a RoboSpice failure.
		try {
			String sRespContent = prepareImage(mPicPath, mAttrs);
			id = decodeJId(sRespContent);
		} catch (Exception e) {
			Log.e(TAG, "decodeJId: " + mPicPath + " " + mAttrs + " "
					+ e.getMessage());
		}
		return id;
	}

	public static String decodeJId(String Jid) {
		JsonReader reader;
		String rId = null;
		try {
			Log.d(TAG, "decodeJId: " + Jid);
			// A null Jid makes StringReader throw, which is caught and gives null.
			reader = new JsonReader(new StringReader(Jid));
			reader.beginObject();
			while (reader.hasNext()) {
				String tag = reader.nextName();
				if (tag.equals("id")) {
					rId = reader.nextString();
				} else {
					// Other values are read as strings. JsonReader accepts numbers here, but a
					// nested object or array throws, and the method returns whatever id it has
					// read so far.
					reader.nextString();
				}
			}
			reader.endObject();
			reader.close();
			return rId;
		} catch (Exception e) {
			Log.e(TAG, "decodeJId: " + Jid + " " + e.getMessage());
		}
		return rId;
	}

	private String prepareImage(String sFilePath, Map<String, String> attrs)
			throws IllegalStateException, IOException {
		Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(sFilePath, 400);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		byte[] imgBytes = bos.toByteArray();
		ByteArrayBody imgBody = new ByteArrayBody(imgBytes, "image/jpeg",
				"temp_prepare_img.jpg");

		CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Example: 5000 of 20000 bytes written publishes (5000 / 20000) * 100 =
						// 25.
						publishProgress((int) ((num / (float) mTotalSize) * 100));
					}
				});

		reqEntity.addPart("image", imgBody);
		for (Iterator<Map.Entry<String, String>> it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> pairs = it.next();
			StringBody param = new StringBody(pairs.getValue(),
					Charset.forName("UTF-8"));
			reqEntity.addPart(pairs.getKey(), param);
		}
		HttpClient httpClient = new DefaultHttpClient();

		String url = ContactConfig.getPrepareUrl(mContext);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(reqEntity);
		// Must be set before execute, because the progress callback divides by it while the body
		// is being written.
		mTotalSize = reqEntity.getContentLength();

		String sJsonContent = null;
		// Redirects are turned off, so a 3xx reply is not followed and gets a null body because it
		// is not 200.
		httpClient.getParams().setParameter("http.protocol.handle-redirects",
				false);
		// Only the connect timeout is set to 10 s; reading the reply has no limit here.
		httpClient.getParams().setParameter("http.connection.timeout",
				UPLOAD_TIMEOUT);
		HttpResponse res = httpClient.execute(httpPost);
		int nStatusCode = res.getStatusLine().getStatusCode();
		// Any status other than 200 leaves sJsonContent null, which decodeJId then turns into a
		// null id.
		if (res != null && nStatusCode == 200) {
			InputStream is = res.getEntity().getContent();
			StringBuffer sbJsonContent = new StringBuffer();
			int ch;
			while ((ch = is.read()) != -1) {
				sbJsonContent.append((char) ch);
			}
			sJsonContent = sbJsonContent.toString();
		}
		// The client is created per call, so its connections are released here after the body has
		// been read.
		httpClient.getConnectionManager().shutdown();
		return sJsonContent;
	}
}
