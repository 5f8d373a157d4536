/*
 * Robolectric tests of the About screen against a local stub cloud server, started once per class
 * from a JSON fixture. The first test opens About from the main screen's logo and checks the shown
 * figures, the serial copy, and a refresh that picks up a card bound meanwhile. The second test
 * checks the refresh messages for an unregistered serial and for a stopped server. The static
 * server is shared, so a test that stops it has to restart it.
 */
package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import cloud.CloudServer;
import com.velderex.card.R;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The About screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * Fixture data the stub server serves; the expected counts below come from it.
	 */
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

	/** The header logo opens About; copy puts the serial on the clipboard; refresh syncs again. */
	@Test
	public void aboutShowsCopiesAndRefreshes() throws Exception {
		MainActivity main = Start.main(10001);
		main.findViewById(R.id.text_header_logo).performClick();
		// Built from the intent the logo click launched, so About receives the same extras as in a
		// real launch.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("1.0", text(about, R.id.text_versionNumber));
		assertEquals("10001", text(about, R.id.text_serialNumber));
		assertEquals("示例小学", text(about, R.id.text_domainName));
		// Five counts in one assertion: users 8, grades 2, user cards 7, records 0, max records 0.
		assertEquals("8 2 7 0 0", text(about, R.id.text_userCount) + " " + text(about, R.id.text_gradeCount) + " "
				+ text(about, R.id.text_userCardCount) + " " + text(about, R.id.text_recordCount) + " " + text(about, R.id.text_maxRecord));
		// The shown port has to match the socket the app actually bound.
		assertEquals(String.valueOf(main.app.getSocketHandle().getLocalPort()), text(about, R.id.text_localPort));
		assertTrue(text(about, R.id.text_syncTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		about.findViewById(R.id.image_serialNo_copy).performClick();
		assertEquals("10001", ((ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("序列号已经复制到粘贴板", ShadowToast.getTextOfLatestToast());

		// meanwhile another device binds a card on the cloud: the refresh fetches it
		main.app.getSoapClient().bindCard("10002", 1006, 100006);
		about.findViewById(R.id.image_refresh).performClick();
		// the cloud is called off the main thread: the progress dialog shows meanwhile
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Waits for the success toast, since the sync runs off the main thread.
		Start.await(() -> "数据更新成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(progress.isShowing());
		// The card bound on the cloud at the step above raises the count from 7 to 8.
		assertEquals("8", text(about, R.id.text_userCardCount));
	}

	/** Refresh says why it cannot sync: not registered, or the cloud out of reach. */
	@Test
	public void refreshSaysWhyNot() throws Exception {
		// Serial 99999 is missing from the fixture, so the first refresh reports it as
		// unregistered.
		Start.app(99999).initData();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		View refresh = about.findViewById(R.id.image_refresh);
		refresh.performClick();
		Start.await(() -> "本序列号：99999尚未注册到云服务，请与星河的客服联系！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// With the server down, the next refresh cannot connect.
		cloud.stop();
		try {
			refresh.performClick();
			Start.await(() -> "数据更新失败，无法连接星河云服务！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		} finally {
			// Restarted in finally, so the class teardown and later tests still have a running
			// server.
			cloud = CloudServer.start(DATA);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
