/*
 * Runs the attendance check-in screen, turning a card swipe or manual check into a stored and
 * uploaded record, a spoken greeting, a photo and refreshed views. Serial card readers, Bluetooth
 * NFC callbacks and socket forwards post messages to the main-thread handler, which calls checking
 * or forward; the manual button and NFC intents call checking directly. Both paths look up the
 * user, and checking also stores and uploads a record. Each then calls resetView before rebuilding
 * the user, relation pager and history views. onCreate picks a layout profile by device type and
 * starts timer tasks that only post messages, so web page, clock, QR code and video work runs in
 * handleMessage. Readings from a Bluetooth thermometer are joined to the latest card record or, in
 * temperature mode, to the next swipe.
 */
package com.selderix.tool.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.velderex.card.R;
import com.velderex.card.check.CardReceiver;
import com.velderex.card.check.GPSReceiver;
import com.velderex.card.check.GPSRecord;
import com.velderex.card.check.ICCardReceiver;
import com.velderex.card.check.RFIDReceiver;
import com.velderex.card.check.SocketHandle;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.BusRoutes;
import com.velderex.card.obj.BusSite;
import com.velderex.card.obj.CardRecord;
import com.velderex.card.obj.Grade;
import com.velderex.card.obj.User;
import com.velderex.card.obj.UserRelation;
import com.velderex.card.utils.ACR1255NFCReceiver;
import com.velderex.card.utils.BLENFCReceiver;
import com.velderex.card.utils.BaiduMapHandle;
import com.velderex.card.utils.BaseNFCReceiver;
import com.velderex.card.utils.BluetoothHandle;
import com.velderex.card.utils.CameraHandle;
import com.velderex.card.utils.CardProperties;
import com.velderex.card.utils.ImageManager;
import com.velderex.card.utils.LEBluetoothHandle;
import com.velderex.card.utils.NEBluetoothHandle;
import com.velderex.card.utils.NFCReceiver;
import com.velderex.card.utils.RecordUtils;
import com.velderex.card.utils.SpeechHandle;
import com.velderex.card.utils.WebCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 打卡首页activity
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	/**
	 * User now on screen. showView sets it and resetView clears it; the manual check button and
	 * the camera launcher read it.
	 */
	private User currentUser;
	private CardProperties props = null;
	private RecordDao recordDao = null;
	private ImageManager imageManager = null;
	private ViewPager viewPager;
	/**
	 * Pages served by RelationPagerAdapter. initRelations rebuilds the list for each student
	 * shown, and the adapter indexes into it directly.
	 */
	private List<View> relationPages = new ArrayList<View>();
	private PopupWindow photoWindow;
	private PopupWindow qrCodeWindow;
	private PopupWindow previewWindow;
	private PopupWindow webPhotoWindow;
	private CountDownTimer screenSaverTimer;

	/**
	 * A single Timer thread runs every scheduled task in this class. Each task only posts a
	 * handler message or restarts a load, so view changes stay on the main thread.
	 */
	private final Timer timer = new Timer();
	/**
	 * Request codes that onActivityResult uses to route each result to its handler method.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_USER_SEARCH = 2;
	private static final int REQUEST_CARD_BIND = 3;
	/**
	 * Message codes switched on in handleMessage. Every value is distinct, including
	 * MSG_REFRESH_PHOTO1, which is declared out of order with the value 5.
	 */
	private static final int MSG_CARD_CHECKING = 1;
	private static final int MSG_REFRESH_PHOTO = 2;
	private static final int MSG_REFRESH_SCHOOL_SHARE = 3;
	private static final int MSG_REFRESH_GRADE_SHARE = 4;
	private static final int MSG_BLUETOOTH_CONNECTED = 6;
	private static final int MSG_BODY_TEMP = 7;
	private static final int MSG_CLOCK = 8;
	private static final int MSG_PLAY_VIDEO = 9;
	private static final int MSG_CARD_FORWARD = 11;
	private static final int MSG_REFRESH_QR_CODE = 12;
	private static final int MSG_BIND_CARD_RESULT = 13;
	private static final int MSG_REFRESH_PHOTO1 = 5;
	/**
	 * Refresh periods in milliseconds: 660000 is 11 minutes, 600000 is 10 minutes, 110000 is 110
	 * seconds and 50000 is 50 seconds.
	 */
	private static final int REFRESH_TIME_PHOTO1 = 660000;
	private static final int REFRESH_TIME_PHOTO = 600000;
	private static final int REFRESH_TIME_SCHOOL = 110000;
	private static final int REFRESH_TIME_GRADE = 50000;
	private static final int REFRESH_TIME_QR_CODE = 600000;
	/**
	 * A swipe within 4 seconds of the last spoken message gets only a name or grade instead of a
	 * full greeting; see speakMsg.
	 */
	private static final int SPEAK_TIME_PERIOD = 4000;
	// 测体温间隔时间（2分钟）
	private static final int BODY_TEMP_PERIOD = 120000;
	// 屏保时间（2分钟）
	private static final int SCREEN_SAVER_PERIOD = 120000;
	/**
	 * Delay before a single retry after a web view load error, 30 seconds. ERROR_PAGE is shown in
	 * the failed view until then.
	 */
	private static final int ERROR_REFRESH_TIME = 30000;
	private static final String ERROR_PAGE = "<html><body>网络暂时无法访问，稍后自动刷新</body></html>";

	private CameraHandle cameraHandle;
	private SpeechHandle speechHandle;

	private CardReceiver cardReceiver;
	private CardReceiver rfidReceiver;
	private CardReceiver icCardReceiverNew;
	/**
	 * Chooses between storing a check-in record and the temperature-first flow in checking.
	 * onResume re-reads it from the settings.
	 */
	private int swingCardMode;
	private NFCReceiver nfcReceiver;

	private TimerTask photoRefreshTask = null;
	private TimerTask photo1RefreshTask = null;
	private TimerTask schoolRefreshTask;
	private TimerTask gradeRefreshTask;
	private BluetoothHandle bluetoothHandle;
	private BaiduMapHandle mapHandle;
	private BusRoutes busRoutes;
	private MapView mapView;

	/**
	 * Hands the card number to the handler rather than calling checking here, so checking and
	 * every view update it makes run on the handler's thread.
	 */
	private CardReceiver.ReceiveDataListener receDataListener = new CardReceiver.ReceiveDataListener() {
		@Override
		public void onDataReceived(int cardNo) {
			Message msg = new Message();
			msg.what = MSG_CARD_CHECKING;
			Bundle data = new Bundle();
			data.putInt("cardNo", cardNo);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Same hand-off for records forwarded over the socket. The check time goes into the Bundle as
	 * a Serializable, and handleMessage casts it back to Date.
	 */
	private SocketHandle.ReceiveDataListener forwardDataListener = new SocketHandle.ReceiveDataListener() {
		@Override
		public void onDataReceived(int recordType, int recordNo, Date checkTime) {
			Message msg = new Message();
			msg.what = MSG_CARD_FORWARD;
			Bundle data = new Bundle();
			data.putInt("recordType", recordType);
			data.putInt("recordNo", recordNo);
			data.putSerializable("checkTime", checkTime);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Last card number seen by checking or forward. The bind button and the user search screen
	 * read it, and 0 means no card has been read.
	 */
	private int lastCardNo = 0;
	/**
	 * Record highlighted in the history list and joined to later thermometer readings. It is null
	 * whenever the last swipe stored nothing.
	 */
	private CardRecord lastRecord;
	private String lastImageFileName;
	private int helloVoice;
	private boolean showUserImage;
	private boolean showRelationImage;
	private boolean showUserVoice;
	private boolean showUnpayVoice;
	private boolean showGradeVoice;
	private boolean showNameVoice;

	private List<Grade> grades = new ArrayList<Grade>();
	/**
	 * Relations per pager page and records per history row. onCreate raises these defaults of 2
	 * and 1 for each device type.
	 */
	private int relationColumn = 2;
	/**
	 * When true, slots 2 and 3 of each relation page go into a second table row, as described on
	 * initRelations.
	 */
	private boolean relationMultiColumn = false;
	private int historyColumn = 1;
	/**
	 * Selects which panels initSchoolView sets up. With the value 1, the two photo views in
	 * handleMessage each request half of a two-group split.
	 */
	private int schoolStyle = 0;

	private SimpleDateFormat clockFormat = new SimpleDateFormat("MM月dd日 HH:mm");
	/**
	 * Latest thermometer reading and its time in milliseconds. checking in temperature mode uses
	 * them and then zeroes both, so each reading serves one swipe.
	 */
	private long lastBodyTempTime;
	private float lastBodyTemp;
	/**
	 * When above 0, speakMsg adds a "parent has come" phrase and forward drops users from other
	 * grades.
	 */
	private int gradeId;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Settings are copied into fields here and copied again in onResume, so later code reads
		// the fields rather than props.
		props = app.getProps();
		speechHandle = new SpeechHandle();
		speechHandle.init(this);
		recordDao = app.getRecordDao();
		imageManager = app.getImageManager();
		swingCardMode = props.getSwingCardMode();
		gradeId = props.getGradeId();
		showUserImage = props.isShowUserImage();
		showRelationImage = props.isShowRelationImage();
		showUserVoice = props.isShowUserVoice();
		showUnpayVoice = props.isShowUnpayVoice();
		showGradeVoice = props.isShowGradeVoice();
		showNameVoice = props.isShowNameVoice();
		helloVoice = props.getHelloVoice();
		// The pager gets its adapter before anything else, because initRelations later calls
		// getAdapter on it.
		initViewPager();

		// Handheld profile: NFC reader, front camera only when enabled in settings, and a visible
		// bind button.
		if (app.isMobile()) {
			initNFCReceiver();
			if (props.isCameraEnable()) {
				initSurface(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			if (bindButton != null) {
				bindButton.setVisibility(View.VISIBLE);
			}
		} else if (app.isPAD()) {
			relationColumn = 3;
			historyColumn = 2;
			initNFCReceiver();
			initSurface(Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			headerLogoText.setText(R.string.title_main);
			ImageView weixinImage = (ImageView) findViewById(R.id.image_weixin_qrcode);
			LinearLayout weixinLayout = (LinearLayout) findViewById(R.id.layout_weixin);
			if (weixinImage != null) {
				weixinImage.setVisibility(View.VISIBLE);
			}
			if (weixinLayout != null) {
				weixinLayout.setVisibility(View.VISIBLE);
			}
			// The large and on-site tablet profiles both read cards from the three serial readers
			// and show a clock. The on-site profile also starts a camera with no facing given and
			// the screen saver. The TV profile only starts the screen saver.
			if (app.isBigPAD()) {
				initSchoolView();
				relationColumn = 4;
				historyColumn = 3;
				relationMultiColumn = true;
				initSerialPort();
				initClock();

				if (bindButton != null) {
					bindButton.setVisibility(View.VISIBLE);
				}
			} else if (app.isOnPAD()) {
				relationColumn = 4;
				historyColumn = 2;
				relationMultiColumn = true;
				// Fixed relation panel height of 440 pixels for the on-site tablet.
				relationLayout.getLayoutParams().height = 440;
				initSerialPort();
				initClock();
				initSurface();
				initScreenSaver();
			} else if (app.isTV()) {
				relationColumn = 5;
				historyColumn = 3;
				initScreenSaver();
			}
		}

		// The header shows the configured grade's name on TV and large tablet, but only when a
		// grade id is set and that grade exists locally.
		if (app.isTV() || app.isBigPAD()) {
			if (gradeId > 0) {
				TextView headerGradeText = (TextView) findViewById(R.id.text_header_grade);
				Grade grade = app.getRecordDao().getGradeById(gradeId);
				if (grade != null && headerGradeText != null) {
					headerGradeText.setText(grade.getName());
					headerGradeText.setVisibility(View.VISIBLE);
				}
			}
		}

		initListener();
		// Registering here routes forwarded records through forwardDataListener to the handler and
		// then to forward.
		app.getSocketHandle().setReceiveDataListener(forwardDataListener);

		initBluetooth();

		// Treats the launching intent like any later one, so an NFC tag that started the activity
		// is checked in at once.
		onNewIntent(this.getIntent());
	}

	private void initNFCReceiver() {
		int nfcReceiverType = props.getNFCReceiverType();
		String bluetoothName = props.getNFCReceiverName();
		String bluetoothAddress = props.getNFCReceiverAddress();
		// The base receiver reads tags through activity intents; onResume, onPause and onNewIntent
		// drive it, not a listener.
		if (nfcReceiverType == NFC_RECEIVER_BASE) {
			nfcReceiver = new BaseNFCReceiver(this);
			nfcReceiver.init();
		} else if (nfcReceiverType == NFC_RECEIVER_BLUETOOTH
				&& bluetoothAddress != null && !bluetoothAddress.equals("")) {
			if (bluetoothName.startsWith("BLE_NFC")) {
				nfcReceiver = new BLENFCReceiver(this, bluetoothAddress);
			} else if (bluetoothName.startsWith("ACR1255U-J1")) {
				nfcReceiver = new ACR1255NFCReceiver(this, bluetoothAddress);
			} else {
				Log.w(TAG, "not support " + bluetoothName);
				return;
			}
			// Every callback posts or speaks. A card number goes to the handler as
			// MSG_CARD_CHECKING, the same route the serial readers use.
			nfcReceiver.setReceiveDataListener(new NFCReceiver.ReceiveDataListener() {
				@Override
				public void received(int cardNo) {
					Message msg = new Message();
					msg.what = MSG_CARD_CHECKING;
					Bundle data = new Bundle();
					data.putInt("cardNo", cardNo);
					msg.setData(data);
					handler.sendMessage(msg);
				}

				@Override
				public void disconnect() {
					speechHandle.speak("读卡器已断开");
				}

				@Override
				public void connected() {
					speechHandle.speak("读卡器已连接");
				}

				@Override
				public void power(int power) {
					// Warns at 20 or below, so a reported level of 15 triggers the spoken
					// low-battery prompt and 21 does not.
					if (power <= 20) {
						speechHandle.speak("读卡器电池电量不足，请及时充电");
					}
				}
			});
			nfcReceiver.init();
		}
	}

	/**
	 * Fetches bus data off the main thread, and the first JSON object initializes busRoutes. An
	 * empty list or an exception returns -1, and onPostExecute then schedules another attempt on
	 * the timer after 60 seconds. On success it draws the current stops on the map.
	 */
	private void initBusRotes() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					List<JSONObject> objs = app.syncRegularBus();
					if (objs.size() > 0) {
						busRoutes.initBus(objs.get(0));
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result >= 0) {
					mapHandle.drawSitesToMap(busRoutes.getCurSites());
				} else {
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							initBusRotes();
						}
					}, 60000L);
				}
			}
		}.execute();
	}

	private void initBaiduMap() {
		mapView = (MapView) findViewById(R.id.bmapView);
		mapHandle = new BaiduMapHandle(mapView.getMap());
		busRoutes = new BusRoutes();
		initBusRotes();
		// Each stop arrival is announced with its name and the number of children boarding or
		// leaving, or a phrase saying none do.
		busRoutes.setArrivedSiteListener(new BusRoutes.ArrivedSiteListener() {
			@Override
			public void arrived(BusSite site) {
				String msg = site.getName() + "到了，";
				int userCount = site.getUserCount();
				if (userCount > 0) {
					msg += "本站共有" + userCount + "位小朋友上下车";
				} else {
					msg += "本站没有小朋友上下车";
				}
				speechHandle.speak(msg);
			}
		});

		// Each GPS fix is sent with the current bus id and direction, then added to the route, and
		// the returned point list is redrawn on the map.
		GPSReceiver gpsReceiver = new GPSReceiver();
		gpsReceiver
				.setReceiveDataListener(new GPSReceiver.ReceiveDataListener() {
					@Override
					public void onDataReceived(Location location) {
						GPSRecord record = new GPSRecord(location);
						// 保存gps数据
						int busId = busRoutes.getBusId();
						int direction = busRoutes.getDirection();
						app.sendGPSRecord(record, busId, direction);
						// 画出行车路线
						List<LatLng> points = busRoutes.addRoute(record);
						mapHandle.drawRouteToMap(points, true);
					}
				});
		gpsReceiver.initSerialPort();
	}

	/**
	 * The web popup is built once here and resized each time showScreensaver runs. The countdown
	 * lasts 2 minutes and ticks every 10 seconds only to log; when it ends, the screen saver is
	 * shown. showView restarts it on every swipe.
	 */
	private void initScreenSaver() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.html5_window, null);
		webPhotoWindow = new PopupWindow(layout, 800, 1000);
		screenSaverTimer = new CountDownTimer(SCREEN_SAVER_PERIOD,
				10000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.i(TAG, "time " + millisUntilFinished
						/ 1000L);
			}

			@Override
			public void onFinish() {
				showScreensaver();
			}
		}.start();
	}

	/**
	 * Runs only when a thermometer address is stored. A mode other than LE or NE leaves
	 * bluetoothHandle null, so nothing is monitored even though the temperature text is shown.
	 */
	private void initBluetooth() {
		String address = props.getBluetoothAddress();
		if (address != null && !address.equals("")) {
			Log.i(TAG, "bluetooth address " + address);
			bodyTempText.setVisibility(View.VISIBLE);
			int bluetoothMode = props.getBluetoothMode();
			if (bluetoothMode == BLUETOOTH_MODE_LE) {
				bluetoothHandle = new LEBluetoothHandle(this);
			} else if (bluetoothMode == BLUETOOTH_MODE_NE) {
				bluetoothHandle = new NEBluetoothHandle(this);
			}
			if (bluetoothHandle != null) {
				bluetoothHandle.addListener(new BodyTempListener());
				bluetoothHandle.monitor(address);
			}
		}
	}

	/**
	 * The text is set right away because the first timer tick comes 60 seconds later. After that,
	 * MSG_CLOCK redraws it once a minute.
	 */
	private void initClock() {
		if (headerClockText != null) {
			headerClockText.setText(clockFormat.format(new Date()));
			headerClockText.setVisibility(View.VISIBLE);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_CLOCK);
				}
			}, 60000L,
					60000L);
		}
	}

	/**
	 * startTime staggers the first loads: photo at 3 s, school share at 4 s, grade share at 5 s.
	 * Video mode takes priority over the photo web view when both are possible.
	 */
	private void initSchoolView() {
		int startTime = 3000;
		if (props.isShowVideo() && videoView != null) {
			app.setVideoListener(new WebCacheManager.FinishedListener() {
				@Override
				public void onFinished(String url, String file) {
					handler.sendEmptyMessage(MSG_PLAY_VIDEO);
				}
			});
			videoView.setVisibility(View.VISIBLE);
		} else if (photoWebView != null) {
			photoWebView.getSettings().setJavaScriptEnabled(true);
			// On a load error the view shows ERROR_PAGE, any pending retry is cancelled so that at
			// most one stays queued, and a new retry fires after 30 seconds. The 10-minute
			// periodic reload keeps running either way.
			photoWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					view.loadData(ERROR_PAGE, "text/html; charset=UTF-8", null);
					if (photoRefreshTask != null) {
						photoRefreshTask.cancel();
					}
					photoRefreshTask = new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_REFRESH_PHOTO);
						}
					};
					timer.schedule(photoRefreshTask, ERROR_REFRESH_TIME);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_REFRESH_PHOTO);
				}
			}, startTime, REFRESH_TIME_PHOTO);
			photoWebView.setVisibility(View.VISIBLE);
		}

		// Style 0 shows the school and grade share panels, style 1 a second photo view for group
		// index 1 refreshed every 11 minutes, style 2 the camera, and style 3 the school share
		// plus the camera. Other values add no panel.
		schoolStyle = props.getSchoolStyle();
		LinearLayout schoolLayout = (LinearLayout) findViewById(R.id.layout_school);

		switch (schoolStyle) {
		case 0:
			startTime += 1000;
			initSchoolShareView(startTime);
			startTime += 1000;
			initGradeShareView(startTime);
			if (schoolLayout != null) {
				schoolLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			startTime += 1000;
			if (photoWebView1 != null) {
				photoWebView1.getSettings().setJavaScriptEnabled(true);
				photoWebView1.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						view.loadData(ERROR_PAGE, "text/html; charset=UTF-8",
								null);
						if (photo1RefreshTask != null) {
							photo1RefreshTask.cancel();
						}
						photo1RefreshTask = new TimerTask() {
							@Override
							public void run() {
								handler.sendEmptyMessage(MSG_REFRESH_PHOTO1);
							}
						};
						timer.schedule(photo1RefreshTask, ERROR_REFRESH_TIME);
					}
				});
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(MSG_REFRESH_PHOTO1);
					}
				}, startTime, REFRESH_TIME_PHOTO1);
				photoWebView1.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			initSurface();
			if (schoolLayout != null) {
				schoolLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			startTime += 1000;
			initSchoolShareView(startTime);
			initSurface();
			if (schoolLayout != null) {
				schoolLayout.setVisibility(View.VISIBLE);
			}
			break;
		}

		// The QR code first loads after 10 seconds and then every 10 minutes through
		// MSG_REFRESH_QR_CODE.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_REFRESH_QR_CODE);
			}
		}, 10000L, REFRESH_TIME_QR_CODE);
	}

	/**
	 * Passes -1 as the facing value instead of a front or back constant.
	 */
	private void initSurface() {
		initSurface(-1);
	}

	private void initSurface(int facing) {
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
		// A layout without the surface view leaves cameraHandle null, and takePicture then does
		// nothing.
		if (surfaceView != null) {
			Log.i(TAG, "初始化摄像头");
			cameraHandle = new CameraHandle(this, props.getCameraRotate(), facing);
			cameraHandle.initCamera(surfaceView);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	private void initSchoolShareView(int startTime) {
		// Same error-retry pattern as the photo view. The school share page reloads every 110
		// seconds from startTime onward.
		if (shareWebView != null) {
			shareWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					view.loadData(ERROR_PAGE, "text/html; charset=UTF-8", null);
					if (schoolRefreshTask != null) {
						schoolRefreshTask.cancel();
					}
					schoolRefreshTask = new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_REFRESH_SCHOOL_SHARE);
						}
					};
					timer.schedule(schoolRefreshTask, ERROR_REFRESH_TIME);
				}
			});
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_REFRESH_SCHOOL_SHARE);
				}
			}, startTime, REFRESH_TIME_SCHOOL);
			shareWebView.setVisibility(View.VISIBLE);
		}
	}

	private void initGradeShareView(int startTime) {
		if (shareWebView1 != null) {
			// The grade list is loaded once. handleMessage rotates through it and skips the load
			// when it is empty.
			grades = recordDao.getGrades();
			shareWebView1.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					view.loadData(ERROR_PAGE, "text/html; charset=UTF-8", null);
					if (gradeRefreshTask != null) {
						gradeRefreshTask.cancel();
					}
					gradeRefreshTask = new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_REFRESH_GRADE_SHARE);
						}
					};
					timer.schedule(gradeRefreshTask, ERROR_REFRESH_TIME);
				}
			});
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_REFRESH_GRADE_SHARE);
				}
			}, startTime, REFRESH_TIME_GRADE);
			shareWebView1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All three readers share receDataListener, so a card from any port takes the same handler
	 * path. The first uses its default port; the others are bound to ttyS4 and ttyS3.
	 */
	private void initSerialPort() {
		cardReceiver = new ICCardReceiver();
		cardReceiver.setReceiveDataListener(receDataListener);
		cardReceiver.initSerialPort();
		rfidReceiver = new RFIDReceiver("/dev/ttyS4");
		rfidReceiver.setReceiveDataListener(receDataListener);
		rfidReceiver.initSerialPort();
		icCardReceiverNew = new ICCardReceiver("/dev/ttyS3");
		icCardReceiverNew.setReceiveDataListener(receDataListener);
		icCardReceiverNew.initSerialPort();
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private int clickCount = 0;
	private long lastClickTime = 0;

	/**
	 * Captures the whole window through the root view's drawing cache and writes a PNG at quality
	 * 100, named by the current time, into the app's temp save folder. A null cache writes
	 * nothing, and write errors are only logged.
	 */
	private void makeScreenShot(View v) {
		String fname = sdf.format(new Date()) + ".png";
		View view = v.getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(app.getSavePath("temp")
						+ "/" + fname);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示退出
	 */
	public void showExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("退出提示");
		builder.setMessage("确定退出智慧考勤？");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// finish leads to onDestroy, which releases the devices and ends the
						// process.
						finish();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		if (viewPager != null) {
			viewPager.setAdapter(new RelationPagerAdapter());
		}
	}

	/**
	 * The popup is created once and reused. Each call resizes it to the decoded bitmap's pixel
	 * size and centres it on the screen.
	 */
	private void showPhoto(View parent, final String fileName) {
		if (photoWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.photo_window, null);
			photoWindow = new PopupWindow(layout, 800, 1000);
		}
		ImageView photoView = (ImageView) photoWindow.getContentView()
				.findViewById(R.id.image_photo);
		Bitmap bmp = BitmapFactory.decodeFile(fileName);
		photoWindow.setWidth(bmp.getWidth());
		photoWindow.setHeight(bmp.getHeight());
		photoView.setImageBitmap(bmp);

		// With a background drawable set and outside touch enabled, a tap outside the popup closes
		// it.
		photoWindow.setFocusable(true);
		photoWindow.setOutsideTouchable(true);
		photoWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		photoWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * 显示二维码
	 */
	private void initQRCode(View parent) {
		// When the QR setting is off, any QR popup already open is dismissed, so switching the
		// option off takes effect on the next refresh.
		if (!props.isShowQRCode()) {
			if (qrCodeWindow != null && qrCodeWindow.isShowing()) {
				qrCodeWindow.dismiss();
			}
			return;
		}
		int width = 200;
		int height = 200;
		if (qrCodeWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.qr_code_window, null);
			qrCodeWindow = new PopupWindow(layout, width, height + 25);
		}
		ImageView photoView = (ImageView) qrCodeWindow.getContentView()
				.findViewById(R.id.image_photo);
		String url = "http://check.card-vendor.example:8082/check/createQRCode.php";
		url += "?serialNo=" + app.getSerialNo();
		url += "&width=" + width + "&height=" + height;
		// The current time in milliseconds makes each request URL differ, so image caches do not
		// return an old code.
		url += "&time=" + System.currentTimeMillis();

		imageManager.loadBitmap(photoView, url);
		qrCodeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With a null anchor, the image still loads into the popup but the popup is not shown.
		if (parent != null) {
			qrCodeWindow.showAtLocation(parent, Gravity.TOP | Gravity.END,
					10, 50);
		}
	}

	/**
	 * 显示拍照预览
	 */
	private void showPreviewWindow(View parent, Bitmap bitmap) {
		if (previewWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.preview_window, null);
			previewWindow = new PopupWindow(layout, 240, 180);
		}
		ImageView photoView = (ImageView) previewWindow.getContentView()
				.findViewById(R.id.image_photo);
		photoView.setImageBitmap(bitmap);

		// showAsDropDown places the popup below the anchor. Shifting it by -parentHeight moves it
		// up to the anchor's top, and parentWidth - 240 aligns its right edge; an 800-pixel-wide
		// parent gives an x offset of 560.
		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();
		previewWindow.showAsDropDown(parent, parentWidth - 240, -parentHeight);
	}

	/**
	 * 显示屏保窗
	 */
	private void showScreensaver() {
		LinearLayout buttonLayout = (LinearLayout) this
				.findViewById(R.id.layout_button);
		// The popup covers the content area except the button bar. For example, content 1280 high
		// with a 100-pixel bar gives a 1180-pixel popup placed at the content's top.
		int buttonLayoutHeight = buttonLayout.getHeight();

		View contentView = this.getWindow().findViewById(
				Window.ID_ANDROID_CONTENT);
		int contentTop = contentView.getTop();
		int contentWidth = contentView.getWidth();
		int contentHeight = contentView.getHeight();
		webPhotoWindow.setWidth(contentWidth);
		webPhotoWindow.setHeight(contentHeight - buttonLayoutHeight);

		WebView webView = (WebView) webPhotoWindow.getContentView()
				.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://service.school-screen.example/services/screen!dynamic.action?domainId="
				+ props.getDomainId());

		webView.setVisibility(View.VISIBLE);

		webPhotoWindow.setFocusable(true);
		webPhotoWindow.setOutsideTouchable(true);
		webPhotoWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		webPhotoWindow.showAtLocation(buttonLayout, Gravity.TOP | Gravity.START,
				0, contentTop);
	}

	/**
	 * 显示关于
	 * @param parent
	 */
	private void showAbout(View parent) {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * 显示版权
	 * @param parent
	 */
	private void showCopyright(View parent) {
		Intent intent = new Intent();
		intent.setClass(this, SplashActivity.class);
		// 打包数据
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSplash", false);
		intent.putExtras(bundle);// 打包附带进去
		startActivity(intent);
	}

	/**
	 * 显示用户搜索页面
	 * @param parent
	 */
	private void showUserSearch(View parent, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, UserSearchActivity.class);
		Bundle bundle = new Bundle(); // 打包数据
		// The search screen gets lastCardNo under bindCardNo, and cardBindResult reads that same
		// key back from the result.
		bundle.putInt("bindCardNo", lastCardNo);
		intent.putExtras(bundle);// 打包附带进去
		startActivityForResult(intent, requestCode);
	}

	private void showOptions(View parent) {
		Intent intent = new Intent();
		intent.setClass(this, PreferenceActivity.class);
		startActivity(intent);
	}

	private void showCamera(View parent) {
		Intent intent = new Intent();
		intent.setClass(this, CameraActivity.class);
		Bundle bundle = new Bundle();
		// showView enables the camera button only for a non-null user, and resetView disables it,
		// so currentUser is set when this runs from the button. Without a stored record, lastIdx
		// is 0 and no card number is sent.
		bundle.putInt("userId", currentUser.getId());
		if (lastRecord != null) {
			bundle.putInt("lastIdx", lastRecord.getIdx());
			bundle.putInt("cardNo", lastRecord.getCardNo());
		} else {
			bundle.putInt("lastIdx", 0);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	private void initListener() {
		TextView searchUserText = (TextView) findViewById(R.id.text_search_user);
		searchUserText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserSearch(v, REQUEST_USER_SEARCH);
			}
		});

		TextView optionsText = (TextView) findViewById(R.id.text_options);
		optionsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions(v);
			}
		});

		handButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual check passes card 0 with the shown user, which checking stores as a
				// user-type record instead of a card record.
				if (currentUser != null) {
					try {
						checking(0, currentUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		headerLogoText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On handheld devices the logo opens About. Elsewhere, five clicks each within 1
				// second of the previous one take a screenshot; for example, clicks at 0, 0.4,
				// 0.9, 1.5 and 2.2 s give counts 1 to 5. A gap over 1 second restarts the count at
				// 1.
				if (app.isMobile()) {
					showAbout(v);
				} else {
					// 连续点击5次（间隔不超过1秒）截屏
					long currentTime = System.currentTimeMillis();
					if (lastClickTime != 0
							&& (currentTime - lastClickTime) > 1000L) {
						clickCount = 1;
					} else {
						clickCount++;
					}
					lastClickTime = currentTime;
					if (clickCount >= 5) {
						clickCount = 0;
						makeScreenShot(v);
					}
				}
			}
		});

		Button splashButton = (Button) findViewById(R.id.button_splash);
		splashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCopyright(v);
			}
		});

		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCamera(v);
			}
		});

		Button exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showExit();
			}
		});

		bindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Binding needs a card read earlier, because lastCardNo goes to the search screen
				// as the card to bind.
				if (lastCardNo > 0) {
					showUserSearch(v, REQUEST_CARD_BIND);
				} else {
					Toast.makeText(MainActivity.this,
							"卡号：" + lastCardNo + " 未识别", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		Button cardButton = (Button) findViewById(R.id.button_card);
		cardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, GPSActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private void dial(String mobile) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + mobile));
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA) {
			cameraResult(resultCode, data);
		} else if (requestCode == REQUEST_USER_SEARCH) {
			userSearchResult(resultCode, data);
		} else if (requestCode == REQUEST_CARD_BIND) {
			cardBindResult(resultCode, data);
		}
	}

	private void userSearchResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The search screen returns the user id as a string, which is parsed to an int here.
			String userIdStr = data.getExtras().getString("userId");
			final int userId = Integer.parseInt(userIdStr);
			User user = recordDao.getUserById(userId);
			if (user != null) {
				// resetView clears the old screen, and showView draws the chosen user with card
				// number 0. The manual check button is then enabled so that user can be checked in
				// by hand.
				resetView();
				showView(0, user);
				handButton.setEnabled(true);
				handButton.setTextColor(getResources().getColor(
						R.color.button_color_enable));
			}
		}
	}

	private void cardBindResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String userIdStr = bundle.getString("userId");
			final int cardNo = bundle.getInt("bindCardNo");
			final int userId = Integer.parseInt(userIdStr);
			final User user = recordDao.getUserById(userId);
			if (user == null) {
				Toast.makeText(MainActivity.this, "选定的用户不存在",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Handles the server's reply to the bind request. On success it updates the local card
			// list and posts MSG_BIND_CARD_RESULT so the handler redraws the screen. Otherwise it
			// shows the server's message, or a generic failure toast when reading the reply
			// throws.
			MyApplication.BindUserResult resultListener = new MyApplication.BindUserResult() {
				@Override
				public void doResult(JSONObject result) {
					try {
						if ("success".equals(result.get("result"))) {
							if (!result.isNull("cards")) {
								recordDao.updateCards(user.getId(),
										result.getJSONArray("cards"));
							}
							Message msg = new Message();
							msg.what = MSG_BIND_CARD_RESULT;
							Bundle data = new Bundle();
							data.putInt("cardNo", cardNo);
							data.putSerializable("user", user);
							msg.setData(data);
							handler.sendMessage(msg);
						} else {
							String msg = result.getString("msg");
							Toast.makeText(MainActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(MainActivity.this, "绑定失败",
								Toast.LENGTH_LONG).show();
					}
				}
			};
			app.bindCard(userId, cardNo, resultListener);
		}
	}

	private void cameraResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			lastImageFileName = data.getExtras().getString("fileName");
			// A photo taken in the camera screen is attached to the last stored record, and the
			// history list is rebuilt to show its picture flag.
			if (lastRecord != null) {
				recordDao.updateRecordImage(lastRecord.getIdx(),
						lastImageFileName);
				try {
					showHistory(lastRecord.getCardNo(), currentUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Releases the camera, speech, thermometer, the three serial readers and the NFC reader,
		// each only if it was created. System.exit then ends the process, which also stops the
		// timer thread.
		if (cameraHandle != null) {
			cameraHandle.release();
		}

		if (speechHandle != null) {
			speechHandle.release();
		}

		if (bluetoothHandle != null) {
			bluetoothHandle.release();
		}

		if (cardReceiver != null) {
			cardReceiver.release();
		}

		if (rfidReceiver != null) {
			rfidReceiver.release();
		}

		if (icCardReceiverNew != null) {
			icCardReceiverNew.release();
		}

		if (nfcReceiver != null) {
			nfcReceiver.disconnect();
		}
		System.exit(0);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Only the base NFC receiver takes part in the activity's resume and pause; Bluetooth
		// readers are not told.
		if (nfcReceiver instanceof BaseNFCReceiver) {
			((BaseNFCReceiver) nfcReceiver).onResume(this);
		}
		// Reloads the cached settings each time the activity returns to the foreground, for
		// example after the settings screen.
		swingCardMode = props.getSwingCardMode();
		showUserImage = props.isShowUserImage();
		showRelationImage = props.isShowRelationImage();
		showUserVoice = props.isShowUserVoice();
		showUnpayVoice = props.isShowUnpayVoice();
		showGradeVoice = props.isShowGradeVoice();
		showNameVoice = props.isShowNameVoice();
		helloVoice = props.getHelloVoice();
		gradeId = props.getGradeId();
		// Resumes a video that onPause paused. playing stays true across the pause.
		if (playing) {
			if (videoView != null) {
				videoView.start();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		if (nfcReceiver instanceof BaseNFCReceiver) {
			((BaseNFCReceiver) nfcReceiver).onPause(this);
		}
		if (playing) {
			if (videoView != null) {
				videoView.pause();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		 // getId returns null for an intent with no tag. Otherwise the tag id bytes are turned
		 // into a card number and checked in like a serial swipe.
		 if (nfcReceiver != null 
				&& nfcReceiver instanceof BaseNFCReceiver) {
			 byte[] id = ((BaseNFCReceiver)nfcReceiver).getId(intent);
			 if (id != null) {
					int cardNo = RecordUtils.convertCardNo(id);
					try {
						checking(cardNo, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
			 }
		 }
	}

	/**
	 * Clears the shown user, the last record and every view slot, including pager pages and
	 * history rows. checking, forward and the result handlers call it before showView.
	 */
	private void resetView() {
		currentUser = null;
		lastRecord = null;
		lastImageFileName = null;
		noBindCardText.setText("");
		bindButton.setVisibility(View.INVISIBLE);
		noUserLayout.setVisibility(View.GONE);
		handButton.setEnabled(false);
		handButton.setTextColor(getResources().getColor(
				R.color.button_color_disable));
		cameraButton.setEnabled(false);
		cameraButton.setTextColor(getResources().getColor(
				R.color.button_color_disable));
		imageView.setImageBitmap(null);
		nameText.setText("");
		userLayout.setVisibility(View.GONE);
		studentNameText.setText("");
		studentNameText.setOnClickListener(null);
		studentImageView.setImageBitmap(null);
		studentGradeText.setText("");
		studentInfoLayout.setVisibility(View.INVISIBLE);
		studentLayout.setVisibility(View.GONE);
		teacherText.setText("");
		teacherText.setOnClickListener(null);
		if (viewPager != null) {
			viewPager.removeAllViews();
		}
		recordListLayout.removeAllViews();
	}

	private boolean isEnglish(String str) {
		// Matches only ASCII letters, hyphens and spaces, such as "abc-d e". The empty string also
		// matches.
		return str.matches("^[a-zA-Z\\- ]*$");
	}

	private long lastSpeakTime = 0;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private void speakMsg(User user, Date checkTime) {
		long currentSpeakTime = System.currentTimeMillis();
		String checkTimeStr = timeFormat.format(checkTime);
		String msg = "";
		boolean isError = false;
		// The checks run in order: unregistered card, expired user when user voice is off,
		// disabled user, disabled card, then the greeting. Error messages are also shown as
		// toasts.
		if (user == null) {
			msg = "此卡尚未登记";
			isError = true;
		} else if (!showUserVoice && user.getExpire() == 1) {
			if (showUnpayVoice) {
				msg = "请付费后使用";
				isError = true;
			}
		} else if (user.getStatus() < 0) {
			msg = "用户已停用";
			isError = true;
		} else if (user.getCardStatus() <= 0) {
			msg = "此卡已停用";
			isError = true;
		} else {
			String name = user.getSpeakName();
			// Inside the 4-second window only a short message is spoken. For swipes at 0 s and 3
			// s, the second speaks just the name, or just the grade when grade voice is on, name
			// voice is off and the user is a student.
			if ((currentSpeakTime - lastSpeakTime) < SPEAK_TIME_PERIOD) {
				if (showGradeVoice && !showNameVoice && user.isStudent()) {
					Grade grade = user.getGrade();
					if (grade != null) {
						msg = grade.getName();
					} else {
						msg = name;
					}
				} else {
					msg = name;
				}
			} else {
				// A name made only of letters, hyphens and spaces gets the English greeting for
				// the time of day followed by the name.
				if (isEnglish(name)) {
					msg = getHelloMsg(checkTimeStr, HELLO_MSG_EN) + ","
							+ name;
				} else {
					String titleMsg = name;
					if (showGradeVoice && user.isStudent()) {
						Grade grade = user.getGrade();
						if (grade != null) {
							titleMsg = grade.getName();
							if (showNameVoice) {
								titleMsg += name;
							}
						}
					}
					// For school domains, students get a "little friend" suffix in a nursery
					// school and a "classmate" suffix elsewhere, while other users get their
					// title.
					String domainType = props.getDomainType();
					if (domainType.startsWith("school.")) {
						if (user.isStudent()) {
							if (domainType
									.equals("school.nurserySchool")) {
								titleMsg += "小朋友";
							} else {
								titleMsg += "同学";
							}
						} else {
							titleMsg += user.getTitle();
						}
					}
					if (gradeId > 0) {
						titleMsg += ",你的家长来接你了";
					}
					// Both strings are zero-padded HH:mm:ss, so compareTo orders them by time.
					// "15:59:59" gets the normal greeting and "16:00:00" gets the goodbye.
					if (helloVoice == HELLO_VOICE_GOODBYE
							&& checkTimeStr.compareTo("16:00:00") >= 0) {
						msg = titleMsg + ",再见";
					} else {
						msg = titleMsg + getHelloMsg(checkTimeStr, HELLO_MSG_CH);
					}
				}
			}
		}
		// Only a non-empty message is spoken, and only then does it restart the 4-second
		// short-message window.
		if (msg != null && !msg.equals("")) {
			lastSpeakTime = currentSpeakTime;
			speechHandle.speak(msg);
			if (isError) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void speakBodyTemp(User user, float bodyTemp) {
		String msg = "";
		if (user != null) {
			msg += user.getSpeakName();
		}
		msg += "体温" + bodyTemp + "度";
		// Readings below TEMP_LOW or at or above TEMP_HIGH count as abnormal. Below TEMP_NORMAL is
		// normal, and the two remaining bands speak the same fever warning. A null user gives only
		// the temperature with no name.
		if (bodyTemp < CardRecord.TEMP_LOW
				|| bodyTemp >= CardRecord.TEMP_HIGH) {
			msg += "，体温异常，请重新检测";
		} else if (bodyTemp < CardRecord.TEMP_NORMAL) {
			msg += "，体温正常";
		} else if (bodyTemp < CardRecord.TEMP_FEVER) {
			msg += "，发热预警，请医务人员检查确认";
		} else {
			msg += "，发热预警，请医务人员检查确认";
		}
		speechHandle.speak(msg);
	}

	/**
	 * Picks a greeting index by time band: 0 before 08:30, 1 until 12:00, 2 until 17:30 and 3
	 * after that. "12:00:00" falls in band 2, because each band includes its start time.
	 */
	private String getHelloMsg(String timeStr, String[] helloStr) {
		if (timeStr.compareTo("08:30:00") < 0) {
			return helloStr[0];
		} else if (timeStr.compareTo("08:30:00") >= 0
				&& timeStr.compareTo("12:00:00") < 0) {
			return helloStr[1];
		} else if (timeStr.compareTo("12:00:00") >= 0
				&& timeStr.compareTo("17:30:00") < 0) {
			return helloStr[2];
		} else if (timeStr.compareTo("17:30:00") >= 0) {
			return helloStr[3];
		} else {
			return "";
		}

	}

	/**
	 * Every shown swipe restarts the screen saver countdown and closes an open screen saver. A
	 * null user shows the card number with the bind option instead of a profile.
	 */
	private void showView(int cardNo, User user) {
		currentUser = user;
		if (screenSaverTimer != null) {
			screenSaverTimer.start();
		}
		if (webPhotoWindow != null && webPhotoWindow.isShowing()) {
			webPhotoWindow.dismiss();
		}
		if (user == null) {
			showNoUserView(cardNo);
		} else {
			if (user.isStudent()) {
				showStudentView(user);
			} else {
				showUserView(user);
			}
			cameraButton.setEnabled(true);
			cameraButton.setTextColor(getResources().getColor(
					R.color.button_color_enable));
		}
	}

	/**
	 * Non-students get no relation panel, and their photo loads whenever one is set, regardless of
	 * expiry.
	 */
	private void showUserView(User user) {
		relationLayout.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		userLayout.setVisibility(View.VISIBLE);
		nameText.setText(user.getName());
		String image = user.getShowImage();
		if (image != null && !image.equals("")) {
			imageManager.loadBitmap(imageView, image);
		}
	}

	private void showStudentView(final User user) {
		studentInfoLayout.setVisibility(View.VISIBLE);
		studentLayout.setVisibility(View.VISIBLE);
		studentImageView.setVisibility(View.VISIBLE);
		studentNameText.setText(user.getName());
		studentGradeText.setText(user.getGradeName());
		teacherText.setText(user.getTeacherName());
		String image = user.getShowImage();
		// A student photo loads only for a non-expired account (expire 0) or when showUserImage
		// allows it.
		if (image != null && !image.equals("")
				&& (user.getExpire() == 0 || showUserImage)) {
			imageManager.loadBitmap(studentImageView, image);
		}
		final String userMobile = user.getMobile();
		// Tap-to-dial phone icons appear only on handheld devices and only for non-empty numbers.
		if (app.isMobile() && userMobile != null && !userMobile.equals("")) {
			studentNameText.setCompoundDrawables(null, null,
					getBoundedDrawable(R.drawable.phone_32), null);
			studentNameText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dial(userMobile);
				}
			});
		}
		final String teacherMobile = user.getTeacherMobile();
		if (app.isMobile() && teacherMobile != null && !teacherMobile.equals("")) {
			teacherText.setCompoundDrawables(null, null,
					getBoundedDrawable(R.drawable.phone_32), null);
			teacherText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dial(teacherMobile);
				}
			});
		}
		initRelations(user);
	}

	// 必须设置宽高
	private Drawable getBoundedDrawable(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		// Bounds come from the drawable's minimum size, because setCompoundDrawables draws using
		// the bounds already set.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * Shows the unknown card number and the bind button, so the card can be linked to a user
	 * through the search screen.
	 */
	private void showNoUserView(int cardNo) {
		noBindCardText.setText("卡号：" + cardNo);
		relationLayout.setVisibility(View.GONE);
		noBindCardText.setVisibility(View.VISIBLE);
		bindButton.setVisibility(View.VISIBLE);
		noUserLayout.setVisibility(View.VISIBLE);
	}

	private int gradeRefreshCount = 0;
	private int videoPlayCount = 0;
	private boolean playing = false;

	/**
	 * Cycles through the video list in order. With 3 videos, counts 0, 1, 2 and 3 return indexes
	 * 0, 1, 2 and 0. An empty list returns null without advancing the count.
	 */
	private String getPlayVideo() {
		List<String> videos = app.getVideos();
		if (videos.isEmpty()) {
			return null;
		}
		int idx = videoPlayCount % videos.size();
		videoPlayCount++;
		return videos.get(idx);
	}

	/**
	 * The connect and disconnect callbacks speak the state and post MSG_BLUETOOTH_CONNECTED, so
	 * the status text changes on the main thread.
	 */
	private class BodyTempListener implements BluetoothHandle.BluetoothListener {
		@Override
		public void onConnect() {
			onConnect(true);
		}

		@Override
		public void onDisconnect() {
			onConnect(false);
		}

		private void onConnect(boolean connected) {
			if (connected) {
				speechHandle.speak("体温计已连接");
			} else {
				speechHandle.speak("体温计已断开");
			}
			Message msg = new Message();
			msg.what = MSG_BLUETOOTH_CONNECTED;
			Bundle data = new Bundle();
			data.putBoolean("connected", connected);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@Override
		public void onDataReceived(float bodyTemp) {
			// Readings of 0 or below are ignored. Every positive reading is kept for temperature
			// mode, even when it is not joined to a record.
			if (bodyTemp > 0) {
				long currentTime = System.currentTimeMillis();
				lastBodyTemp = bodyTemp;
				lastBodyTempTime = currentTime;
				User user = null;
				// A reading is joined to the last swipe only in checking mode, for a card record,
				// when it is in the valid range and within 2 minutes of the swipe. A reading 90 s
				// after a swipe adds a temperature record with that swipe's card and check time;
				// one at 150 s does not.
				if (lastRecord != null && lastRecord.getCardNo() > 0
						&& lastRecord.getRecordType() == CardRecord.RECORD_TYPE_CARD
						&& (bodyTemp >= CardRecord.TEMP_LOW && bodyTemp < CardRecord.TEMP_HIGH)
						&& (currentTime - lastRecord.getCheckTime().getTime()) <= BODY_TEMP_PERIOD
						&& swingCardMode == SWING_CARD_MODE_CHECKING) {
					int cardNo = lastRecord.getCardNo();
					Date checkTime = lastRecord.getCheckTime();
					int userId = lastRecord.getUserId();
					user = recordDao.getUserById(userId);
					CardRecord record = recordDao.addRecord(cardNo, checkTime,
							userId, bodyTemp);
					app.sendCardRecord(record);
				}
				Message msg = new Message();
				msg.what = MSG_BODY_TEMP;
				Bundle data = new Bundle();
				// When the reading was not joined, user is null and only the temperature is
				// spoken.
				speakBodyTemp(user, bodyTemp);
				data.putFloat("bodyTemp", bodyTemp);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onBattery(int power) {
			speechHandle.speak("体温计电量百分之" + power);
		}
	}

	/**
	 * Created during field initialization, so it uses the looper of the thread that builds the
	 * activity, the main thread, and every case below can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int domainId = props.getDomainId();
			switch (msg.what) {
			case MSG_CARD_CHECKING:
				try {
					checking(data.getInt("cardNo"), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_CARD_FORWARD:
				try {
					forward(data.getInt("recordType"),
							data.getInt("recordNo"),
							(Date) data.getSerializable("checkTime"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Style 1 splits the school photos into two groups, index 0 here and index 1 in
			// MSG_REFRESH_PHOTO1. Devices other than the large tablet also send the view's current
			// pixel size.
			case MSG_REFRESH_PHOTO:
				String url = "https://service.school-screen.example/services/screen!dynamic.action?domainId="
						+ domainId;
				if (schoolStyle == 1) {
					url += "&groupAmount=2&groupIndex=0";
				}
				if (!app.isBigPAD()) {
					url += "&screenWidth=" + photoWebView.getWidth();
					url += "&screenHeight=" + photoWebView.getHeight();
				}
				photoWebView.loadUrl(url);
				break;
			case MSG_REFRESH_PHOTO1:
				String url1 = "https://service.school-screen.example/services/screen!dynamic.action?domainId="
						+ domainId;
				if (schoolStyle == 1) {
					url1 += "&groupAmount=2&groupIndex=1";
				}
				if (!app.isBigPAD()) {
					url1 += "&screenWidth=" + photoWebView1.getWidth();
					url1 += "&screenHeight=" + photoWebView1.getHeight();
				}
				photoWebView1.loadUrl(url1);
				break;
			case MSG_REFRESH_SCHOOL_SHARE:
				shareWebView.loadUrl("https://service.school-screen.example/services/screen!listShare.action?domainId="
						+ domainId);
				break;
			case MSG_REFRESH_GRADE_SHARE:
				// Rotates through the grades one per refresh. With 3 grades, refresh counts 0, 1,
				// 2 and 3 load grades 0, 1, 2 and 0.
				int size = grades.size();
				if (size > 0) {
					int idx = gradeRefreshCount % size;
					Grade grade = grades.get(idx);
					shareWebView1.loadUrl("https://service.school-screen.example/services/screen!listShare.action"
							+ "?domainId=" + domainId + "&gradeId="
							+ grade.getId());
					gradeRefreshCount++;
				}
				break;
			case MSG_BLUETOOTH_CONNECTED:
				boolean connected = data.getBoolean("connected");
				if (connected) {
					bodyTempText.setTextColor(getResources().getColor(
							R.color.button_color_enable));
					bodyTempText.setText("已连接");
				} else {
					bodyTempText.setTextColor(getResources().getColor(
							R.color.button_color_disable));
					bodyTempText.setText("未连接");
				}
				break;
			case MSG_BODY_TEMP:
				bodyTempText.setText(String.valueOf(data.getFloat("bodyTemp")));
				break;
			case MSG_CLOCK:
				headerClockText.setText(clockFormat.format(new Date()));
				break;
			// Starts only when no video is playing. Volume is full only when video volume is
			// enabled and no speech is in progress.
			case MSG_PLAY_VIDEO:
				if (!playing) {
					final String videoFile = getPlayVideo();
					if (videoFile != null) {
						videoView
								.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(final MediaPlayer mp) {
										boolean showVideoVolume = props
												.isShowVideoVolume();

										if (showVideoVolume
												&& !speechHandle.isSpeaking()) {
											mp.setVolume(
													1.0F,
													1.0F);
										} else {
											mp.setVolume(
													0.0F,
													0.0F);
										}
										// Registers under the key videoView an AudioHandle whose
										// playAudio and pauseAudio set the volume to full or zero
										// while the player is playing. onCompletion and onError
										// remove it by the same key.
										if (showVideoVolume) {
											speechHandle
													.addAudioHandle(
															new SpeechHandle.AudioHandle() {
																@Override
																public void playAudio() {
																	Log.i(TAG,
																			"play audioing");
																	if (mp.isPlaying()) {
																		mp.setVolume(
																				1.0F,
																				1.0F);
																	}
																}

																@Override
																public void pauseAudio() {
																	Log.i(TAG,
																			"pause audioing");
																	if (mp.isPlaying()) {
																		mp.setVolume(
																				0.0F,
																				0.0F);
																	}
																}
															}, "videoView");
										}
									}
								});
						videoView
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										speechHandle
												.removeAudioHandle("videoView");
										// Plays the next file in the rotation, looping for as long
										// as the list is non-empty.
										if (playing) {
											String videoFile = getPlayVideo();
											if (videoFile != null) {
												videoView
														.setVideoPath(videoFile);
												videoView.start();
											} else {
												playing = false;
											}
										}
									}
								});
						videoView
								.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										// Returning true marks the error as handled, so
										// MediaPlayer does not also call onCompletion. Playback
										// stays stopped until the next MSG_PLAY_VIDEO.
										playing = false;
										speechHandle
												.removeAudioHandle("videoView");
										return true;
									}
								});
						videoView.setVideoPath(videoFile);
						videoView.start();
						playing = true;
					}
				}
				break;
				case MSG_REFRESH_QR_CODE:
					// The photo web view only anchors the QR popup's position.
					initQRCode(photoWebView);
					break;
				case MSG_BIND_CARD_RESULT:
					final int cardNo = data.getInt("cardNo");
					User user = (User) data.getSerializable("user");
					Toast.makeText(MainActivity.this, "已经将卡号：" + cardNo
							+ " 绑定到用户：" + user.getName(), Toast.LENGTH_LONG).show();
					// Redraws the screen for the newly bound user with the bound card number.
					resetView();
					showView(cardNo, user);
					break;
			}
		}
	};

	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Shows a record forwarded over the socket without storing it. A record number of 0 or below
	 * is ignored, and types other than card and user leave the user null and the card 0.
	 */
	private void forward(int recordType, int recordNo, Date checkTime) {
		if (recordNo > 0) {
			User user = null;
			int cardNo = 0;
			switch (recordType) {
			case CardRecord.RECORD_TYPE_CARD:
				cardNo = recordNo;
				lastCardNo = cardNo;
				user = recordDao.getUserByCardNo(cardNo);
				break;
			case CardRecord.RECORD_TYPE_USER:
				user = recordDao.getUserById(recordNo);
				break;
			}
			int gradeId = props.getGradeId();
			// With a grade configured, only users in that grade are shown. An unknown card is also
			// skipped then, because user is null.
			if (gradeId <= 0 || (user != null && user.getGradeId() == gradeId)) {
				CardRecord lastRecord = null;
				if (user != null && user.getStatus() >= 0
						&& user.getCardStatus() > 0) {
					// The in-memory record has index 0 and exists only for an active user. It is
					// assigned after showHistory, so it is not highlighted but is still available
					// for a thermometer join.
					CardRecord record = new CardRecord(0, cardNo, checkTime);
					record.setUserId(user.getId());
					record.setRecordType(recordType);
					lastRecord = record;
				}

				resetView();
				speakMsg(user, checkTime);
				showView(cardNo, user);
				showHistory(cardNo, user);
				this.lastRecord = lastRecord;
			}
		}
	}

	private void checking(int cardNo, User user) {
		if (cardNo > 0 || user != null) {
			// A positive card number always wins: the user passed in is replaced by the card's
			// owner, which may be null.
			if (cardNo > 0) {
				lastCardNo = cardNo;
				user = recordDao.getUserByCardNo(cardNo);
			}
			CardRecord lastRecord = null;
			Date currentTime = new Date();
			// Only users whose status is 0 or above and whose card status is above 0 get a record.
			// Others hear the matching error from speakMsg.
			if (user != null && user.getStatus() >= 0
					&& user.getCardStatus() > 0) {
				if (swingCardMode == SWING_CARD_MODE_CHECKING) {
					// Coordinates come from the latest GPS point of the bus route, or stay 0,0
					// without one.
					double baiduX = 0, baiduY = 0;
					if (busRoutes != null) {
						LatLng lastPoint = busRoutes.getLastPoint();
						if (lastPoint != null) {
							baiduX = lastPoint.longitude;
							baiduY = lastPoint.latitude;
						}
					}
					int recordType = CardRecord.RECORD_TYPE_CARD;
					int doorNumber = 1;
					int doorUse = 1;
					// The manual check stores a user-type record. On a bus with a direction set,
					// the direction becomes the door number and the boarding status picks an up or
					// down record; other statuses keep the card type.
					if (cardNo <= 0) {
						recordType = CardRecord.RECORD_TYPE_USER;
					} else if (busRoutes != null && busRoutes.getDirection() > BusRoutes.DIRECTION_NONE) {
						doorNumber = busRoutes.getDirection();
						doorUse = busRoutes.getAboardStatus();
						switch (busRoutes.getAboardStatus()) {
						case BusRoutes.ABOARD_STATUS_GET_UP:
							recordType = CardRecord.RECORD_TYPE_UP;
							break;
						case BusRoutes.ABOARD_STATUS_UP_DOWN:
							recordType = CardRecord.RECORD_TYPE_DOWN;
							break;
						}
					}

					// The stored record is uploaded, announced and photographed, and it becomes
					// lastRecord for highlighting and for thermometer joins.
					CardRecord record = recordDao.addRecord(cardNo,
							currentTime, user.getId(), recordType, doorNumber,
							doorUse, baiduX, baiduY);
					lastRecord = record;
					app.sendCardRecord(record);
					speakMsg(user, currentTime);
					this.takePicture(record);

				} else if (swingCardMode == SWING_CARD_MODE_TEMP) {
					// A reading within 2 minutes and in the valid range is stored with this swipe.
					// Any reading, valid or not, is spoken and then cleared, so the next swipe
					// needs a fresh measurement.
					if (lastBodyTemp > 0) {
						if ((lastBodyTemp >= CardRecord.TEMP_LOW && lastBodyTemp < CardRecord.TEMP_HIGH)
								&& (currentTime.getTime() - lastBodyTempTime) <= BODY_TEMP_PERIOD) {
							CardRecord record = recordDao.addRecord(cardNo,
									currentTime, user.getId(), lastBodyTemp);
							app.sendCardRecord(record);
						}
						speakBodyTemp(user, lastBodyTemp);
						lastBodyTemp = 0;
						lastBodyTempTime = 0;
					} else {
						speechHandle.speak("测体温模式，请先测体温再刷卡");
					}
				}
			} else {
				speakMsg(user, currentTime);
			}
			resetView();
			// Set after resetView, which nulls this field, and before showHistory, which
			// highlights it. Only a valid user in swipe mode 0 leaves a non-null record here.
			this.lastRecord = lastRecord;
			showView(cardNo, user);
			showHistory(cardNo, user);
		}
	}

	/**
	 * Pages are the views in relationPages. destroyItem does nothing because resetView clears the
	 * pager itself. instantiateItem wraps the position with a modulo and catches the exception
	 * that addView throws when the view already has a parent.
	 */
	public class RelationPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return relationPages != null ? relationPages.size() : 0;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-instantiate every page on
			// notifyDataSetChanged, which picks up the pages initRelations just rebuilt.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(final View container, int position) {
			int count = relationPages.size();
			if (count == 0) {
				return null;
			}
			int index = position % count;
			final View view = relationPages.get(index);
			try {
				((ViewPager) container).addView(view, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Does nothing without a camera. Errors from taking the picture are only logged.
	 */
	private void takePicture(final CardRecord record) {
		if (cameraHandle != null) {
			try {
				cameraHandle.takePicture(
						new CameraHandle.PreviewCallback() {
							@Override
							public void onPreview(Bitmap bitmap, Date pictureTime) {
								// The bitmap form saves the picture itself and then takes the same
								// path as the file-name form.
								String imageFileName = cameraHandle.savePicture();
								onPreview(imageFileName, pictureTime);
							}

							@Override
							public void onPreview(String imageFileName,
									Date pictureTime) {
								// A null file name means saving failed, and the toast names the
								// record index. Otherwise the record gets the image path and the
								// file is uploaded with the record's user, card, index and picture
								// time.
								if (imageFileName == null) {
									Toast.makeText(
											MainActivity.this,
											"文件保存失败 " + record.getIdx(),
											Toast.LENGTH_LONG).show();
								} else {
									recordDao.updateRecordImage(
											record.getIdx(), imageFileName);
									app.syncUploadFile(record.getUserId(), 
											record.getCardNo(), record.getIdx(), pictureTime,
											imageFileName);
								}
							}
						}, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void showHistory(int cardNo, User user) {
		recordListLayout.removeAllViews();
		List<CardRecord> hists;
		// History is looked up by user when known, otherwise by card number, so an unregistered
		// card still lists its swipes.
		if (user != null) {
			hists = recordDao.getRecordsByUser(user.getId());
		} else {
			hists = recordDao.getRecordsByCard(cardNo);
		}
		int lastIdx = 0;
		// The record matching lastRecord's index is drawn in blue. Without a last record, lastIdx
		// is 0.
		if (lastRecord != null) {
			lastIdx = lastRecord.getIdx();
		}
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int count = 0;
		TableRow row = null;
		for (Iterator<CardRecord> it = hists.iterator(); it.hasNext();) {
			View view = inflater.inflate(R.layout.record_item, null);
			CardRecord record = it.next();
			addCardListRow(view, record, lastIdx);
			// A new table row starts every historyColumn records. With 2 columns, 5 records fill
			// rows of 2, 2 and 1.
			if ((count % historyColumn) == 0) {
				row = new TableRow(this);
				recordListLayout.addView(row);
			}
			row.addView(view);
			count++;
		}
	}

	private void addCardListRow(final View view, final CardRecord record,
			int lastIdx) {
		TextView cardNoText = (TextView) view.findViewById(R.id.edittext_card_no);
		cardNoText.setText(record.getCardNoStr());
		if (record.getIdx() == lastIdx) {
			cardNoText.setTextColor(getResources().getColor(R.color.blue));
		}
		TextView timeText = (TextView) view.findViewById(R.id.edittext_check_time);
		timeText.setText(dateFormat.format(record.getCheckTime()));
		if (record.getIdx() == lastIdx) {
			timeText.setTextColor(getResources().getColor(R.color.blue));
		}
		ImageView flagImage = (ImageView) view.findViewById(R.id.image_picture_flag);
		final String image = record.getImage();
		// The picture flag appears only when the image file exists on disk. If a path is set but
		// the file is gone, the flag keeps its inflated visibility.
		if (image != null && !image.equals("")) {
			File imageFile = new File(image);
			if (imageFile.exists()) {
				flagImage.setVisibility(View.VISIBLE);
				flagImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhoto(v, image);
					}
				});
			}
		} else {
			flagImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Splits the relations into ViewPager pages of relationColumn entries each. Example with 4
	 * columns and 6 relations: page one holds 4 and page two holds 2. The short last page is added
	 * after the loop. With relationMultiColumn, slots 2 and 3 go into the second row, which turns
	 * 4 columns into a 2x2 grid. Every relationColumn value set in this class is 2 to 5. A null
	 * relation list leaves the previous pages in relationPages.
	 */
	private void initRelations(User user) {
		List<UserRelation> relations = user.getRelations();
		if (relations != null) {
			relationPages.clear();
			int relationCount = relations.size();
			relationCountText.setText(String.valueOf(relationCount));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View tableView = null;
			TableRow row;
			for (int i = 0; i < relationCount; i++) {
				UserRelation relation = relations.get(i);
				View relationView = createRelationView(user, relation);
				int position = i % relationColumn;
				if (position == 0) {
					tableView = inflater.inflate(R.layout.relation_table, null);
					row = (TableRow) tableView.findViewById(R.id.relation_0);
					row.addView(relationView);
				} else if (position == relationColumn - 1) {
					row = (TableRow) tableView.findViewById(R.id.relation_0);
					if (relationMultiColumn && (position/2 == 1)) {
						row = (TableRow) tableView.findViewById(R.id.relation_1);
						row.setVisibility(View.VISIBLE);
					}
					row.addView(relationView);
					relationPages.add(tableView);
					tableView = null;
				} else {
					row = (TableRow) tableView.findViewById(R.id.relation_0);
					if (relationMultiColumn && (position/2 == 1)) {
						row = (TableRow) tableView.findViewById(R.id.relation_1);
						row.setVisibility(View.VISIBLE);
					}
					row.addView(relationView);
				}				
			}
			if (tableView != null) {
				relationPages.add(tableView);
			}
			// Tells the pager its pages changed so it rebuilds them from relationPages.
			viewPager.getAdapter().notifyDataSetChanged();
			relationLayout.setVisibility(View.VISIBLE);
		}
	}

	private View createRelationView(final User user, final UserRelation relation) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.relation_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview_relation);
		// Relation photos are enlarged to 200 pixels on the large tablet and 150 on the on-site
		// tablet; other devices keep the layout size.
		if (app.isBigPAD()) {
			imageView.getLayoutParams().width = 200;
			imageView.getLayoutParams().height = 200;
		} else if (app.isOnPAD()) {
			imageView.getLayoutParams().width = 150;
			imageView.getLayoutParams().height = 150;
		}
		String image = relation.getShowImage();
		// Uses the same expiry rule as the student photo, but showRelationImage is the override.
		if (image != null && !image.equals("")
				&& (user.getExpire() == 0 || showRelationImage)) {
			imageManager.loadBitmap(imageView, image);
		}
		TextView relationTitleText = (TextView) view.findViewById(R.id.relation_title);
		relationTitleText.setText(relation.getShowName());
		final String mobile = relation.getMobile();
		// As with the student and teacher, tap-to-dial is offered only on handheld devices and
		// only for a non-empty number.
		if (app.isMobile() && mobile != null && !mobile.equals("")) {
			relationTitleText.setCompoundDrawables(null, null,
					getBoundedDrawable(R.drawable.phone_32), null);
			relationTitleText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dial(mobile);
				}
			});
		}
		return view;
	}
}
