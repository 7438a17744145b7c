package com.melletec.changeface.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and its height-to-width ratio, which the camera sizes are matched against.
 */
public class DisplayUtil {

	public static Point getScreenMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static float getScreenRate(Context context) {
		Point p = getScreenMetrics(context);
		return (float) p.y / (float) p.x;
	}
}
