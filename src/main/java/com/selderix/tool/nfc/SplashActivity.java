/*
 * Shows version, domain name, serial number and model, then either loads data at startup or offers
 * update buttons. When isSplash is true it shows a spinner, runs app.initData off the main thread
 * and passes the result to app.confirmExit. When it is false it reveals the upgrade layout. There,
 * the upgrade button shows a notice dialog only if a newer version exists, and the download button
 * opens the download dialog whatever the check returns. Each click creates an UpdateManager whose
 * callbacks post codes to mHandler, and mHandler drives the dialogs, progress and install on the
 * main thread.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.card.R;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.UpdateManager;

public class SplashActivity extends Activity implements Constants {

	private static final String TAG = "SplashActivity";
	/**
	 * Message codes: SHOW_DIALOG opens the notice dialog, DOWNLOAD the download dialog,
	 * DOWNLOADING carries a progress int in its Bundle, and DOWNLOAD_FINISH starts the install.
	 */
	private static final int SHOW_DIALOG = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOADING = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private MyApplication app;
	/**
	 * Shared by both button listeners and mHandler. Each click replaces it, so the handler acts on
	 * the manager from the latest click.
	 */
	private UpdateManager updateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (MyApplication) this.getApplication();

		Intent intent = this.getIntent();
		// Defaults to true, so a launch without this extra takes the startup path.
		boolean isSplash = intent.getBooleanExtra("isSplash", true);

		ProgressBar waitingBar = (ProgressBar) findViewById(R.id.progressbar_waiting);
		TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
		versionNumber.setText("V" + app.getVersionName());

		TextView domainNameText = (TextView) findViewById(R.id.text_domainName);
		domainNameText.setText("使用单位：" + app.getProps().getDomainName());
		
		String serialNoStr = String.valueOf(app.getSerialNo());
		TextView serialNumberText = (TextView) findViewById(R.id.text_serialNumber);
		serialNumberText.setText("设备编号：" + serialNoStr);
		TextView machineModelText = (TextView) findViewById(R.id.text_machineModel);
		machineModelText.setText("设备型号：" + app.getModel());

		if (isSplash) {
			waitingBar.setVisibility(View.VISIBLE);
			initData();
		} else {
			waitingBar.setVisibility(View.INVISIBLE);
			initListener();
		}
	}

	private void initListener() {
		LinearLayout upgradeLayout = (LinearLayout) this.findViewById(R.id.layout_app_upgrade);
		Button appUpgradeButton = (Button) this.findViewById(R.id.button_app_upgrade);
		Button appDownloadButton = (Button) this.findViewById(R.id.button_app_download);

		appUpgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// download posts DOWNLOAD only when isUpdate is true. downloading wraps each
				// progress value in a Bundle under the progress key, which handleMessage reads
				// back.
				updateManager = new UpdateManager(app, new UpdateManager.UpdateListener() {

					@Override
					public void download(boolean isUpdate) {
						if (isUpdate) {
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
					}

					@Override
					public void downloadFinished(boolean isSuccess) {
						if (isSuccess) {
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						} else {
							Toast.makeText(SplashActivity.this, "文件下载失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void downloading(int progress) {
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle bundle = new Bundle();
						bundle.putInt("progress", progress);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				});

				// checkUpdate runs on a background thread. onPostExecute runs on the main thread,
				// where the toast and the post to mHandler happen.
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						return updateManager.checkUpdate();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result) {
							mHandler.sendEmptyMessage(SHOW_DIALOG);
						} else {
							Toast.makeText(SplashActivity.this, "已经是最新版本，无需更新", Toast.LENGTH_LONG).show();
						}
					}
				}.execute();

			}
		});

		appDownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the upgrade button's listener, download here posts DOWNLOAD whatever
				// isUpdate is.
				updateManager = new UpdateManager(app, new UpdateManager.UpdateListener() {

					@Override
					public void download(boolean isUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD);
					}

					@Override
					public void downloadFinished(boolean isSuccess) {
						if (isSuccess) {
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						} else {
							Toast.makeText(SplashActivity.this, "文件下载失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void downloading(int progress) {
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle bundle = new Bundle();
						bundle.putInt("progress", progress);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				});

				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						return updateManager.checkUpdate();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The check result does not decide anything here: DOWNLOAD is posted
						// either way, so this button always reaches the download dialog.
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
				}.execute();

			}
		});

		// The layout appears only on the non-splash path, after both buttons have their listeners.
		upgradeLayout.setVisibility(View.VISIBLE);
	}

	private void initData() {

		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				// app.initData runs off the main thread, and its integer result goes unchanged to
				// confirmExit on the main thread.
				return app.initData();
			}

			@Override
			protected void onPostExecute(Integer result) {
				app.confirmExit(SplashActivity.this, result);
			}
		}.execute();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. Each case does
	 * nothing while updateManager is still null.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (updateManager != null) {
					updateManager.showNoticeDialog(SplashActivity.this);
				}
				break;
			case DOWNLOAD:
				if (updateManager != null) {
					updateManager.showDownloadDialog(SplashActivity.this);
				}
				break;
			case DOWNLOADING:
				Bundle bundle = msg.getData();
				if (updateManager != null) {
					// The progress key is the one written in downloading; getInt gives 0 if it is
					// absent.
					int progress = bundle.getInt("progress");
					updateManager.setProgress(progress);
				}
				break;
			case DOWNLOAD_FINISH:
				if (updateManager != null) {
					updateManager.installApk(SplashActivity.this);
				}
				break;
			}
		}
	};
}
