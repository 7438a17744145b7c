package com.melletec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageUtil {

	/**
	 * Writes the bitmap to dir/name.ext, creating dir; "png" gives a PNG, anything else a JPEG.
	 * Returns the file's path, or null when it could not be written.
	 */
	public static String saveBitmap(String dir, Bitmap bitmap, String name, String ext) {
		if (bitmap == null) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name + "." + ext);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			Bitmap.CompressFormat format = "png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			if (!bitmap.compress(format, 100, fos)) {
				return null;
			}
			fos.flush();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			MiscUtil.close(fos);
		}
	}

	/**
	 * Scales the bitmap by the given factors, e.g. 2, 2 doubles it.
	 */
	public static Bitmap zoomImage(Bitmap bitmap, float scaleWidth, float scaleHeight) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales the bitmap to the given width and height in pixels.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float width, float height) {
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width)),
				Math.max(1, Math.round(height)), true);
	}

	/**
	 * Decodes a camera picture (JPEG bytes).
	 */
	public static Bitmap makeBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Mirror image (left and right swapped).
	 */
	public static Bitmap convertBmp(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Decodes the file so that its longest edge is at most maxEdge pixels.
	 */
	public static Bitmap getBitmapFromFileEdgeLimited(String path, int maxEdge) throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int edge = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		while (edge / (sample * 2) >= maxEdge) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (edge > maxEdge) {
			float s = maxEdge / (float) edge;
			Bitmap scaled = zoomBitmap(bitmap, bitmap.getWidth() * s, bitmap.getHeight() * s);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * Returns the path of an upright copy of the picture, turned by its EXIF orientation, or the
	 * path itself when it needs no turn or cannot be read.
	 */
	public static String getRotateImage(String path) {
		int degree;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				return path;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				return path;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			String name = new File(path).getName();
			int dot = name.lastIndexOf('.');
			String out = saveBitmap(System.getProperty("java.io.tmpdir"), rotated,
					"rotate_" + (dot > 0 ? name.substring(0, dot) : name), "jpg");
			return out == null ? path : out;
		} catch (Throwable e) {
			return path;
		}
	}
}
