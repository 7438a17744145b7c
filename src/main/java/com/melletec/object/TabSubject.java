package com.melletec.object;

/**
 * One topic of the topic list.
 */
public class TabSubject {
	public String title;
	public String img;
	public String time;
	public String url;

	public String getUrl() {
		return url;
	}

	public String getImg() {
		return img;
	}
}
