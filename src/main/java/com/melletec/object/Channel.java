/*
 * Describes one content tab and its paging state, starting at page 1 with 30 items per page, plus
 * a product list and a second list dupProduct tied to isExistDup.
 */
package com.melletec.object;

import java.util.ArrayList;
import java.util.List;

public class Channel
{
    public String title; // 宝宝
    public String url;
    public String type; // topic
    public int tabIndex;
    public int pageNum = 1;
    public int pageSize = 30;

    public boolean isExistDup = false;

    public List<Product> products = new ArrayList<Product>();
    public List<Product> dupProduct = new ArrayList<Product>();

}
