package com.melletec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melletec.lib.TutusoSpiceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * The host's part of a run, as Android would do it: the stand-in server, the app's Robospice
 * service answering bindService, starting the activity an intent names, the main looper's time,
 * and a picture of a screen.
 */
public final class Host {
	private Host() {
	}

	public static void startServer() {
		try {
			StandInServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric binds a null binder unless told which service answers: the app's own one. Also
	 * sets up the native graphics' JNI class references on the main thread: an image loader thread
	 * doing it first while interrupted (a recycled grid cell) fails to find them and aborts the JVM.
	 */
	public static void bindSpiceService() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Application app = RuntimeEnvironment.getApplication();
		TutusoSpiceService service = Robolectric.buildService(TutusoSpiceService.class).create().get();
		Intent intent = new Intent(app, TutusoSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TutusoSpiceService.class), service.onBind(intent));
	}

	/** Runs the main looper (and lets background work finish) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activities started here in this test's application, the last on top. */
	private static final List<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();

	/**
	 * Starts the activity that the intent names, as the system would, and shows it. A singleTask
	 * activity that is running and not finishing is brought forward instead: what is on top is
	 * paused, and it gets the intent (onNewIntent) and is resumed.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		sStarted.removeIf(c -> c.get().getApplication() != app || c.get().isDestroyed());
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				for (int i = 0; i < sStarted.size(); i++) {
					ActivityController<T> running = (ActivityController<T>) sStarted.get(i);
					if (running.get().getClass() == cls && !running.get().isFinishing()) {
						for (ActivityController<?> top : sStarted) {
							if (top.get().isResumed()) {
								top.pause();
							}
						}
						sStarted.add(sStarted.remove(i));
						return running.newIntent(intent).resume().get();
					}
				}
			}
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			sStarted.add(controller);
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static File screenshot(Activity activity, String name) {
		View decor = activity.getWindow().getDecorView();
		int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
		int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File out = new File(dir, name + ".png");
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out;
	}
}
