/*
 * Base activity that picks one of five main layouts from the device type the application reports,
 * installs a custom title bar and looks up the shared views into protected fields that subclasses
 * use. The window feature is requested before the content view is set and the title layout is
 * applied after it; the fields stay null until onCreate has run. It also provides a byte-to-hex
 * helper.
 */
package com.selderix.tool.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velderex.card.R;
import com.velderex.card.utils.Constants;

/**
 * Suppresses lint's API level warnings for this class.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class BaseActivity extends Activity implements Constants {

	/**
	 * Protected so subclasses can use the views directly; if the chosen layout has no view with a
	 * given id, findViewById leaves that field null.
	 */
	protected MyApplication app = null;
	protected TextView headerLogoText = null;
	protected TextView headerClockText = null;
	protected TextView relationCountText = null;
	protected TextView noBindCardText = null;
	protected TextView nameText = null;
	protected TextView studentNameText = null;
	protected TextView studentGradeText = null;
	protected TextView teacherText = null;
    protected TableLayout recordListLayout;
	protected ImageView imageView = null;
	protected ImageView studentImageView = null;
    protected LinearLayout noUserLayout = null;
    protected LinearLayout userLayout = null;
    protected LinearLayout studentLayout = null;
    protected LinearLayout studentInfoLayout = null;
    protected LinearLayout relationLayout = null;

    protected Button handButton;
    protected Button cameraButton;
    protected Button bindButton;

    protected WebView photoWebView;
    protected WebView photoWebView1;
    protected WebView shareWebView;
    protected WebView shareWebView1;
    protected VideoView videoView;
    protected TextView bodyTempText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MyApplication) getApplication();

		// Has to come before setContentView, since Android rejects requesting a window feature
		// after content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Checks run in order and the first true one wins: a device that reports both isPAD and
		// isTV gets main_pad; main is used only when every check is false.
		if (app.isBigPAD()) {
			setContentView(R.layout.main_bigpad);
		} else if(app.isPAD()) {
			setContentView(R.layout.main_pad);
		}else if(app.isTV()) {
			setContentView(R.layout.main_tv);
		}else if(app.isOnPAD()) {
			setContentView(R.layout.main_onpad);
		} else {
			setContentView(R.layout.main);
		}

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		headerLogoText = (TextView) findViewById(R.id.text_header_logo);
		headerClockText = (TextView) findViewById(R.id.text_header_clock);
		relationCountText = (TextView) findViewById(R.id.relation_count);
		noBindCardText = (TextView) findViewById(R.id.text_noBindCard);
		nameText = (TextView) findViewById(R.id.text_name);
		imageView = (ImageView) findViewById(R.id.image_user);
		studentImageView = (ImageView) findViewById(R.id.image_student);
		studentNameText = (TextView) findViewById(R.id.text_student_name);
		studentGradeText = (TextView) findViewById(R.id.text_student_grade);
		teacherText = (TextView) findViewById(R.id.text_teacher);
		userLayout = (LinearLayout) findViewById(R.id.layout_user);
		noUserLayout = (LinearLayout) findViewById(R.id.layout_no_user);
		studentLayout = (LinearLayout) findViewById(R.id.layout_student);
		studentInfoLayout = (LinearLayout) findViewById(R.id.layout_student_info);
		relationLayout = (LinearLayout) findViewById(R.id.layout_relation);
		handButton = (Button) findViewById(R.id.button_hand);
		cameraButton = (Button) findViewById(R.id.button_camera);
		bindButton = (Button) findViewById(R.id.button_bind);
        recordListLayout = (TableLayout) findViewById(R.id.layout_record_list);
        photoWebView = (WebView) findViewById(R.id.photoWebView);
        photoWebView1 = (WebView) findViewById(R.id.photoWebView1);
        shareWebView = (WebView) findViewById(R.id.shareWebView);
        shareWebView1 = (WebView) findViewById(R.id.shareWebView1);
        videoView = (VideoView) findViewById(R.id.videoView);
        bodyTempText = (TextView) findViewById(R.id.text_body_temp);

		// Runs last, after every view field has been assigned.
		initListener();
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first, so the result is twice as
	 * long as the array. Example: {0x0A, (byte) 0xF3} gives "0A" then "F3", that is "0AF3"; an
	 * empty array gives "".
	 */
	protected String ByteArrayToHexString(byte[] inarray) {
		int i, j, in;
		String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
				"B", "C", "D", "E", "F" };
		String out = "";

		for (j = 0; j < inarray.length; ++j) {
			in = (int) inarray[j] & 0xff;
			i = (in >> 4) & 0x0f;
			out += hex[i];
			i = in & 0x0f;
			out += hex[i];
		}
		return out;
	}

	private void initListener() {

	}
}
