/*
 * Checks the main screen on a phone with NFC switched on. launch starts the app as device 10001
 * and takes the splash screen's intent, main builds the screen and completes speech engine setup,
 * and swipe delivers a card the way foreground dispatch does. Assertions then read the record
 * store, the CloudServer started once for the class, the last spoken text, toasts and visible view
 * texts. Tests that move the clock change the default time zone, which restoreZone puts back after
 * each test.
 */
package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import cloud.CloudServer;
import com.velderex.card.R;
import com.velderex.card.obj.CardRecord;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The main screen on a MOBILE device with the built-in NFC reader: check-in, its voice rules, dialling, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One server for all tests, opened in startCloud and closed in stopCloud.
	 */
	private static CloudServer cloud;
	/**
	 * The zone at construction, restored after each test because at changes the JVM-wide default.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private NfcAdapter nfc;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	@Before
	public void setUp() {
		nfc = nfcOn();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A phone with NFC hardware, switched on. */
	static NfcAdapter nfcOn() {
		// The NFC feature must be on before the adapter is fetched; enabling the adapter lets the
		// screen register foreground dispatch on resume.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(nfc).setEnabled(true);
		return nfc;
	}

	/** The launcher start as device 10001: the intent the splash screen opens the main screen with. */
	static Intent launch() {
		Start.app(10001);
		return shadowOf(Start.splash()).getNextStartedActivity();
	}

	/** The main screen built from that intent, its speech engine ready (Robolectric's never calls back itself). */
	static ActivityController<MainActivity> main(Intent next) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
		// Reports the engine ready, so the speech calls that follow reach the shadow's spoken
		// text.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return c;
	}

	/** A card on the phone: the foreground dispatch's intent filled with the tag, as Android sends it. */
	static void swipe(ActivityController<MainActivity> main, NfcAdapter nfc, int cardNo) {
		// Same layout as CameraActivityTest.tag: for 123456, bytes 0 and 1 come from 23456,
		// little-endian, and byte 2 is 1.
		byte[] id = { (byte) (cardNo % 100000), (byte) (cardNo % 100000 >> 8), (byte) (cardNo / 100000), 0 };
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
		// Starts from the intent saved in the PendingIntent the screen passed to
		// enableForegroundDispatch, so it works only while a resumed screen holds the dispatch;
		// the tag and its id are added as Android adds them.
		Intent intent = new Intent(shadowOf(shadowOf(nfc).getIntent()).getSavedIntent())
				.setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
		main.newIntent(intent);
	}

	static String spoken() {
		// Asks the latest engine, so after a replacement it reports the new engine's text.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	static String text(MainActivity main, int id) {
		View v = main.findViewById(id);
		// A view that is not VISIBLE reads as empty; texts gives one line per text, so results end
		// in a newline.
		return v.getVisibility() == View.VISIBLE ? Start.texts(v, new StringBuilder()).toString() : "";
	}

	@Test
	public void cardCheckIn() throws Exception {
		ActivityController<MainActivity> c = main(launch());
		MainActivity main = c.get();
		// onResume hands the foreground dispatch to the main screen
		assertSame(main, shadowOf(nfc).getEnabledActivity());
		swipe(c, nfc, 100001);

		List<CardRecord> records = main.app.getRecordDao().getRecordsByUser(1001);
		assertEquals(1, records.size());
		CardRecord record = records.get(0);
		assertEquals(1, record.getRecordType());
		assertEquals(100001, record.getCardNo());
		// Waits up to 5000 ms until the cloud's highest record for device 10001 is this record,
		// then returns that record's JSON.
		JSONObject sent = Start.await(() -> {
			JSONObject h = cloud.highestRecord("10001");
			return h != null && h.optInt("idx") == record.getIdx() ? h : null;
		}, 5000);
		assertEquals(1, sent.getInt("recordType"));
		assertEquals("100001", sent.getString("cardNo"));
		assertTrue(spoken(), spoken().startsWith("张小明同学"));
		assertEquals("张小明\n", text(main, R.id.text_student_name));
		assertEquals("一年级1班\n", text(main, R.id.text_student_grade));
		assertEquals("王丽\n", text(main, R.id.text_teacher));
		assertEquals("2\n", text(main, R.id.relation_count));
		// The relation pages fill after the check-in, so this polls up to 2000 ms until the pager
		// shows text.
		String pages = Start.await(() -> {
			String t = text(main, R.id.viewPager);
			return t.isEmpty() ? null : t;
		}, 2000);
		assertEquals("[爸爸] 张伟\n[妈妈] 刘芳\n", pages);
		assertEquals("100001\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(record.getCheckTime()) + "\n",
				text(main, R.id.layout_record_list));
		// the student's photo, loaded from the cloud
		Start.await(() -> ((ImageView) main.findViewById(R.id.image_student)).getDrawable() != null, 10000);
	}

	@Test
	public void unknownAndStoppedCards() {
		ActivityController<MainActivity> c = main(launch());
		MainActivity main = c.get();
		// 123456 is not in the data file: it is spoken and toasted as unregistered, with a bind
		// button and the card number shown.
		swipe(c, nfc, 123456);
		assertEquals("此卡尚未登记", spoken());
		assertEquals("此卡尚未登记", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_bind).getVisibility());
		assertEquals("卡号：123456\n", text(main, R.id.text_noBindCard));
		// 100004's user and 100005's card are stopped in the data; each gets its own message, and
		// neither is recorded.
		swipe(c, nfc, 100004);
		assertEquals("用户已停用", spoken());
		assertEquals("用户已停用", ShadowToast.getTextOfLatestToast());
		swipe(c, nfc, 100005);
		assertEquals("此卡已停用", spoken());
		assertEquals("此卡已停用", ShadowToast.getTextOfLatestToast());
		assertTrue(main.app.getRecordDao().getRecordsByCard(100004).isEmpty());
		assertTrue(main.app.getRecordDao().getRecordsByCard(100005).isEmpty());
	}

	/** A main screen whose clock reads hour:minute now (its time zone is moved so). */
	private static ActivityController<MainActivity> at(Intent next, int hour, int minute) {
		long day = 86400000L;
		// The offset is the target time of day minus the current UTC time of day, kept within one
		// day. At 20:00 UTC, for 07:00 it is (7 h - 20 h) % day = -13 h, so the local clock reads
		// 07:00.
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 3600000L + minute * 60000L
				- System.currentTimeMillis() % day) % day), "test"));
		return main(next);
	}

	@Test
	public void greetings() {
		Intent next = launch();
		// Each at builds a new main screen, whose resume takes the foreground dispatch, so swipe
		// reaches that screen.
		ActivityController<MainActivity> c = at(next, 7, 0);
		swipe(c, nfc, 100001);
		assertEquals("张小明同学早上好", spoken());
		// within SPEAK_TIME_PERIOD only the name, the marked 曾 read through pinyin_hanyu.txt as 增 (zēng)
		swipe(c, nfc, 100002);
		assertEquals("增小明", spoken());
		swipe(at(next, 10, 0), nfc, 100001);
		assertEquals("张小明同学上午好", spoken());
		swipe(at(next, 14, 0), nfc, 100003);
		assertEquals("Good Afternoon,Tom Smith", spoken());
		// helloVoice 1 (the default) says goodbye from 16:00
		ActivityController<MainActivity> late = at(next, 16, 30);
		swipe(late, nfc, 100001);
		assertEquals("张小明同学,再见", spoken());
		// Choice 0 keeps time-of-day greetings where choice 1 would say goodbye; the next screen
		// built reads it.
		late.get().app.getProps().setHelloVoice(0);
		swipe(at(next, 20, 0), nfc, 100001);
		assertEquals("张小明同学晚上好", spoken());
	}

	@Test
	public void tapToDial() {
		ActivityController<MainActivity> c = main(launch());
		MainActivity main = c.get();
		swipe(c, nfc, 100001);
		// Drops activities started earlier, so the next one taken is the dial intent from the
		// click.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.text_teacher).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800002001", dial.getDataString());
		// Waits up to 2000 ms for the relation pages, whose first title is the first relation's
		// name.
		Start.await(() -> text(main, R.id.viewPager).length() > 0, 2000);
		View relations = main.findViewById(R.id.viewPager);
		TextView dad = (TextView) relations.findViewById(R.id.relation_title);
		dad.performClick();
		dial = shadowOf(main).getNextStartedActivity();
		assertEquals("tel:13900001001", dial.getDataString());
		// the student has no number: the name does not dial
		main.findViewById(R.id.text_student_name).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void exitDialog() {
		MainActivity main = main(launch()).get();
		main.findViewById(R.id.button_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出提示", shadowOf(dialog).getTitle().toString());
		assertEquals("确定退出智慧考勤？", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancel only dismisses the dialog; the dismiss is awaited before checking that the screen
		// is still open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.await(() -> !dialog.isShowing(), 2000);
		assertFalse(main.isFinishing());
	}

	/** A speak that fails (the engine is gone) starts a new engine, which says the message once ready. */
	@Test
	public void speechEngineReplaced() {
		ActivityController<MainActivity> c = main(launch());
		TextToSpeech old = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Shutting the engine down makes the next speak fail, which makes the app build a new
		// engine.
		old.shutdown();
		swipe(c, nfc, 123456);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(tts != old);
		// The new engine's init is completed by hand; only then is the message spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("此卡尚未登记", spoken());
	}

	/** Closing the main screen releases the speech engine, then ends the process (refused here). */
	@Test
	public void destroyReleasesThenExits() {
		ActivityController<MainActivity> c = main(launch());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException carrying the status; checkPermission allows
		// everything else, so the old manager can be put back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		Throwable exit = null;
		try {
			// Destroy shuts the speech engine down and then exits; the exception may come wrapped,
			// so causes are walked below until the SecurityException.
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			exit = e;
		} finally {
			System.setSecurityManager(before);
		}
		while (exit != null && !(exit instanceof SecurityException)) {
			exit = exit.getCause();
		}
		assertEquals("exit 0", exit.getMessage());
		assertTrue(shadowOf(tts).isShutdown());
	}
}
