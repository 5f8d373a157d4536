package com.selderix.tool.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app the way the launcher does, on the device the test names. */
public final class Start {

	private Start() {
	}

	private static MyApplication last;

	/**
	 * The application, (re)created with this serial number in the "options" settings. The UDP socket
	 * of the previous test's application is closed, so its heartbeats no longer reach this test's cloud.
	 */
	public static MyApplication app(int serialNo) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		if (last != null && last != app && last.getSocketHandle() != null) {
			last.getSocketHandle().close();
		}
		last = app;
		app.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putInt("serialNo", serialNo).commit();
		app.onCreate();
		return app;
	}

	/** Runs the main looper until the supplier gives a value (background work goes on meanwhile). */
	public static <T> T await(Supplier<T> value, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			T t = value.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts SplashActivity from the launcher and waits until it goes on to the next activity or shows a dialog. */
	public static SplashActivity splash() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velderex.card", SplashActivity.class.getName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		await(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
		return splash;
	}

	/** The launcher start through to the main screen, as a registered device. */
	public static MainActivity main(int serialNo) {
		app(serialNo);
		SplashActivity splash = splash();
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError("start stopped: " + shadowOf(dialog).getMessage());
		}
		return Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
	}

	/** Every text shown on the screen, in layout order. */
	public static StringBuilder texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Draws the activity's window into target/screenshots/NAME.png (needs native graphics). */
	public static File screenshot(android.app.Activity a, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File("target/screenshots/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return out;
	}
}
