/*
 * Exercises the settings screen on each device kind, chosen by the model string or, for BIGPAD, by
 * a FIFO at /dev/ttyS2 while the app starts. main starts the app for a serial and keeps the
 * controller. open clicks text_options, pauses the main screen and builds PreferenceActivity from
 * the started intent, so main.resume afterwards lets the main screen read the saved settings.
 * sections, checked, choose and click read and drive the screen, and click idles the main looper
 * so posted work runs. Saved values are then checked on CardProperties, in speech through swipe,
 * and on a fresh main screen built from the same intent.
 */
package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import cloud.CloudServer;
import com.velderex.card.R;
import com.velderex.card.utils.CardProperties;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, on MOBILE, PAD, TV and BIGPAD. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	/**
	 * A serial port path whose presence at start-up marks the device a BIGPAD, so it is deleted
	 * right after that test starts and again after all tests.
	 */
	private static final File TTY = new File("/dev/ttyS2");
	private static CloudServer cloud;
	/**
	 * Restored after each test because the mobile test moves the default time zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		TTY.delete();
		cloud.stop();
	}

	@After
	public void clock() {
		TimeZone.setDefault(zone);
	}

	/** As Start.main, but keeps the controller for the pause and resume around the settings; speech ready. */
	private static ActivityController<MainActivity> main(int serialNo) {
		Start.app(serialNo);
		Intent next = shadowOf(Start.splash()).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return main;
	}

	/** text_options on the main screen; the main screen pauses while the settings show. */
	private static PreferenceActivity open(ActivityController<MainActivity> main) {
		main.get().findViewById(R.id.text_options).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pauses as Android would when another screen opens, so a later resume runs the main
		// screen's settings reload.
		main.pause();
		return Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
	}

	/** The names of the sections shown, in screen order. */
	private static String sections(Activity a) {
		StringBuilder sb = new StringBuilder();
		// Fixed screen order. A layout counts only when VISIBLE, and its resource entry name
		// without _layout is its section name, so hello_voice_layout gives hello_voice.
		for (int id : new int[] { R.id.school_style_layout, R.id.hello_voice_layout, R.id.user_voice_layout,
				R.id.school_user_layout, R.id.swing_card_mode_layout, R.id.camera_enable_layout, R.id.camera_rotate_layout,
				R.id.camera_size_layout, R.id.bluetooth_mode_layout, R.id.body_temp_layout, R.id.grade_layout }) {
			if (a.findViewById(id).getVisibility() == View.VISIBLE) {
				sb.append(a.getResources().getResourceEntryName(id).replace("_layout", "")).append(' ');
			}
		}
		return sb.toString().trim();
	}

	private static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		// Runs whatever the clicks posted to the main thread before the test reads state.
		ShadowLooper.idleMainLooper();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/** Card 100001 (张小明, 一年级1班) at the built-in NFC reader; gives what is spoken. */
	private static String swipe(ActivityController<MainActivity> main) {
		// Id {1, 0, 1, 0} is card 100001 in the app's layout (low five digits in bytes 0 and 1,
		// the rest in byte 2); the tag carries no techs and comes as a plain tag discovery.
		Tag tag = Tag.createMockTag(new byte[] { 1, 0, 1, 0 }, new int[0], new Bundle[0], 0);
		main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		ShadowLooper.idleMainLooper();
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	@Test
	public void mobileSettingsSaveAndTheMainScreenReadsThemOnResume() {
		// 20:00 here: the default greeting choice (helloVoice 1) would say goodbye
		long day = 86400000L;
		// The offset is 20:00 minus the current UTC time of day, kept within one day, so the clock
		// reads 20:00.
		TimeZone.setDefault(new SimpleTimeZone((int) ((20 * 3600000L - System.currentTimeMillis() % day) % day), "test"));
		ActivityController<MainActivity> main = main(10001);
		CardProperties props = main.get().app.getProps();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.camera_surfaceview).getVisibility());
		PreferenceActivity pref = open(main);
		// The mobile section set: school style, school user, camera size and grade are hidden.
		assertEquals("hello_voice user_voice swing_card_mode camera_enable camera_rotate bluetooth_mode body_temp",
				sections(pref));
		click(pref, R.id.hello_voice_normal, R.id.show_grade_voice, R.id.show_name_voice, R.id.swing_card_temp,
				R.id.camera_enable_false, R.id.camera_rotate_left);
		// The normal greeting gives helloVoice 0, temperature mode gives swingCardMode 1, and
		// camera_rotate_left gives rotation 3.
		assertEquals(Arrays.asList(0, true, false, 1, false, 3), Arrays.asList(props.getHelloVoice(),
				props.isShowGradeVoice(), props.isShowNameVoice(), props.getSwingCardMode(), props.isCameraEnable(),
				props.getCameraRotate()));
		// The resume reads the new settings, so the swipe already speaks the temperature-mode
		// prompt instead of a greeting.
		main.resume();
		assertEquals("测体温模式，请先测体温再刷卡", swipe(main));

		// Reopened, the settings show what was saved; back to checking mode with the grade said instead of the name.
		pref = open(main);
		assertTrue(checked(pref, R.id.hello_voice_normal) && checked(pref, R.id.show_grade_voice)
				&& !checked(pref, R.id.show_name_voice) && checked(pref, R.id.swing_card_temp)
				&& checked(pref, R.id.camera_enable_false) && checked(pref, R.id.camera_rotate_left));
		click(pref, R.id.swing_card_checking);
		main.resume();
		// The grade is read instead of the name, with an evening greeting because helloVoice is 0
		// at 20:00.
		assertEquals("一年级1班同学晚上好", swipe(main));

		// The camera setting applies to the next start: no camera view.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		// A new screen built from the same intent reads cameraEnable false at creation.
		assertEquals(View.GONE, again.findViewById(R.id.camera_surfaceview).getVisibility());
	}

	@Test
	public void machineListAndThermometer() {
		ActivityController<MainActivity> main = main(10001);
		CardProperties props = main.get().app.getProps();
		PreferenceActivity pref = open(main);
		click(pref, R.id.button_machine_add);
		// An empty serial field only toasts and adds nothing.
		assertEquals("请输入考勤机序列号！", ShadowToast.getTextOfLatestToast());

		((EditText) pref.findViewById(R.id.edittext_serial_no)).setText(" 10002 ");
		// The serial is trimmed. The row shows it as bound with a cancel action, the field is
		// cleared, and the cloud learns the listen asynchronously.
		click(pref, R.id.button_machine_add);
		TableLayout list = pref.findViewById(R.id.layout_machine_list);
		assertEquals("10002\n已绑定\n取消\n", Start.texts(list, new StringBuilder()).toString());
		assertEquals("", ((EditText) pref.findViewById(R.id.edittext_serial_no)).getText().toString());
		Start.await(() -> cloud.listens("10001").contains("10002"), 10000);

		// machine_operate toggles the row: unbinding empties the stored listen list and the cloud
		// drops it, and a second click binds again.
		click(pref, R.id.machine_operate);
		assertEquals("10002\n未绑定\n添加\n", Start.texts(list, new StringBuilder()).toString());
		Start.await(() -> !cloud.listens("10001").contains("10002"), 10000);
		assertEquals("", props.getStringProperty(CardProperties.PROPERTY_LISTEN_MACHINES));

		click(pref, R.id.machine_operate);
		Start.await(() -> cloud.listens("10001").contains("10002"), 10000);
		assertEquals("10002\n已绑定\n取消\n", Start.texts(list, new StringBuilder()).toString());
		// Reopened, the settings list the listened machine.
		pref = open(main);
		assertEquals("10002\n已绑定\n取消\n",
				Start.texts(pref.findViewById(R.id.layout_machine_list), new StringBuilder()).toString());

		// Thermometer search in LE mode: the scan runs 10 s, then the found devices are offered.
		click(pref, R.id.bluetooth_le);
		// bluetooth_le sets mode 1, which makes the search an LE scan that pick feeds.
		assertEquals(1, props.getBluetoothMode());
		pick(pref, "Mi Band(00:11:22:33:44:02)");
		// An unsupported device name is refused with a toast listing the supported ones, and no
		// address is stored.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设置失败，目前系统只支持【BF4030】【FSRKB-EWQ01】【YNF-BT】"));
		assertEquals("", props.getBluetoothAddress());
		pick(pref, "YNF-BT(00:11:22:33:44:01)");
		assertEquals("体温计已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		// A supported device stores its name and address and shows its name as the option value.
		assertEquals(Arrays.asList("YNF-BT", "00:11:22:33:44:01", "YNF-BT"), Arrays.asList(props.getBluetoothName(),
				props.getBluetoothAddress(), ((TextView) pref.findViewById(R.id.body_temp_option_value)).getText().toString()));

		// Left while the scan runs: the result offers no picker on the closed screen.
		ActivityController<PreferenceActivity> left = Robolectric.buildActivity(PreferenceActivity.class, pref.getIntent()).setup();
		click(left.get(), R.id.body_temp_option);
		// The settings screen is destroyed while its 10 s scan runs. After that time passes, the
		// latest dialog must still be the search progress dialog, so no picker opened on the
		// closed screen.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("正在搜索蓝牙设备，请稍候...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** body_temp_option, two devices seen by the LE scan (YNF-BT, Mi Band), then the picker's item chosen. */
	private static void pick(PreferenceActivity pref, String item) {
		click(pref, R.id.body_temp_option);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// to every scan: an earlier test's reader search may be scanning too
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// Both devices go to each scan, with RSSI -50 and no record bytes.
			scan.onLeScan(device("00:11:22:33:44:01", "YNF-BT"), -50, new byte[0]);
			scan.onLeScan(device("00:11:22:33:44:02", "Mi Band"), -50, new byte[0]);
		}
		// Advancing 10 s ends the scan, after which the picker lists a no-thermometer entry and
		// each device as name(address).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(picker).getItems());
		assertEquals(3, items.size());
		assertTrue(items.containsAll(Arrays.asList("不使用", "YNF-BT(00:11:22:33:44:01)", "Mi Band(00:11:22:33:44:02)")));
		// indexOf finds the item in whatever order the found devices are listed.
		shadowOf(picker).clickOnItem(items.indexOf(item));
	}

	private static BluetoothDevice device(String address, String name) {
		// A shadow-made device with only an address and a name, enough for the scan callback and
		// the picker.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	@Test
	public void padShowsTheMobileSections() {
		// This model string makes a PAD, which shows the same sections as MOBILE.
		ShadowBuild.setModel("P80h");
		PreferenceActivity pref = open(main(10001));
		assertEquals("hello_voice user_voice swing_card_mode camera_enable camera_rotate bluetooth_mode body_temp",
				sections(pref));
	}

	@Test
	public void tvGradePickerAndHeader() {
		// This model string makes a TV, which shows only the voice, thermometer and grade
		// sections.
		ShadowBuild.setModel("M8S");
		ActivityController<MainActivity> main = main(10001);
		PreferenceActivity pref = open(main);
		assertEquals("hello_voice user_voice bluetooth_mode body_temp grade", sections(pref));
		click(pref, R.id.grade_option);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[全校, 一年级1班, 一年级2班]", Arrays.toString(shadowOf(picker).getItems()));
		// Item 2 is the third entry, so grade id 2 is stored; the header shows it only on the next
		// start.
		shadowOf(picker).clickOnItem(2);
		assertEquals("班级已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		assertEquals(2, main.get().app.getProps().getGradeId());

		// Opened again, the app shows the grade in the header and the settings name it.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		TextView header = again.findViewById(R.id.text_header_grade);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("一年级2班", header.getText().toString());
		pref = open(main);
		assertEquals("一年级2班", ((TextView) pref.findViewById(R.id.grade_option_value)).getText().toString());
	}

	/** Picks item i of the dialog shown last; gives its items. */
	private static String choose(int i) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		d.clickOnItem(i);
		return Arrays.toString(d.getItems());
	}

	@Test
	public void bigpadSchoolStyleVideoUsersAndCameraSaveAndTheNextStartReadsTheStyle() throws Exception {
		// A FIFO at /dev/ttyS2 while it starts makes the device a BIGPAD.
		TTY.delete();
		// Needs the mkfifo program; exit status 0 means the FIFO exists before the app starts.
		assertEquals(0, new ProcessBuilder("mkfifo", TTY.getPath()).start().waitFor());
		ActivityController<MainActivity> main;
		try {
			main = main(10001);
		} finally {
			// Deleted right after start-up, so no later start sees a BIGPAD.
			TTY.delete();
		}
		CardProperties props = main.get().app.getProps();
		PreferenceActivity pref = open(main);
		// BIGPAD shows school style, school user and camera size, but neither swing mode nor
		// camera enable.
		assertEquals("school_style hello_voice user_voice school_user camera_rotate camera_size bluetooth_mode body_temp",
				sections(pref));
		assertEquals(View.VISIBLE, pref.findViewById(R.id.show_video_layout).getVisibility());
		// The cloud turned the video on; the pupils' options start as image, relations, voice on, unpaid voice off.
		assertTrue(checked(pref, R.id.show_video) && !checked(pref, R.id.show_video_volume)
				&& checked(pref, R.id.show_user_image) && !checked(pref, R.id.show_unpay_voice));
		click(pref, R.id.school_style_option);
		// choose(1) picks the second style, saved as schoolStyle 1.
		assertEquals("[宣传页 + 校园分享 + 班级分享, 双宣传页, 宣传页 + 摄像头, 宣传页 + 校园分享 + 摄像头]", choose(1));
		assertEquals("宣传页界面风格已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		// Each switch flips from its start: video off, volume on, user image off, relation image
		// off, user voice off, unpaid voice on; rotate right gives 1.
		click(pref, R.id.show_video, R.id.show_video_volume, R.id.show_user_image, R.id.show_relation_image,
				R.id.show_user_voice, R.id.show_unpay_voice, R.id.camera_rotate_right, R.id.camera_size_option);
		// choose(5) picks the last size, 1280.
		assertEquals("[320, 480, 640, 800, 1024, 1280]", choose(5));
		assertEquals("考勤照片尺寸已选定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		assertEquals("双宣传页 1280", ((TextView) pref.findViewById(R.id.school_style_option_value)).getText() + " "
				+ ((TextView) pref.findViewById(R.id.camera_size_option_value)).getText());
		assertEquals(Arrays.asList(1, false, true, false, false, false, true, 1, 1280), Arrays.asList(
				props.getSchoolStyle(), props.isShowVideo(), props.isShowVideoVolume(), props.isShowUserImage(),
				props.isShowRelationImage(), props.isShowUserVoice(), props.isShowUnpayVoice(), props.getCameraRotate(),
				props.getCameraSize()));

		// The next start: two publicity pages (style 1), no video, no school share row, no camera.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		// Style 1 shows both publicity web views; with video off, the video, the school row and
		// the camera view are gone.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE), Arrays.asList(
				again.findViewById(R.id.photoWebView1).getVisibility(), again.findViewById(R.id.photoWebView).getVisibility(),
				again.findViewById(R.id.videoView).getVisibility(), again.findViewById(R.id.layout_school).getVisibility(),
				again.findViewById(R.id.camera_surfaceview).getVisibility()));
	}
}
