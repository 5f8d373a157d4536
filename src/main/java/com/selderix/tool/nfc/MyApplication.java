/*
 * Application-wide hub for a card-attendance client: on creation it loads preferences, derives a
 * device serial from a network MAC address, and classifies the device from its model and serial
 * port. initData then builds the shared services once and syncs domain settings, grades, users and
 * publicity videos from the server. It also schedules two repeating tasks on one Timer: a resync
 * every three minutes and a resend of the highest card record every thirty seconds. Activities
 * reach the shared services through getters, and the serial number tags every server and socket
 * call. The publicity video map is shared by sync, the video listener and getVideos, which all
 * lock on this object.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velderex.card.check.GPSRecord;
import com.velderex.card.check.SocketHandle;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import com.velderex.card.obj.User;
import com.velderex.card.utils.CardProperties;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.ImageManager;
import com.velderex.card.utils.LogCatHelper;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.SoapClient;
import com.velderex.card.utils.UploadManager;
import com.velderex.card.utils.WebCacheManager;

import java.io.File;
import java.io.FileFilter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application implements Constants {

	private static final String TAG = "MyApplication";
	/**
	 * Used only by updateExtInfo to format the install and update times.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static final String LOGS_PATH = "velderex/logs/card";
	
	/**
	 * Device class set by getType during initSerialNo; it decides whether initData treats a failed
	 * first sync as fatal.
	 */
	private int type;
	private static final int TYPE_MOBILE = 0;
	private static final int TYPE_BIGPAD = 1;
	private static final int TYPE_PAD = 2;
	private static final int TYPE_TV = 3;
	private static final int TYPE_ONPAD = 4;

	private static final String[] MODEL_PAD = {"P80h", "AMG7A07", "S8-701u"};
	private static final String[] MODEL_TV = {"M8S", "MXQ", "K1.1", "S01", "rk322x", "HX_3229", "S905XQ", "TVBOX", "MXQpro", "MXQ Pro", "MXQpro+"};
	
	/**
	 * Seven days in milliseconds, 1000*60*60*24*7 = 604,800,000; cleanPhoto deletes photos older
	 * than this.
	 */
	private static final long CHECK_PHOTO_TIMEOUT = 1000l * 60l * 60l * 24l *7; //保存一周
	/**
	 * Page size for user sync; a page that comes back with 100 or more users triggers a request
	 * for the next page.
	 */
	private static final int USER_PAGE_SIZE = 100;
	
	/**
	 * Returned by initData and turned into a dialog message by confirmExit; 0 means success.
	 */
	private static final int ERR_SERVICE = -1;
	private static final int ERR_NOT_CONNECT = -2;
	private static final int ERR_NOT_BIND = -3;
	
	/**
	 * Passed to the DAO when collecting records whose images were not sent, so they can be queued
	 * again.
	 */
	private static final int REUPLOAD_DAYS = 1;
	private static final int ONLINE_DATA_DELAY_TIME = 1000 * 30; //首次同步未成功时获取数据的延迟时间
	private static final int DATA_DELAY_TIME = 1000 * 60 * 3; //普通状态下获取数据的延迟及间隔时间
	
	/**
	 * Zero until initSerialNo sets it; sent as a string with every server call.
	 */
	private int serialNo;
	private String versionName;
	private int versionCode;
	/**
	 * Set once initService has built the services, so later initData calls reuse them.
	 */
	private boolean inited;
	
	private RecordDao recordDao;
	private SocketHandle socketHandle;
	private ImageManager imageManager;
	private WebCacheManager cacheManager;
	private UploadManager uploadManager;
	private SoapClient soapClient;
	
	private CardProperties props;
	/**
	 * Highest card record known by idx; set by sync and by sendCardRecord, and resent every 30 s.
	 */
	private CardRecord maxRecord;
	
	/**
	 * One Timer thread runs both scheduled tasks in turn, so a slow resync delays the next resend.
	 */
	private Timer timer = new Timer();
	/**
	 * Serials whose records this device listens to; persisted in props on each change and resent
	 * after every sync. Copy-on-write lets the timer thread join the list while callers add or
	 * remove.
	 */
	private List<String> listenMachines = new CopyOnWriteArrayList<String>(); 
	
	/**
	 * Keyed by server video id; insertion order is kept, so getVideos lists videos in the order
	 * first received.
	 */
	private Map<Long, PublicityUrl> publicityUrls = new LinkedHashMap<Long, MyApplication.PublicityUrl>();
	/**
	 * While null, sync only records URLs; once set, entries are loaded into the cache.
	 */
	private WebCacheManager.FinishedListener videoListener = null; 
	private LogCatHelper log;
	
	/**
	 * Cache entry for one publicity video: the server URL and, after the cache manager stores it,
	 * the local file path.
	 */
	private class PublicityUrl implements WebCacheManager.CacheEntity {
		
		private String url;
		private String localPath;
		private int type;

		public PublicityUrl(String url, int type) {
			this.url = url;
			this.type = type;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getLocalPath() {
			return localPath;
		}

		@Override
		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}
	
	}
	
	public String getWifiMacAddress() {
		return getMacAddress("wlan0");
	}

	public String getEthMacAddress() {
		return getMacAddress("eth0");
	}

	/**
	 * Looks up the named interface and formats its hardware address as lowercase two-digit hex
	 * pairs joined by colons, e.g. bytes 0x0A, 0x1B give "0a:1b". Returns null when the interface
	 * is missing or its address can't be read.
	 */
	private String getMacAddress(String name) {
		try {
			NetworkInterface nic = NetworkInterface.getByName(name);
			if (nic != null) {
				byte[] buf = nic.getHardwareAddress();
				// Newer Android versions give no hardware address; the MAC is then unknown.
				if (buf == null)
					return null;
				StringBuilder mac = new StringBuilder();
				for (int i = 0; i < buf.length; i++) {
					if (mac.length() > 0)
						mac.append(':');
					mac.append(String.format("%02x", buf[i]));
				}

				return mac.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public CardProperties getProps() {
		return props;
	}

	/**
	 * Runs only while no serial is known: reads the stored serial, else derives one from the Wi-Fi
	 * MAC, falling back to eth0 when Wi-Fi reports the fixed 02:00:00:00:00:00 value. Version
	 * fields and device type are filled in the same branch, so they stay unset if a serial was
	 * already present on entry. Throws if the package info can't be found.
	 */
	private void initSerialNo() throws Exception {
		if (serialNo <= 0) {
			serialNo = props.getSerialNo();
			if (serialNo <= 0) {
				String macAddress = getWifiMacAddress();
				if (macAddress != null) {
					if (macAddress.equals("02-00-00-00-00-00") || macAddress.equals("02:00:00:00:00:00")) {
						macAddress = getEthMacAddress();
					}
					// The serial is the absolute hash of the MAC text and is stored in props, so
					// it stays the same across restarts once set. Without an Ethernet address it
					// stays unset, as without a Wi-Fi address.
					if (macAddress != null) {
						serialNo = Math.abs(macAddress.hashCode());
						props.setSerialNo(serialNo);
					}
				}
			}

			PackageInfo pi = getPackageManager().getPackageInfo(
					"com.velderex.card", 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			type = getType();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}

	/**
	 * A readable /dev/ttyS2 is what getType uses to pick the large pad types.
	 */
	public boolean checkSerialPort() {
		File sf = new File("/dev/ttyS2");
		return sf.exists() && sf.canRead();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		// props must exist before initSerialNo and resetDebug, which both read it.
		props = new CardProperties(this.getSharedPreferences("options",
				Context.MODE_PRIVATE));
		try {
			// A failure here leaves serial, version and type at their defaults but still lets
			// debug logging be set up.
			initSerialNo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		resetDebug();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "onTerminate");
	}

	public int getSerialNo() {
		return serialNo;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Adds the serial to the persisted listen list once, without duplicates, and tells the server
	 * in the background. Returns true for any non-empty serial whatever the server replies; server
	 * failures are only logged.
	 */
	public boolean listenRecord(final String srcSN) {
		boolean ret = false;
		if (srcSN != null && !srcSN.equals("")) {
			if (!listenMachines.contains(srcSN)) {
				listenMachines.add(srcSN);
				props.setListenMachines(listenMachines);
			}
			
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject result = soapClient.listenRecord(String.valueOf(serialNo), srcSN);
						if (!"success".equals(result.get("result"))) {
							Log.i(TAG, "listenRecord error " + result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return "";
				}
			}.execute();
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Sends the comma-joined list in one call on the caller's thread; true only when the server
	 * answers "success".
	 */
	public boolean listenRecords(String srcSNs) {
		boolean ret = false;
		if (srcSNs != null && !srcSNs.equals("")) {
			try {
				JSONObject result = soapClient.listenRecords(String.valueOf(serialNo), srcSNs);
				if ("success".equals(result.get("result"))) {
					ret = true;
				} else {
					Log.i(TAG, "listenRecord error " + result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns false for a null or empty map without contacting the server.
	 */
	private boolean updateExtInfo(Map<String, String> extInfos) {
		boolean ret = false;
		if (extInfos != null && extInfos.size() != 0) {
			try {
				JSONObject result = soapClient.updateExtInfo(String.valueOf(serialNo), extInfos);
				if ("success".equals(result.get("result"))) {
					ret = true;
				} else {
					Log.i(TAG, "listenRecord error " + result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	/**
	 * Mirror of listenRecord: removes locally, persists, and asks the server in the background;
	 * true for any non-empty serial.
	 */
	public boolean removeListenRecord(final String srcSN) {
		boolean ret = false;
		if (srcSN != null && !srcSN.equals("")) {
			if (listenMachines.contains(srcSN)) {
				listenMachines.remove(srcSN);
				props.setListenMachines(listenMachines);
			}

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject result = soapClient.removeListenRecord(String.valueOf(serialNo), srcSN);
						if (!"success".equals(result.get("result"))) {
							Log.i(TAG, "listenRecord error " + result.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return "";
				}
			}.execute();

			ret = true;
		}

		return ret;
	}
	
	/**
	 * Returns 0 or one of the ERR_ codes. A sync that throws is fatal only on phones and plain
	 * pads; other types carry on offline and retry sooner. A sync that returns false always stops
	 * here with ERR_NOT_BIND, before any timer is scheduled.
	 */
	public int initData() {
		boolean updateData = false;

		try {
			initService();
		} catch (Exception e) {
			e.printStackTrace();
			return ERR_SERVICE;
		}

		try {
			boolean result = updateLocalData();
			updateData = true;
			if (!result) {
				return ERR_NOT_BIND;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isMobile() || isPAD()) {
				return ERR_NOT_CONNECT;
			}
		}
		
		//定时同步远程数据
		long time = updateData ? DATA_DELAY_TIME : ONLINE_DATA_DELAY_TIME;
		// E.g. after a thrown first sync on a TV the first resync runs after 30 s, then every 3
		// min; after a good first sync it waits 3 min.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				try {
					Log.i(TAG, "auto rsync data.");
					if (updateLocalData()) 
						Log.i(TAG, "update success");
					else 
						Log.i(TAG, "update failure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, time, DATA_DELAY_TIME);

		// Starts at once and repeats every 30 s; with no known max record it sends a new
		// CardRecord built from 0, 0 and the current time.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (maxRecord != null) sendCardRecord(maxRecord);
				else sendCardRecord(new CardRecord(0, 0, new Date()));
			}
		}, 0, 1000 * 30);
		
		try {
			// A failure while re-queuing images does not change the result.
			initLosenImage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Asks the DAO for records with unsent images, passing REUPLOAD_DAYS, and hands each to the
	 * upload manager's retry queue.
	 */
	private void initLosenImage() throws Exception {
		List<CardRecord> list = recordDao.getNotSendImage(REUPLOAD_DAYS);
		Log.i(TAG, "losen count " + list.size());
		for (CardRecord record : list) {
			uploadManager.addLosenQueue(record);
		}
	}
	
	/**
	 * Gathers device and package details under fixed keys, with the type mapped to a name such as
	 * "TV", and posts them to the server; any failure is only printed.
	 */
	public void updateExtInfo() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					"com.velderex.card", 0);
			
			Map<String, String> extInfos = new HashMap<String, String>();
			switch (type) {
			case TYPE_MOBILE:
				extInfos.put("type", "MOBILE");
				break;
			case TYPE_TV:
				extInfos.put("type", "TV");
				break;
			case TYPE_BIGPAD:
				extInfos.put("type", "BIGPAD");
				break;
			case TYPE_PAD:
				extInfos.put("type", "PAD");
				break;
			case TYPE_ONPAD:
				extInfos.put("type", "ONPAD");
				break;
			default:
				extInfos.put("type", "UNKNOW");
				break;
			}

			extInfos.put("model", getModel());
			extInfos.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
			extInfos.put("release", Build.VERSION.RELEASE);
			extInfos.put("firstInstallTime", dateFormat.format(new Date(pi.firstInstallTime)));
			extInfos.put("lastUpdateTime", dateFormat.format(new Date(pi.lastUpdateTime)));
			extInfos.put("packageName", pi.packageName);
			extInfos.put("versionCode", String.valueOf(pi.versionCode));
			extInfos.put("versionName", pi.versionName);

			updateExtInfo(extInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the DAO, socket handle, managers and client once, restores the saved listen list, and
	 * starts photo cleanup in the background. inited is set only after every step succeeds, so a
	 * throw leaves it false and the next call starts over.
	 */
	private void initService() throws Exception {
		if (!inited) {
			recordDao = new RecordDao(this);
			socketHandle = new SocketHandle(this);
			socketHandle.init();

			imageManager = new ImageManager(this);
			cacheManager = new WebCacheManager(this);
			uploadManager = new UploadManager(this);
			soapClient = new SoapClient();
			
			listenMachines.addAll(props.getListenMachines());
			
			new AsyncTask<Long, Void, String>() {

				@Override
				protected String doInBackground(Long... params) {
					// The start time is captured when the task is created, so file age is measured
					// from then.
					cleanPhoto(params[0]);
					return "";
				}
			}.execute(System.currentTimeMillis());
			inited = true;
		}
	}

	/**
	 * Deletes plain files in the photo folder last modified more than seven days before now;
	 * folders are kept. E.g. an age of 8 days is 691,200,000 ms, above 604,800,000, so the file
	 * goes.
	 */
	private void cleanPhoto(final long now) {
		File photoDir = getSavePath("photo");
		File[] delPhotos = photoDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				long lastModify = f.lastModified();
				if (f.isFile() && (now - lastModify > CHECK_PHOTO_TIMEOUT)) {
					return true;
				}
				return false;
			}
		});
		
		// 目录不可读时 listFiles 返回 null
		if (delPhotos == null) {
			return;
		}
		
		for (int i = 0; i < delPhotos.length; i++) {
			delPhotos[i].delete();
		}
	}

	/**
	 * Fetches one page of users starting from maxId and stores each; if the page is full it
	 * recurses with the id of the last stored user, so replies of 100, 100 and 50 users take three
	 * requests. Returns false as soon as any page fails.
	 */
	public boolean updateUserData(String lastSyncTime, int maxId) throws Exception {
		
		JSONObject result = soapClient.syncUsers(String.valueOf(serialNo), lastSyncTime, maxId, USER_PAGE_SIZE);
		if ("success".equals(result.get("result"))) {
			int maxUserId = 0;
			int userCount = 0;
			JSONArray users = result.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				User addUser = recordDao.addUser(users.getJSONObject(i));
				// The last user stored in the page gives the id for the next request.
				maxUserId = addUser.getId();
				userCount++;
			}
			
			Log.i(TAG, "userCount " + userCount);
			
			if (userCount >= USER_PAGE_SIZE) {
				return updateUserData(lastSyncTime, maxUserId);
			}
			
			return true;
		} else {
			Log.i(TAG, result.getString("msg"));
		}
		return false;
	}
	
	/**
	 * Pulls changes since the saved sync time: domain settings, the highest record, publicity
	 * videos and display flags, grades, and the first page of users. Returns true only if every
	 * user page arrived; otherwise the old sync time is kept so the next run asks again from the
	 * same point.
	 */
	public boolean updateLocalData() throws Exception {
		String lastSyncTime = props.getSyncTime();
		JSONObject resultObj = soapClient.syncDatas(String.valueOf(serialNo), lastSyncTime, USER_PAGE_SIZE);
		if ("success".equals(resultObj.get("result"))) {
			String domainId = resultObj.getString("domainId");
			if (domainId != null) props.setDomainId(Integer.parseInt(domainId));
			
			String domainName = resultObj.getString("domainName");
			if (domainName != null) props.setDomainName(domainName);
			
			String domainType = resultObj.getString("domainType");
			if (domainType != null) props.setDomainType(domainType);
			
			String uploadURL = resultObj.getString("uploadURL");
			if (uploadURL != null) props.setUploadUrl(uploadURL);
			
			JSONObject maxRecordObj = resultObj.getJSONObject("maxRecord");
			// If the server holds a higher idx than the local store, that record is stored and
			// becomes maxRecord; otherwise the local highest record is used.
			if (maxRecordObj != null && !maxRecordObj.isNull("idx")) {
				int remoteMaxIdx = maxRecordObj.getInt("idx");
				int localMaxIdx = recordDao.getMaxIndex();
				if (localMaxIdx < remoteMaxIdx) {
					maxRecord = recordDao.addRecord(maxRecordObj);
				} else if (localMaxIdx >= remoteMaxIdx) {
					maxRecord = recordDao.getRecord(localMaxIdx);
				}
			}
			
			JSONArray videoObjs = resultObj.getJSONArray("publicityVideos");
			//保存宣传短片
			downloadVideoUrls(videoObjs);
			
			String publicityType = resultObj.getString("publicityType");
			boolean publicityAudio = resultObj.getBoolean("publicityAudio");
			props.setShowVideo("video".equals(publicityType));
			props.setShowVideoVolume(publicityAudio);
			
			
			props.setShowQRCode(resultObj.getBoolean("showQRCode"));
			
			JSONArray grades = resultObj.getJSONArray("grades");
			for (int i = 0; i < grades.length(); i++) {
				recordDao.addGrade(grades.getJSONObject(i));
			}
			
			int maxUserId = 0;
			int userCount = 0;
			JSONArray users = resultObj.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				User addUser = recordDao.addUser(users.getJSONObject(i));
				maxUserId = addUser.getId();
				userCount++;
			}
			
			boolean ret = true;
			if (userCount >= USER_PAGE_SIZE) {
				// The first page came from syncDatas; later pages come from syncUsers, starting at
				// the last id stored.
				ret = updateUserData(lastSyncTime, maxUserId);
			}
			
			if (ret) {
				String syncTime = resultObj.getString("syncTime");
				// Saved only after all user pages succeed.
				if (syncTime != null) props.setSyncTime(syncTime);
			}
			
			//重新监听
			try {
				// Failures here do not change the sync result.
				listenRecords(VelderexUtils.join(listenMachines, ","));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return ret;
		} else {
			Log.i(TAG, resultObj.getString("msg"));
		}
		return false;
	}
	
	/**
	 * Reads bus objects from keys "bus", "bus1", "bus2" and so on, stopping at the first missing
	 * key; a reply other than "success" gives an empty list.
	 */
	public List<JSONObject> syncRegularBus() throws Exception {
		String serialNoStr = String.valueOf(getSerialNo());
		List<JSONObject> objList = new ArrayList<JSONObject>();
		JSONObject ret = soapClient.getRegularBus(serialNoStr);
		if ("success".equals(ret.getString("result"))) {
			int idx = 0;
			String busKey = "bus";
			while(ret.has(busKey)) {
				objList.add(ret.getJSONObject(busKey));
				busKey = "bus"+(++idx);
			}
		}
		
		return objList;
	}

	@SuppressWarnings("unchecked")
	private synchronized void downloadVideoUrls(JSONArray videoObjs) throws JSONException {
		List<Long> newIds = new ArrayList<Long>();
		for (int i = 0; i < videoObjs.length(); i++) {
			JSONObject videoObj = videoObjs.getJSONObject(i);
			long id = videoObj.getLong("id");
			String url = videoObj.getString("savedPath");
			int type = videoObj.getInt("type");
			PublicityUrl entity = publicityUrls.get(id);
			if (entity != null) {
				entity.setUrl(url);
			} else {
				entity = new PublicityUrl(url, type);
				publicityUrls.put(id, entity);
			}
			newIds.add(id);
			if (videoListener != null) {
				cacheManager.loadFile(entity, videoListener);
			}
		}
		
		Iterator<Long> iter = publicityUrls.keySet().iterator();
		while (iter.hasNext()) {
			long id = iter.next();
			if (!newIds.contains(id)) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Returns local paths only for videos the cache has stored, so a video still downloading is
	 * left out.
	 */
	public synchronized List<String> getVideos() {
		List<String> videos = new ArrayList<String>();
		Iterator<PublicityUrl> iter = publicityUrls.values().iterator();
		while (iter.hasNext()) {
			PublicityUrl each = iter.next();
			String localPath = each.getLocalPath();
			if (localPath != null && !localPath.equals("")) {
				videos.add(localPath);
			}
		}
		
		return videos;
	}

	public RecordDao getRecordDao() {
		return recordDao;
	}

	public SocketHandle getSocketHandle() {
		return socketHandle;
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	public WebCacheManager getCacheManager() {
		return cacheManager;
	}

	public UploadManager getUploadManager() {
		return uploadManager;
	}

	public SoapClient getSoapClient() {
		return soapClient;
	}

	public boolean isInited() {
		return inited;
	}

	public void syncUploadFile(int userId, int cardNo, int idx, Date pictureTime,
			String fileName) {
		uploadManager.addQueue(userId, cardNo, idx, pictureTime, fileName);
	}

	/**
	 * Folder under external storage named velderex/<path>, created with its parents if absent.
	 */
	public File getSavePath(String path) {
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();
		File dir = new File(sdcardPath, "velderex/" + path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Code 0 goes straight to the main screen. Otherwise a dialog shows the message for the code:
	 * "确认" continues to the main screen, "退出" finishes the activity. An unknown code shows an
	 * empty message.
	 */
	public void confirmExit(final Activity act, int errorCode) {
		if (errorCode == 0) {
			startMainActivity(act);
		} else {
			String msg = "";
			switch (errorCode) {
			case ERR_NOT_BIND:
				msg = "本序列号：" + serialNo + "尚未注册到云服务，是否继续使用爱上学考勤？";
				break;
			case ERR_NOT_CONNECT:
				msg = "无法连接禾木云服务，是否离线使用爱上学考勤？";
				break;
			case ERR_SERVICE:
				msg = "本地服务初始化失败，是否继续使用爱上学考勤？";
				break;
			default:
				break;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage(msg);
			builder.setTitle("退出提示");
			builder.setNegativeButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startMainActivity(act);
						}
					});

			builder.setPositiveButton("退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							act.finish();
						}
					});

			builder.create().show();
		}
	}

	public interface BindUserResult {
		public void doResult(JSONObject result);
	}

	/**
	 * Does nothing when act is already the main activity, so confirming there just closes the
	 * dialog.
	 */
	private void startMainActivity(final Activity act) {
		if (!(act instanceof MainActivity)) {
			Intent intent = new Intent();
			intent.setClass(act, MainActivity.class);
			act.startActivity(intent);
			act.finish();
		}
	}

	/**
	 * Keeps maxRecord as the record with the highest idx seen, then sends this record over the
	 * socket.
	 */
	public void sendCardRecord(final CardRecord record) {
		if (maxRecord == null || record.getIdx() > maxRecord.getIdx()) {
			maxRecord = record;
		}
		socketHandle.sendCardRecord(serialNo, record);
	}
	
	public void sendGPSRecord(final GPSRecord record, int busId, int direction) {
		socketHandle.sendGPSRecord(serialNo, record, busId, direction);
	}

	/**
	 * Calls the server in the background and passes the reply to the listener on the UI thread;
	 * the listener gets null if the call threw.
	 */
	public void bindCard(final int userId, final int cardNo, final BindUserResult resultListener) {
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject result = null;
				try {
					result = soapClient.bindCard(String.valueOf(serialNo), userId, cardNo);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				resultListener.doResult(result);
			}
			
		}.execute();
	}

	public List<String> getListenMachines() {
		return listenMachines;
	}
	
	public String getModel() {
		return Build.MODEL;
	}
	
	/**
	 * Orientation is read when this runs, so a large pad started in landscape is ONPAD and in
	 * portrait BIGPAD. Otherwise the model is checked against the pad list first, then the TV
	 * list.
	 */
	private int getType() {
		String model = getModel();
		int type;
		
		// A readable serial port marks the large pad types; landscape selects ONPAD.
		if (checkSerialPort()) {
			if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				type = TYPE_ONPAD;
			} else {
				type = TYPE_BIGPAD;
			}
		} else {
			if (isInArray(MODEL_PAD, model)) {
				type = TYPE_PAD;
			} else if (isInArray(MODEL_TV, model)) {
				type = TYPE_TV;
			} else {
				type = TYPE_MOBILE;
			}
		}
		
		return type;
	}
	
	public int getOrientation() {
		return this.getResources().getConfiguration().orientation;
	}
	
	private boolean isInArray(String[] models, String model) {
		for (int i = 0; i < models.length; i++) {
			// Matches on an equal name ignoring case, or on a case-sensitive prefix, e.g. model
			// "MXQ Pro" matches through "MXQ".
			if (model.equalsIgnoreCase(models[i]) || model.startsWith(models[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isMobile() {
		return type == TYPE_MOBILE;
	}
	
	public boolean isBigPAD() {
		return type == TYPE_BIGPAD;
	}
	
	public boolean isOnPAD() {
		return type == TYPE_ONPAD;
	}
	
	public boolean isPAD() {
		return type == TYPE_PAD;
	}
	
	public boolean isTV() {
		return type == TYPE_TV;
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean checkNetwork() {
	    ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = manager.getActiveNetworkInfo();
	    return info != null && info.isConnected();
	}

	/**
	 * Setting the listener starts caching every known video with it; later syncs use it for new
	 * entries too.
	 */
	public synchronized void setVideoListener(WebCacheManager.FinishedListener videoListener) {
		this.videoListener = videoListener;
		//缓存视频
		Iterator<PublicityUrl> iter = publicityUrls.values().iterator();
		while (iter.hasNext()) {
			cacheManager.loadFile(iter.next(), videoListener);
		}
	}

	/**
	 * Turns logcat capture on when the stored domain id is 489 and off otherwise, creating or
	 * stopping the helper only on a change, so repeated calls do nothing extra. onCreate calls it
	 * before any sync has stored a domain id in this run.
	 */
	public void resetDebug() {
		// 仅在指定域下开启日志记录
		boolean debug = (props.getDomainId() == 489);
		if (debug && log == null) {
			log = LogCatHelper.getInstance(this, LOGS_PATH);
			log.startService();
		} else if (!debug && log != null) {
			log.stopService();
			log = null;
		}
	}
}
