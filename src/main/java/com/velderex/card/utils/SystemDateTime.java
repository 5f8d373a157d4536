/*
 * Sets the device's wall clock to the given Date through SystemClock.
 */
package com.velderex.card.utils;

import android.os.SystemClock;

import java.util.Date;

/**
 * 设置系统时间
 */
public class SystemDateTime {

	public static void setSystemTime(Date date) {
		SystemClock.setCurrentTimeMillis(date.getTime());
	}
}
