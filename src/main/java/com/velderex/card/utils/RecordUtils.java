/*
 * Classifies raw device frames by their 4-byte leading header and reads fields from fixed offsets:
 * serial number at 4, record type at 12, record number at 16 and a 7-byte timestamp at 20.
 * getDataType maps a frame to one of the TYPE_ codes, and getCheckTime turns the timestamp bytes
 * into text with getDate and parses that text with the shared dateFormat.
 */
package com.velderex.card.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordUtils {
	
	private static final String TAG="RecordUtils";
	/**
	 * Codes returned by getDataType; a frame whose start matches none of the tested headers gives
	 * 0.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_FIND_MACHINE = 2;
	public static final int TYPE_GET_TIME = 3;
	public static final int TYPE_GET_SERVER = 4;
	public static final int TYPE_GET_RECORD = 5;
	public static final int TYPE_SET_SERVER = 6;
	public static final int TYPE_SET_TIME = 7;
	public static final int TYPE_SET_CONTROL = 8;
	public static final int TYPE_GET_CONTROL = 9;
	
	/**
	 * Every header is compared with VelderexUtils.startWith against the first bytes of a frame;
	 * the TYPE_ headers all begin with 0x19 and differ only in their second byte.
	 */
	public static final byte[] TYPE_FIND_MACHINE_HEADER = new byte[] { 0x19, (byte) 0x94, 0x00, 0x00 };
	public static final byte[] TYPE_NORMAL_HEADER = new byte[] { 0x19, 0x20, 0x00, 0x00 };
	public static final byte[] TYPE_SET_TIME_HEADER = new byte[] { 0x19, 0x30, 0x00, 0x00 };
	public static final byte[] TYPE_GET_TIME_HEADER = new byte[] { 0x19, 0x32, 0x00, 0x00 };
	public static final byte[] TYPE_SET_CONTROL_HEADER = new byte[] { 0x19, (byte) 0x80, 0x00, 0x00 };
	public static final byte[] TYPE_GET_CONTROL_HEADER = new byte[] { 0x19, (byte) 0x82, 0x00, 0x00 };
	public static final byte[] TYPE_SET_SERVER_HEADER = new byte[] { 0x19, (byte) 0x90, 0x00, 0x00 };
	public static final byte[] TYPE_GET_SERVER_HEADER = new byte[] { 0x19, (byte) 0x92, 0x00, 0x00 };
	public static final byte[] TYPE_GET_RECORD_HEADER = new byte[] { 0x19, (byte) 0xB0, 0x00, 0x00 };
	public static final byte[] TYPE_GPS_HEADER = new byte[] { 0x18, 0x20, 0x00, 0x00 };
	
	/**
	 * The pattern parses the text getDate builds: year, month, day, then hours, minutes and
	 * seconds.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Bytes 0 and 1 go through VelderexUtils.convertByteToInt, and byte 2, read unsigned as 0..255,
	 * adds multiples of 100000. For example, byte 2 = 0x03 adds 300000. Byte 3 is never read, but
	 * a buffer shorter than 4 bytes, or null, yields 0.
	 */
	public static int convertCardNo(byte[] buf){
		
		if(buf!=null && buf.length>=4){
			return VelderexUtils.convertByteToInt(buf[0],buf[1]) + ((buf[2] & 0xFF) * 100000);
		}
		return 0;
	}
	
	public static int getDataType(byte[] data) {
		
		int result=0;
		// Headers are tested in this order and the first match decides the type.
		if (VelderexUtils.startWith(data, TYPE_NORMAL_HEADER)) {
			result = TYPE_NORMAL;
		} else if (VelderexUtils.startWith(data, TYPE_FIND_MACHINE_HEADER)) {
			result = TYPE_FIND_MACHINE;
		} else if (VelderexUtils.startWith(data, TYPE_SET_TIME_HEADER)) {
			result = TYPE_SET_TIME;
		} else if (VelderexUtils.startWith(data, TYPE_GET_TIME_HEADER)) {
			result = TYPE_GET_TIME;
		} else if (VelderexUtils.startWith(data, TYPE_GET_SERVER_HEADER)) {
			result = TYPE_GET_SERVER;
		} else if (VelderexUtils.startWith(data, TYPE_GET_RECORD_HEADER)) {
			result = TYPE_GET_RECORD;
		} else if (VelderexUtils.startWith(data, TYPE_SET_SERVER_HEADER)) {
			result = TYPE_SET_SERVER;
		} else if (VelderexUtils.startWith(data, TYPE_SET_CONTROL_HEADER)) {
			result = TYPE_SET_CONTROL;
		} else if (VelderexUtils.startWith(data, TYPE_GET_CONTROL_HEADER)) {
			result = TYPE_GET_CONTROL;
		} 

		return result;
	}

	public static String getSerialNoStr(byte[] data){

		return String.valueOf(getSerialNo(data));
	}
	
	public static int getSerialNo(byte[] data){
		
		// The int at offset 4; getSerialNoStr returns this value as decimal text.
		return VelderexUtils.convertByteToInt(data, 4);
	};
	
	public static int getCardNo(byte[] data) {

		return getRecordNo(data);
	};
	
	public static int getUserId(byte[] data) {

		return getRecordNo(data);
	}
	
	/**
	 * The record number is read as 4 little-endian bytes from offset 16. getCardNo and getUserId
	 * both return this same field.
	 */
	public static int getRecordNo(byte[] data) {
		
		return VelderexUtils.convertByteToInt(data, 16);
	}
	
	public static int getRecordType(byte[] data) {
		
		// The mask reads the byte unsigned, so 0xFF gives 255 rather than -1 and the result is
		// always in 0..255.
		return data[12] & 0xFF;
	}
	
	public static Date getCheckTime(byte[] data) {
		
		// The timestamp starts at offset 20 and takes 7 bytes.
		String dateStr = getDate(data, 20);
		try {
			return dateFormat.parse(dateStr);
		} catch (ParseException e) {
			
			// Unparseable timestamp text gives the current time instead of an exception, so the
			// caller cannot tell it from a reading taken now.
			return new Date();
		}
	}
	
	public static String getDate(byte[] data, int start) {
		// Each byte is printed in hex, so its two hex digits read as two decimal digits: 0x25
		// becomes the text 25 and 0x07 becomes 7. The two year bytes are joined into one field,
		// and SimpleDateFormat accepts the one-digit fields.
		return Integer.toHexString(data[start]) + Integer.toHexString(data[start + 1]) + "-"
				+ Integer.toHexString(data[start + 2]) + "-" + Integer.toHexString(data[start + 3]) + " "
				+ Integer.toHexString(data[start + 4]) + ":" + Integer.toHexString(data[start + 5]) + ":"
				+ Integer.toHexString(data[start + 6]);
	}

}
