/*
 * Shows the app version, the serial number and a set of values read from the local record store,
 * the app properties and the socket handle. The copy icon puts the serial number on the clipboard.
 * The refresh icon runs the app's local data update in the background behind a progress dialog,
 * and on success calls initData again so the screen shows the new values.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.card.R;
import com.velderex.card.db.RecordDao;

/**
 * 关于: shows the app version, the serial number, local record counts, the socket port and the
 * sync time.
 */
public class AboutActivity extends Activity {

	/**
	 * Assigned in onCreate before initData runs; initData and both click handlers read through it.
	 */
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		app = (MyApplication) getApplication();

		TextView versionNumberText = (TextView) findViewById(R.id.text_versionNumber);
		versionNumberText.setText(app.getVersionName());

		// Converted once and captured as final, so the copy handler puts exactly the displayed
		// text on the clipboard.
		final String serialNoStr = String.valueOf(app.getSerialNo());
		TextView serialNumberText = (TextView) findViewById(R.id.text_serialNumber);
		serialNumberText.setText(serialNoStr);

		// Must come after setContentView, because initData looks up its views by id in this
		// layout.
		initData();

		ImageView serialNumberCopyImage = (ImageView) findViewById(R.id.image_serialNo_copy);
		serialNumberCopyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cmb.setText(serialNoStr);
				Toast.makeText(AboutActivity.this, "序列号已经复制到粘贴板",
						Toast.LENGTH_LONG).show();
			}
		});

		ImageView refreshImage = (ImageView) findViewById(R.id.image_refresh);
		refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	// The dialog is cancelable, so the user can close it with back while the
            	// background task keeps running; onPostExecute still calls dismiss on it.
            	final ProgressDialog myDialog = ProgressDialog.show(AboutActivity.this, "请稍后片刻",
                        "正在加载星河云数据", false, true);
                // updateLocalData runs off the main thread, and onPostExecute shows its result on
                // the main thread: true, false, or null when an exception was thrown.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // true means the data was updated; false leads to the not-registered
                            // message below.
                            return app.updateLocalData();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The null check has to come first: unboxing a null Boolean in the next
                        // condition would throw NullPointerException.
                        if (result == null) {
                            showMsg("数据更新失败，无法连接星河云服务！");
                        } else if (result) {
                            initData();
                            showMsg("数据更新成功！");
                        } else {
                            // Reads the serial number from the app again rather than using the
                            // captured serialNoStr.
                            showMsg("本序列号：" + app.getSerialNo() + "尚未注册到云服务，请与星河的客服联系！");
                        }

                        // Reached after success, refusal and exception alike, because every
                        // exception is caught in doInBackground.
                        myDialog.dismiss();
                    }
                }.execute();
            }
        });
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Nothing is cached: every value is read again on each call, so a second call repaints from
	 * the current store. getSocketHandle must not return null by this point, or the port lookup
	 * throws.
	 */
	private void initData() {
		RecordDao recordDao = app.getRecordDao();

		TextView domainNameText = (TextView) findViewById(R.id.text_domainName);
		domainNameText.setText(app.getProps().getDomainName());

		TextView maxRecordText = (TextView) findViewById(R.id.text_maxRecord);
		maxRecordText.setText(String.valueOf(recordDao.getMaxIndex()));

		TextView userCountText = (TextView) findViewById(R.id.text_userCount);
		userCountText.setText(String.valueOf(recordDao.getUserCount()));

		TextView gradeCountText = (TextView) findViewById(R.id.text_gradeCount);
		gradeCountText.setText(String.valueOf(recordDao.getGradeCount()));

		TextView userCardCountText = (TextView) findViewById(R.id.text_userCardCount);
		userCardCountText.setText(String.valueOf(recordDao.getUserCardCount()));

		TextView recordCountText = (TextView) findViewById(R.id.text_recordCount);
		recordCountText.setText(String.valueOf(recordDao.getRecordCount()));

		TextView localPortText = (TextView) findViewById(R.id.text_localPort);
		localPortText.setText(String.valueOf(app.getSocketHandle().getLocalPort()));

		TextView syncTimeText = (TextView) findViewById(R.id.text_syncTime);
		syncTimeText.setText(app.getProps().getSyncTime());
	}

	/**
	 * Only calls super, so values are not re-read when the screen returns; they change only in
	 * onCreate and after a successful refresh.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
