// Stand-in for the TAE SDK's taoke parameters.
package com.taobao.tae.sdk.model;

public class TaokeParams {
	public String pid;
}
