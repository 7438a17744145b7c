// Stand-in for Umeng social's share content (text, title, target url, image).
package com.umeng.socialize.media;

public class SimpleShareContent {

	public String text;
	public String title;
	public String targetUrl;
	public UMImage image;

	public void setShareContent(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}
}
