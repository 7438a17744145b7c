/*
 * Parses a JSON string kept from construction into a list of AdApp objects with Gson's streaming
 * JsonReader. readJsonContent wraps the stored text and calls readAppList, which walks the root
 * object, then extractAdApps for the "apps" array and readAdApp for each element of it. Errors are
 * logged together with the whole source text instead of being thrown to the caller.
 */
package com.melletec.util;

import com.google.gson.stream.JsonReader;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.object.AdApp;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtilForAdApp {
	private static final String TAG = JsonUtilForAdApp.class.getName();
	private String jsonContent;

	public JsonUtilForAdApp(String jsonCnt) {
		this.jsonContent = jsonCnt;
	}

	public List<AdApp> readJsonContent() {
		List<AdApp> adApps = new ArrayList<AdApp>();
		JsonReader reader = new JsonReader(new StringReader(jsonContent));
		try {
			// If parsing throws, adApps keeps the empty list created above, so callers get an
			// empty list, not null.
			adApps = readAppList(reader);
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "json readJsonContent: " + e.getMessage() + " "
					+ jsonContent);
		}
		return adApps;
	}

	private List<AdApp> readAppList(JsonReader reader) throws IOException {
		List<AdApp> adApps = new ArrayList<AdApp>();
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String name = reader.nextName();
				// Only the "apps" key is read and all other keys are skipped; if "apps" appears
				// twice, the entries of both arrays are appended in order.
				if (name.equals("apps")) {
					adApps.addAll(extractAdApps(reader));
				} else {
					reader.skipValue();
				}
			} catch (IOException | IllegalStateException e) {
				reader.skipValue();
				Log.e(TAG, "json readAppList: " + e.getMessage() + " "
						+ jsonContent);
			}
		}
		reader.endObject();
		return adApps;
	}

	private List<AdApp> extractAdApps(JsonReader reader) throws IOException {
		List<AdApp> adApps = new ArrayList<AdApp>();
		reader.beginArray();
		while (reader.hasNext()) {
			adApps.add(readAdApp(reader));
		}
		reader.endArray();
		return adApps;
	}

	private AdApp readAdApp(JsonReader reader) throws IOException {
		String name = "";
		String apk = "";
		String icon = "";
		// count stays 123 when the element has no "count" key or its value cannot be read as an
		// int; missing string fields stay empty.
		int count = 123;
		String desc = "";

		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String attr = reader.nextName();
				if (attr.equals("name")) {
					name = reader.nextString();
				} else if (attr.equals("apk")) {
					apk = reader.nextString();
				} else if (attr.equals("count")) {
					count = reader.nextInt();
				} else if (attr.equals("icon")) {
					icon = reader.nextString();
				} else if (attr.equals("desc")) {
					desc = reader.nextString();
				} else {
					reader.skipValue();
				}
			} catch (Exception e) {
				reader.skipValue();
			}
		}
		reader.endObject();
		return new AdApp(name, apk, icon, count, desc);
	}
}
