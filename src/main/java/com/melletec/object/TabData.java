/*
 * Groups three tab lists: main channel tabs, recommendation channel tabs and sale entries. The
 * fields are public and also have accessors, so both routes reach the same lists. Each list is
 * null until assigned.
 */
package com.melletec.object;

import java.util.List;

public class TabData {

    public List<Channel> mainTab; // 顶部分类（宝宝、美鞋等，可左右滑动）
    public List<Channel> recTab; // 个人推荐
    public List<SaleData> saleTab;

    public List<SaleData> getSaleTab() {
		return saleTab;
	}
	public void setSaleTab(List<SaleData> saleTab) {
		this.saleTab = saleTab;
	}
	public List<Channel> getMainTab() {
		return mainTab;
	}
	public void setMainTab(List<Channel> mainTab) {
		this.mainTab = mainTab;
	}
	public List<Channel> getRecTab() {
		return recTab;
	}
	public void setRecTab(List<Channel> recTab) {
		this.recTab = recTab;
	}

}
