/*
 * Holds one banner entry as public string fields, including the skip flag, image and link.
 */
package com.melletec.object;

public class Banner {
    public String date;
    public String skip; // 是否跳转到详情页(value=0 or 1)
    public String title;
    public String __v;
    public String img;
    public String _id;
    public String url;
}
