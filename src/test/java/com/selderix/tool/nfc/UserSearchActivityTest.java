/*
 * Robolectric tests for picking a user through the search screen opened from the main screen,
 * against a stub cloud server started once for the class. The pick helper opens UserSearchActivity
 * from the intent the main screen started, searches, taps a result row and hands the result intent
 * back to the main screen by hand. The first test then checks in the picked user by hand and waits
 * for that record on the cloud. The second binds a swiped unknown card to the picked user and
 * checks that the card then checks her in.
 */
package com.selderix.tool.nfc;

import static com.selderix.tool.nfc.MainActivityTest.launch;
import static com.selderix.tool.nfc.MainActivityTest.main;
import static com.selderix.tool.nfc.MainActivityTest.swipe;
import static com.selderix.tool.nfc.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;
import cloud.CloudServer;
import com.velderex.card.R;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** User search from the main screen: show and check in by hand, and bind an unknown card to the picked user. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchActivityTest {

	/**
	 * One stub cloud for the whole class; the hand check-in test polls it for the record the
	 * device uploaded.
	 */
	private static CloudServer cloud;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	/** Clicks the view, searches the screen it opens for name, picks the row showing row, hands the result back. */
	private static Intent pick(MainActivity main, int view, String name, String row) {
		main.findViewById(view).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class, started).setup().visible().get();
		((EditText) search.findViewById(R.id.edittext_search_name)).setText(name);
		search.findViewById(R.id.btn_select).performClick();
		// Runs the main-thread work posted by the select button, so the list holds the search
		// results before a row is clicked.
		ShadowLooper.idleMainLooper();
		shadowOf((ListView) search.findViewById(R.id.listView)).clickFirstItemContainingText(row);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// Robolectric does not deliver activity results by itself, so the search's result intent
		// is passed to the main screen against the intent that started the search.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		return started;
	}

	/**
	 * Fails the test unless the user has exactly one record, so a second stored record shows up as
	 * an error.
	 */
	private static CardRecord onlyRecord(RecordDao dao, int userId) {
		List<CardRecord> records = dao.getRecordsByUser(userId);
		assertEquals(1, records.size());
		return records.get(0);
	}

	@Test
	public void searchAndCheckInByHand() throws Exception {
		MainActivityTest.nfcOn();
		MainActivity main = main(launch()).get();
		pick(main, R.id.text_search_user, "zengxiaoming", "曾(zēng)小明");
		assertEquals("曾(zēng)小明\n", text(main, R.id.text_student_name));
		// No record exists yet, so the single record found later comes from the hand button alone.
		assertTrue(main.app.getRecordDao().getRecordsByUser(1002).isEmpty());

		main.findViewById(R.id.button_hand).performClick();
		CardRecord record = onlyRecord(main.app.getRecordDao(), 1002);
		assertEquals(15, record.getRecordType());
		// The upload runs in the background; this polls for up to 5 s until the cloud's highest
		// record for device 10001 has the local record's idx.
		JSONObject sent = Start.await(() -> {
			JSONObject h = cloud.highestRecord("10001");
			return h != null && h.optInt("idx") == record.getIdx() ? h : null;
		}, 5000);
		assertEquals(15, sent.getInt("recordType"));
		assertEquals(1002, sent.getInt("userId"));
		// The spoken greeting starts with 增小明, not with the 曾(zēng) form shown on screen.
		assertTrue(MainActivityTest.spoken(), MainActivityTest.spoken().startsWith("增小明同学"));
	}

	@Test
	public void bindUnknownCard() {
		NfcAdapter nfc = MainActivityTest.nfcOn();
		ActivityController<MainActivity> c = main(launch());
		MainActivity main = c.get();
		swipe(c, nfc, 123456);
		Intent started = pick(main, R.id.button_bind, "孙小美", "孙小美");
		// The main screen put the swiped card number 123456 into the search intent as bindCardNo.
		assertEquals(123456, started.getIntExtra("bindCardNo", 0));
		Start.await(() -> "已经将卡号：123456 绑定到用户：孙小美".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("孙小美\n", text(main, R.id.text_student_name));
		assertEquals(1006, main.app.getRecordDao().getUserByCardNo(123456).getId());

		// the card now checks her in
		swipe(c, nfc, 123456);
		CardRecord record = onlyRecord(main.app.getRecordDao(), 1006);
		assertEquals(1, record.getRecordType());
		assertEquals(123456, record.getCardNo());

		// a user this device does not know: said at once, before any bind
		swipe(c, nfc, 123457);
		main.findViewById(R.id.button_bind).performClick();
		// No search screen is built here: a hand-made result with the string user id 9999 and card
		// 123457 goes straight to the main screen.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("userId", "9999").putExtra("bindCardNo", 123457));
		assertEquals("选定的用户不存在", ShadowToast.getTextOfLatestToast());
	}
}
