package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.ProgressBar;
import cloud.CloudServer;
import com.velderex.card.R;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start, its failure dialog, and the copyright / upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private static final File DATA = new File("stubs/cloud/data.json");
	private static CloudServer cloud;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = CloudServer.start(DATA);
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	/** The launcher shows the device, syncs, and goes on to the main screen. */
	@Test
	public void startShowsDeviceThenMain() {
		MyApplication app = Start.app(10001);
		SplashActivity splash = Start.splash();
		String texts = Start.texts(splash.getWindow().getDecorView(), new StringBuilder()).toString();
		assertTrue(texts, texts.contains("V1.0\n") && texts.contains("使用单位：") && texts.contains("设备编号：10001\n")
				&& texts.contains("设备型号：" + Build.MODEL + "\n"));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals("示例小学", app.getProps().getDomainName());
		assertEquals(8, app.getRecordDao().getUserCount());
	}

	/** confirmExit: each failure says why; 退出 closes, 确认 goes on to the main screen. */
	@Test
	public void startFailuresAskWhetherToGoOn() throws Exception {
		MyApplication app = Start.app(99999);
		File db = app.getDatabasePath("card_record");
		assertTrue(db.mkdirs()); // a folder where the database should be: it cannot be opened
		SplashActivity splash = failedStart("本地服务初始化失败，是否继续使用爱上学考勤？", AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(db.delete());

		splash = failedStart("本序列号：99999尚未注册到云服务，是否继续使用爱上学考勤？", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		cloud.stop();
		try {
			failedStart("无法连接禾木云服务，是否离线使用爱上学考勤？", AlertDialog.BUTTON_POSITIVE);
		} finally {
			cloud = CloudServer.start(DATA);
		}
	}

	/** button_splash opens the copyright screen; upgrade -> notice -> download with progress -> installer. */
	@Test
	public void upgradeDownloadsAndInstalls() {
		MainActivity main = Start.main(10001);
		main.findViewById(R.id.button_splash).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("isSplash", true));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		assertTrue(Start.texts(splash.getWindow().getDecorView(), new StringBuilder()).toString().contains("使用单位：示例小学\n"));
		ShadowAlertDialog.reset();
		splash.findViewById(R.id.button_app_upgrade).performClick();
		AlertDialog notice = Start.await(ShadowAlertDialog::getLatestAlertDialog, 10000);
		assertEquals("检测到新版本，立即更新吗？", shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		downloadsAndInstalls(splash);
	}

	/** With no newer version the upgrade says so; the download button downloads all the same. */
	@Test
	public void noUpdateSaysSoButDownloadStillDownloads() {
		Start.app(10001);
		cloud.setVersionCode(1);
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
					new Intent().putExtra("isSplash", false)).setup().get();
			splash.findViewById(R.id.button_app_upgrade).performClick();
			Start.await(() -> "已经是最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()), 10000);
			splash.findViewById(R.id.button_app_download).performClick();
			downloadsAndInstalls(splash);
		} finally {
			cloud.setVersionCode(2);
		}
	}

	/** Starts from the launcher, expects the dialog with this message and taps the button. */
	private static SplashActivity failedStart(String message, int button) {
		ShadowAlertDialog.reset();
		SplashActivity splash = Start.splash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return splash;
	}

	/** The download dialog fills its bar, then the installer is asked to install the downloaded APK. */
	private static void downloadsAndInstalls(SplashActivity splash) {
		AlertDialog download = Start.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && "正在更新".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
		}, 10000);
		Intent install = Start.await(() -> shadowOf(splash).getNextStartedActivity(), 10000);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(65536, new File(install.getData().getPath()).length());
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
	}
}
