package com.melletec.object;

/**
 * One entry of the sales row: title, search url, picture and title colour.
 */
public class SaleData {
	public String title;
	public String url;
	public String imgUrl;
	public String imgRGB;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setImgRGB(String imgRGB) {
		this.imgRGB = imgRGB;
	}
}
