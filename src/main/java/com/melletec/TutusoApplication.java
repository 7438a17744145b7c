/*
 * Sets up process-wide services when the app starts and keeps a little shared state for
 * activities. onCreate registers with MiPush and adjusts topic subscriptions and the device alias,
 * but only in the main process. It then routes the push SDK's log output to the notification log,
 * hands the application context to TutusoConfig, and configures the global ImageLoader. The gender
 * field is a cache that TutusoConfig fills from preferences on first read. The parent stack lets
 * activities record which screen, with which extras, to return to.
 */
package com.melletec;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.readystatesoftware.notificationlog.Log;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.melletec.util.DevicesUtil;

import java.util.List;
import java.util.Stack;

public class TutusoApplication extends Application {


	/**
	 * Pairs an activity class with the extras to start it with, as one entry of the parent stack.
	 */
	public class ClassWithData {

        private Class<?> clazz;
        private Bundle extras;

        public ClassWithData(Class<?> clazz, Bundle extras) {
                this.clazz = clazz;
                this.extras = extras;
        }

        public Class<?> getClazz() {
                return clazz;
        }

        public Bundle getExtras() {
                return extras;
        }

        public void setClazz(Class<?> clazz) {
                this.clazz = clazz;
        }

        public void setExtras(Bundle extras) {
                this.extras = extras;
        }
    }

	public static final String TAG = "com.melletec";

    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";

    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";



    /**
     * Last in, first out: popParentActivity returns the most recently pushed parent first.
     */
    private Stack<ClassWithData> m_ParentStack = new Stack<ClassWithData>();
    
    /**
     * -1 means not loaded yet. On its first call, TutusoConfig.getGender replaces it with the
     * stored value, or with 1001 when nothing valid is stored.
     */
    private int m_nGender = -1;//1001-female-女 1002-male-男 -1 默认值

	private Bundle mGlobalVars = new Bundle();

	/**
	 * Returned by reference, so every caller reads and writes the same bundle for the life of the
	 * process.
	 */
	public Bundle getGlobalVars()
	{
		return mGlobalVars;
	}

	public int GetGender(){
		return m_nGender;
	}
	public void SetGender(int gender){
		m_nGender = gender;
	}

	public void pushParentActivity(Class<?> clazz, Bundle extras){
		m_ParentStack.push( new ClassWithData(clazz, extras));
	}
	
	public ClassWithData popParentActivity(){
		// Returns null instead of letting Stack.pop throw EmptyStackException when nothing was
		// pushed.
		if( m_ParentStack.isEmpty())
		{
			return null;
		}
		return m_ParentStack.pop();
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
        // onCreate runs in every process the app starts, so push registration, subscriptions and
        // alias changes are limited to the main process.
        if(shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
            //小米推送
            MiPushClient.subscribe(getApplicationContext(), "twoonezero", null);
            MiPushClient.subscribe(getApplicationContext(), "zuimei", null);
            MiPushClient.subscribe(getApplicationContext(), "threezerozero", null);
            MiPushClient.unsubscribe(getApplicationContext(), "oneonetwo", null);
            MiPushClient.unsubscribe(getApplicationContext(), "souyi", null);
            MiPushClient.unsubscribe(getApplicationContext(), "onefourzero", null);
            // The alias is first removed under the bare IMEI, then set under the same IMEI with a
            // fixed prefix.
            MiPushClient.unsetAlias(getApplicationContext(), DevicesUtil.getDevicesIMEI(this), null);
            MiPushClient.setAlias(getApplicationContext(),"threezerozero"+ DevicesUtil.getDevicesIMEI(this),null);
        }


        // Forwards MiPush SDK logging to the notification log under the app tag; the tag the SDK
        // supplies is ignored.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("com.melletec", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("com.melletec", content);
            }
        };
        Logger.setLogger(this, newLogger);


        // Must run before any TutusoConfig method is used, since those methods read the context
        // stored here.
        TutusoConfig.init(getApplicationContext());

		// White placeholders show while loading, for empty URIs and on failure. RGB_565 stores 2
		// bytes per pixel instead of 4, and power-of-two sampling decodes large images at 1/2, 1/4
		// and so on of their size. The Handler is created here on the main thread, so display work
		// is posted to the main looper.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.white).
						showImageForEmptyUri(R.color.white).
						showImageOnFail(R.color.white).
						resetViewBeforeLoading(false).
						cacheInMemory(true).
						cacheOnDisk(true).
						extraForDownloader(null).
						considerExifParams(false).
						imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
						bitmapConfig(Bitmap.Config.RGB_565).
						displayer(new SimpleBitmapDisplayer()).
						handler(new Handler()).
						build();
		// Worker threads run at priority 6, which is NORM_PRIORITY 5 plus 1.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.threadPriority(Thread.NORM_PRIORITY + 1)
				.build();

        ImageLoader.getInstance().init(config);
	}
    /**
     * Checks each running process for one whose pid equals this one's and whose name equals the
     * package name, which is the main process's name. Returns true only for that match.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
