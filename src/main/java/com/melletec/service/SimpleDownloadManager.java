/*
 * Starts file downloads through the system DownloadManager into a subfolder of the public
 * Downloads directory and reacts when they finish, and also saves an ImageView's rendered bitmap
 * there as a JPEG. downLoad records each request in a URL-keyed map and tags the triggering view
 * with the same holder, and process checks that tag against the map before enqueuing. A broadcast
 * receiver registered in the constructor looks up the finished download's source URL in that map,
 * re-enables the view, marks the holder downloaded and then either opens the package installer or
 * shows a toast with the saved path. The receiver stays registered on the given context, and
 * getReceiver hands it out to callers.
 */
package com.melletec.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.readystatesoftware.notificationlog.Log;
import com.melletec.R;
import com.melletec.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleDownloadManager {
	protected final static String TAG = SimpleDownloadManager.class.getName();
	/**
	 * Shared by downLoad, process and the receiver; keyed by source URL, so a later download of
	 * the same URL from another view replaces the earlier holder.
	 */
	private Map<String, InfoHolder> mUrlMap = new ConcurrentHashMap<String, InfoHolder>();
	private String mDestDirName;
	private File mDestDir;
	private Context mCtx;
	private BroadcastReceiver mReceiver;

	/**
	 * @param ctx
	 *            上下文
	 */
	public SimpleDownloadManager(Context ctx) {
		// Relative path such as "Download/TutusoDownload", used both for mDestDir and for the path
		// shown in tips; process builds its destination from the same subfolder literal, so the
		// two must stay in step.
		this.mDestDirName = Environment.DIRECTORY_DOWNLOADS
				+ "/TutusoDownload";

		this.mDestDir = Environment
				.getExternalStoragePublicDirectory(this.mDestDirName);
		this.mCtx = ctx;
		// Each instance registers its own receiver on ctx at construction time.
		initDownlodedReceiver();

	}

	/**
	 * When this URL is already mapped to this same view the existing holder is reused, keeping its
	 * hasDownloaded flag, so a tap after completion only shows a toast; otherwise a fresh holder
	 * with hasDownloaded false replaces any earlier entry.
	 */
	public void downLoad(View view, String url, String filename,
			boolean needInstall) {
		if (this.mUrlMap.containsKey(url)
				&& this.mUrlMap.get(url).btnView == view) {
			process(view);
		} else {
			InfoHolder hoder = new InfoHolder();
			hoder.btnView = view;
			hoder.url = url;
			hoder.filename = filename;
			hoder.isNeedInstall = needInstall;
			hoder.hasDownloaded = false;
			this.mUrlMap.put(url, hoder);
			// process reads the holder back from this tag and only proceeds when it matches the
			// map entry for this view.
			view.setTag(R.id.simple_download_manager, hoder);
			process(view);
		}
	}

	/**
	 * Writes the view's drawing cache as a quality-100 JPEG into mDestDir, creating the folder if
	 * needed; if it can't be created only a toast is shown.
	 */
	public void save(ImageView image, String filename) {
		if (!isFolderExist(mDestDir)) {
			Toast.makeText(this.mCtx,
					this.mCtx.getString(R.string.downloading_no_dir),
					Toast.LENGTH_SHORT).show();
		} else {
			FileOutputStream fos = null;
			try {
				image.setDrawingCacheEnabled(true);

				// Replaces the extension with ".jpg": "photo.png" gives pos 5 and "photo.jpg";
				// "photo" has no dot, so pos becomes 5 and the result is also "photo.jpg".
				int pos = filename.lastIndexOf('.');
				if (pos == -1)
					pos = filename.length();
				filename = filename.substring(0, pos) + ".jpg";
				Bitmap bitmap = image.getDrawingCache();

				File destfile = new File(this.mDestDir, filename);
				// On a name clash a random number from 0 to 999 is appended to the base, e.g.
				// "photo417.jpg"; pos still marks the end of the original base because the new
				// name starts with it.
				if (destfile.exists()) {
					filename = filename.substring(0, pos) + (int) (Math.random() * 1000)
							+ ".jpg";
					destfile = new File(this.mDestDir, filename);
				}
				destfile.createNewFile();
				fos = new FileOutputStream(destfile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				showTip(this.mCtx.getString(R.string.downloading_end)
						+ File.separator + this.mDestDirName + File.separator
						+ filename);
			} catch (Exception ex) {
				// Any failure while writing, including a null drawing cache, is only logged; no
				// toast is shown.
				Log.e(TAG, "save image view :" + ex.getMessage());
			} finally {
				// Runs whether or not writing succeeded, so the stream opened above is always
				// handed to close.
				MiscUtil.close(fos);
			}
		}
	}

	public BroadcastReceiver getReceiver() {
		return this.mReceiver;
	}

	private void initDownlodedReceiver() {
		if (this.mReceiver == null) {
			// Runs for every ACTION_DOWNLOAD_COMPLETE broadcast on the device, so it filters by
			// URL against mUrlMap before acting.
			this.mReceiver = new android.content.BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
						// getRemoteUri yields null unless the download's status is successful, so
						// a failed download leaves the view disabled and its holder unchanged.
						Uri remoteUri = getRemoteUri(intent);
						String url = remoteUri == null ? null : remoteUri.toString();
						// Matches the DownloadManager's stored COLUMN_URI string exactly against
						// the URL string used as the map key.
						if (url != null && mUrlMap.containsKey(url)) {
							InfoHolder itemHolder = mUrlMap.get(url);
							itemHolder.btnView.setEnabled(true);
							itemHolder.hasDownloaded = true;
							if (itemHolder.isNeedInstall) {
								// Installs from the local file URI of the finished download, not
								// from the remote URL.
								installApk(getUriForDownloadedFile(intent));
							} else {
								showTip(mCtx.getString(R.string.downloading_end)
										+ File.separator + mDestDirName
										+ File.separator + itemHolder.filename);
							}
						}
					}
				}
			};
			// The filter admits only the completion action, so the action check in onReceive is a
			// second guard.
			mCtx.registerReceiver(this.mReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private void showTip(String tips) {
		Toast.makeText(this.mCtx, tips, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up the download by the id in the broadcast (0 if absent) and returns its source URI
	 * only when the status column is STATUS_SUCCESSFUL; no row, another status or an exception all
	 * give null.
	 */
	private Uri getRemoteUri(Intent intent) {
		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		DownloadManager dm = (DownloadManager) mCtx
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = dm.query(query);
		String uriString;
		try {
			if (c.moveToFirst()) {
				int columnIndex = c
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					uriString = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_URI));
					return Uri.parse(uriString);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "" + ex.getMessage());
		} finally {
			MiscUtil.close(c);
		}
		return null;

	}

	/**
	 * From HONEYCOMB on the DownloadManager resolves the local URI itself; below that the same
	 * success check is done by hand and COLUMN_LOCAL_URI is read. Null when nothing matches.
	 */
	private Uri getUriForDownloadedFile(Intent intent) {
		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		Uri fileUri = null;
		DownloadManager dm = (DownloadManager) mCtx
				.getSystemService(Context.DOWNLOAD_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fileUri = dm.getUriForDownloadedFile(downloadId);
		} else {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = dm.query(query);
			String uriString;
			try {
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c
							.getInt(columnIndex)) {
						uriString = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						return Uri.parse(uriString);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "getUriForDownloadedFile: " + ex.getMessage());
			} finally {
				MiscUtil.close(c);
			}
		}
		return fileUri;
	}

	private void installApk(Uri file) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		// This MIME type makes ACTION_VIEW open the system package installer for the file.
		install.setDataAndType(file, "application/vnd.android.package-archive");
		mCtx.startActivity(install);
	}

	/**
	 * True when the directory exists or mkdirs creates it; false when creation fails, e.g. when a
	 * plain file already sits at that path.
	 */
	private boolean isFolderExist(File file) {
		// create dir to Download folder.
		if (!file.exists() || !file.isDirectory()) {
			return file.mkdirs();
		} else {
			return true;
		}
	}

	/**
	 * just do downloading.
	 * 
	 * @param view
	 *            the view of event worker.
	 */
	private void process(View view) {
		Context appCtx = view.getContext();
		InfoHolder item = (InfoHolder) view.getTag(R.id.simple_download_manager);
		// Proceeds only when the view carries a holder whose URL is still in the map and whose
		// view is this one.
		if (item != null && this.mUrlMap.containsKey(item.url)
				&& item.btnView == view) {
			if (!isFolderExist(this.mDestDir)) {
				Toast.makeText(appCtx,
						appCtx.getString(R.string.downloading_no_dir),
						Toast.LENGTH_SHORT).show();
			} else if (item.hasDownloaded) {
				// After completion a tap just repeats the filename in a toast instead of
				// downloading again.
				Toast.makeText(
						appCtx,
						appCtx.getString(R.string.downloading_end)
								+ item.filename, Toast.LENGTH_SHORT).show();
			} else {
				DownloadManager dm = (DownloadManager) appCtx
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// Disabled here and re-enabled only by the receiver on a successful completion.
				item.btnView.setEnabled(false);
				Uri uri = Uri.parse(item.url);
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
						"TutusoDownload/" + item.filename);
				req.allowScanningByMediaScanner();
				req.setVisibleInDownloadsUi(true);
				req.setTitle(item.filename);
				// The returned id is not kept; completion is matched later by URL instead.
				dm.enqueue(req);
				Toast.makeText(
						appCtx,
						appCtx.getString(R.string.downloading_begin)
								+ item.filename, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Per-download state shared by mUrlMap, the view's tag and the receiver; the flags are boxed
	 * Booleans set when the holder is created.
	 */
	private class InfoHolder {
		public View btnView;
		public String url;
		public String filename;
		public Boolean isNeedInstall;
		public Boolean hasDownloaded;
	}
}
