/*
 * Holds two host URL strings, male and female variants, through plain getters and setters; both
 * start null.
 */
package com.melletec.object;

public class HostUrl {

	private String maleUrl;

	private String femaleUrl;

	public String getMaleUrl() {
		return maleUrl;
	}

	public void setMaleUrl(String maleUrl) {
		this.maleUrl = maleUrl;
	}

	public String getFemaleUrl() {
		return femaleUrl;
	}

	public void setFemaleUrl(String femaleUrl) {
		this.femaleUrl = femaleUrl;
	}
}
