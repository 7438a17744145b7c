/*
 * Holds one picture's id and six size URLs and carries them between Android components as a
 * Parcelable. writeToParcel writes the id and then the strings in constructor order, and CREATOR
 * reads them back in that same order into the seven-argument constructor, so the two must change
 * together. The two-argument constructor gives every size the same URL. extractShortFileName is a
 * static helper that needs no instance.
 */
package com.melletec.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product picture in its sizes. The field names are those of the server's JSON.
 */
public class Image implements Parcelable {
	private int id;
	private String url;
	private String thumbUrl;
	private String smallUrl;
	private String bigUrl;
	private String largeUrl;
	private String smallerUrl;

	public Image(int id, String url, String thumbUrl, String smallUrl, String bigUrl,
			String largeUrl, String smallerUrl) {
		this.id = id;
		this.url = url;
		this.thumbUrl = thumbUrl;
		this.smallUrl = smallUrl;
		this.bigUrl = bigUrl;
		this.largeUrl = largeUrl;
		this.smallerUrl = smallerUrl;
	}

	/**
	 * One url for every size.
	 */
	public Image(int id, String url) {
		// Every size getter then returns this one URL until setUrl or setSmallerUrl changes a
		// single field.
		this(id, url, url, url, url, url, url);
	}

	/**
	 * The last path segment of the url, without its query, e.g. "a.jpg" for "http://h/p/a.jpg?x=1".
	 */
	public static String extractShortFileName(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		if (q >= 0) {
			url = url.substring(0, q);
		}
		// With no slash, lastIndexOf gives -1 and the +1 makes it 0, so the whole string comes
		// back; a URL ending in '/' gives "".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public String getSmallerUrl() {
		return smallerUrl;
	}

	public void setSmallerUrl(String smallerUrl) {
		this.smallerUrl = smallerUrl;
	}

	public int describeContents() {
		// No file descriptors are written into the parcel, so no content flags are set.
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(url);
		out.writeString(thumbUrl);
		out.writeString(smallUrl);
		out.writeString(bigUrl);
		out.writeString(largeUrl);
		out.writeString(smallerUrl);
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads fill url, thumbUrl, smallUrl,
			// bigUrl, largeUrl and smallerUrl in the order writeToParcel wrote them.
			return new Image(in.readInt(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
