// Stand-in for Umeng social's entity handed to callbacks (carries nothing here).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
