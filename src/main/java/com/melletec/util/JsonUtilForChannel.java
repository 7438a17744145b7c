/*
 * Parses a JSON array string into Channel objects with Gson's streaming JsonReader:
 * extractChannels walks the root array and readChannel collects title, url and type from each
 * element before passing them to ChannelBuilder.buildForCustom. Parse errors are logged with the
 * source text, and the caller then gets an empty list.
 */
package com.melletec.util;

import com.google.gson.stream.JsonReader;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.object.Channel;
import com.melletec.service.ChannelBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtilForChannel {
	private static final String TAG = JsonUtilForChannel.class.getName();
	private String jsonContent;

	public JsonUtilForChannel(String jsonCnt) {
		this.jsonContent = jsonCnt;
	}

	public List<Channel> readJsonContent() {
		List<Channel> Channels = new ArrayList<Channel>();
		JsonReader reader = new JsonReader(new StringReader(jsonContent));
		try {
			// The root must be an array; a root object makes beginArray throw
			// IllegalStateException, which is caught below.
			Channels = extractChannels(reader);
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "json readJsonContent: " + e.getMessage() + " "
					+ jsonContent);
		}
		return Channels;
	}

	private List<Channel> extractChannels(JsonReader reader) throws IOException {
		List<Channel> Channels = new ArrayList<Channel>();
		reader.beginArray();
		while (reader.hasNext()) {
			Channels.add(readChannel(reader));
		}
		reader.endArray();
		return Channels;
	}

	private Channel readChannel(JsonReader reader) throws IOException {
		String title = "";
		String url = "";
		String type = "";

		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String attr = reader.nextName();
				if (attr.equals("title")) {
					title = reader.nextString();
				} else if (attr.equals("url")) {
					url = reader.nextString();
				} else if (attr.equals("type")) {
					type = reader.nextString();
				} else {
					reader.skipValue();
				}
			} catch (Exception e) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Keys absent from the element reach the builder as empty strings, and the arguments go in
		// url, title, type order.
		return ChannelBuilder.buildForCustom(url, title, type);
	}
}
