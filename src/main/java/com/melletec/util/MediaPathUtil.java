package com.melletec.util;

import android.net.Uri;
import android.os.Environment;

import com.readystatesoftware.notificationlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaPathUtil {
	public static final int UPLOAD_PIC_MAX_WH = 400;
	/* Intent传递参数 */
	public static final String EXTRA_IMAGE_URI = "image_uri";

	/** Create a file path for saving an image */
	public static String getOutputMediaFilePath() {
		return getOutputMediaFilePath("");
	}

	/**
	 * sType names a subfolder under Pictures, or under the data directory when external storage is
	 * not mounted. Returns null when that folder cannot be created.
	 */
	public static String getOutputMediaFilePath(String sType) {
		File mediaStorageDir;
		String state = Environment.getExternalStorageState();
		// To be safe, you should check that the SDCard is mounted before using
		// it
		/* No external media storage, fallback to local memory */
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					sType);
		} else {
			/* 保存到内存 */
			mediaStorageDir = new File(Environment.getDataDirectory(), sType);
		}
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		/* 如果目录不存在则新建目录 */
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("melletec", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String mediaFileName = mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg";

		/* 将创建的文件名返回 */
		return mediaFileName;
	}

	public static Uri getOutputMediaFileUri(String sType) {
		/* get the file path which you want to save */
		String path = getOutputMediaFilePath(sType);

		/* convert Path file to URI */
		return Uri.parse("file://" + path);
	}

}
