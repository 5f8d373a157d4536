/*
 * Reads tag IDs with the phone's own NFC hardware through Android foreground dispatch. init gets
 * the adapter and a pending intent that returns tags to the same activity, and opens NFC settings
 * if NFC is off. The activity must call onResume and onPause from its matching lifecycle methods,
 * and pass each tag intent to getId.
 */
package com.velderex.card.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;
import android.util.Log;

public class BaseNFCReceiver extends NFCReceiver {
	
	private static final String TAG = "BaseNFCReceiver";
	protected NfcAdapter nfcAdapter;
	protected PendingIntent pendingIntent;
	public static String[][] TECHLISTS;
	@SuppressLint("NewApi")
	public static IntentFilter[] FILTERS;
	private Activity act;

	static {
		try {
			// Each inner array holds one technology, so a tag matches if it supports any one of
			// IsoDep, NfcV or NfcF.
			TECHLISTS = new String[][] {
					new String[] { IsoDep.class.getName() }, // 非接触式智能卡
					new String[] { NfcV.class.getName() }, // 支持ISO 15693规范的NFC卡
					new String[] { NfcF.class.getName() } };// 支持FeliCa规范的NFC卡

			// A MIME type failure would be swallowed here and leave FILTERS null.
			FILTERS = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		} catch (Exception e) {
		}
	}

	public BaseNFCReceiver(Activity act) {
		this.act = act;
	}
	
	@Override
	public void init() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(act);
		// SINGLE_TOP delivers tag intents to the running activity instance instead of starting a
		// new one.
		pendingIntent = PendingIntent.getActivity(act, 0, new Intent(act, act.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// The adapter is null on devices without NFC; onResume and onPause then do nothing.
		if (nfcAdapter != null) {
			if (!nfcAdapter.isEnabled()) { // 如果NFC功能没打开
				act.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
			}
		}
	}

	@Override
	public void disconnect() {
	}

	/**
	 * 初始化启用NFC
	 */
	public void onResume(Activity act) {
		Log.i(TAG, "onResume");
		if (nfcAdapter != null) {
			// Must run while the activity is in the foreground, paired with
			// disableForegroundDispatch in onPause.
			nfcAdapter.enableForegroundDispatch(act, pendingIntent, FILTERS, TECHLISTS);
		}
	}

	/**
	 * NFC的前台调度系统
	 * 
	 * 这里用于确保当前activity是可见的 否则就可能使用其他activity来响应NFC标签了。
	 */
	public void onPause(Activity act) {
		Log.i(TAG, "onPause");
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(act);
		}
	}

	/**
	 * 读取标签id
	 */
	public byte[] getId(Intent intent) {
		// 检测到了新的Action是加载NDEF格式的数据
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

		} else {
			// Returns null for NDEF_DISCOVERED intents and for intents that carry no tag.
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				return tag.getId();
			}
		}
		return null;
	}

}
