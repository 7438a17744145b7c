package com.melletec.object;

/**
 * Plain holder; every field is a public String, null until assigned.
 */
public class User {
    public String platformName; // 注册方式
    public String platformId; // app 后台识别的唯一确定
    public String name; // 姓名
    public String sidCookie; // _sid pt 整体对象，JSON 格式
    public String nick;
    public String avatar;
}
