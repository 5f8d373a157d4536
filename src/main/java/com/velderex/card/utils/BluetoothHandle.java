/*
 * Shared base for Bluetooth thermometer links. Subclasses implement discovery and monitoring and
 * call the protected on* methods, which update the connected flag and pass events on to the
 * registered listeners. onDataReceived turns raw bytes into a body temperature and reports only
 * positive values. The constructor turns Bluetooth on if it is off and marks the handle as
 * initialised.
 */
package com.velderex.card.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BluetoothHandle {

	private static final String TAG = "BluetoothHandle";

	/**
	 * Reconnect interval in milliseconds (10 s), for subclasses.
	 */
	protected static final int RECONNECT_PERIOD = 10 * 1000;

	/** 是否已经初始化 **/
	volatile protected boolean inited = false;

	/** 是否已和设备连接 **/
	volatile protected boolean connected = false;

	protected int reconnectCount = 0;

	protected Context context;
	protected Handler mHandler;
	protected BluetoothAdapter mBluetoothAdapter;
	protected List<BluetoothListener> listeners;

	public BluetoothHandle(Context context) {
		this.context = context;
		// The Handler binds to the constructing thread's Looper, so construct on a thread that has
		// one, such as the main thread.
		mHandler = new Handler();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only starts turning Bluetooth on; the adapter may still be off when the
			// constructor returns.
			mBluetoothAdapter.enable();
		}

		listeners = new ArrayList<BluetoothListener>();
		inited = true;
	}

	/**
	 * 重置蓝牙
	 */
	protected void resetBluetooth() {
		Log.i(TAG, "disable bluetooth");
		// Both calls are asynchronous, so enable is requested before the disable has finished.
		mBluetoothAdapter.disable();
		Log.i(TAG, "enable bluetooth");
		mBluetoothAdapter.enable();
	}

	/**
	 * 回调onConnect
	 */
	protected void onConnect() {
		connected = true;
		for (BluetoothListener listener : listeners) {
			listener.onConnect();
		}
	}

	/**
	 * 回调onDisconnect
	 */
	protected void onDisconnect() {
		// Disconnect is reported only after a connect, and only once per connection.
		if (!connected) {
			return;
		}
		connected = false;
		for (BluetoothListener listener : listeners) {
			listener.onDisconnect();
		}
	}

	/**
	 * 回调onDataReceived
	 */
	protected boolean onDataReceived(String deviceName, byte[] dataBytes) {
		// A value of zero or below counts as no reading: listeners are skipped and false is
		// returned.
		float bodyTemp = BodyTempParser.parser(deviceName, dataBytes);
		if (bodyTemp <= 0) {
			return false;
		}
		for (BluetoothListener listener : listeners) {
			listener.onDataReceived(bodyTemp);
		}
		return true;
	}

	/**
	 * 回调onBattery
	 */
	protected void onBattery(byte[] dataBytes) {
		String powerStr = VelderexUtils.convertByteToHex(dataBytes, 0, dataBytes.length);
		// The hex text from convertByteToHex is trimmed and parsed as a base-10 int; text that
		// contains letters throws NumberFormatException.
		int power = Integer.parseInt(powerStr.trim());
		for (BluetoothListener listener : listeners) {
			listener.onBattery(power);
		}
	}

	/**
	 * 查找设备
	 */
	public abstract void discoverDevice(final DiscoverListener listener);

	/**
	 * 子类实现此方法进行通信监听
	 */
	public abstract void monitor(String deviceName);

	/**
	 * 释放资源
	 */
	public void release() {
		inited = false;
	}

	/**
	 * 获取配对的蓝牙设备
	 */
	public List<BluetoothDevice> getDevices() {
		// Returns a new list, so callers can change it without touching the adapter's bonded set.
		return new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
	}

	/**
	 * 蓝牙搜索回调接口
	 */
	public interface DiscoverListener {
		/**
		 * 蓝牙发现回调函数
		 * 
		 * @param devices
		 *            发现的设备
		 */
		public void onDiscover(List<BluetoothDevice> devices);
	};

	/**
	 * 监听事件
	 */
	public static interface BluetoothListener {
		/**
		 * 连接上设备
		 */
		public void onConnect();

		/**
		 * 与设备断开连接
		 */
		public void onDisconnect();

		/**
		 * 设备发来数据
		 */
		public void onDataReceived(float bodyTemp);

		/**
		 * 蓝牙电量更新
		 */
		void onBattery(int power);
	}

	/**
	 * 添加事件监听器
	 */
	public void addListener(BluetoothListener listener) {
		// The list is a plain ArrayList iterated by the on* methods; do not add or remove
		// listeners from inside a callback.
		listeners.add(listener);
	}

	/**
	 * 释放监听器
	 */
	public void removeListener(BluetoothListener listener) {
		listeners.remove(listener);
	}

}
