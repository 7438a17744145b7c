// Stand-in for ShareSDK's platform: a share answers "not shared" (onCancel).
package cn.sharesdk.framework;

public class Platform {

	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
	}

	public static class PlatformDb {
		public String getUserId() {
			return "";
		}
	}

	private final String mName;
	private PlatformActionListener mListener;

	public Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public PlatformDb getDb() {
		return new PlatformDb();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/**
	 * Posts nothing and, unlike ShareSDK, never reaches onComplete or onError.
	 */
	public void share(ShareParams params) {
		if (mListener != null) {
			mListener.onCancel(this, ACTION_SHARE);
		}
	}
}
