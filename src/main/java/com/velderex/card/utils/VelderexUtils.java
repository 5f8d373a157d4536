/*
 * Static helpers that convert between byte arrays, hex text, integers, IP addresses, ports and BCD
 * date bytes; multi-byte integers use little-endian order, low byte first.
 */
package com.velderex.card.utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VelderexUtils {

    /**
     * Returns false for null or empty arrays, including an empty prefix, and when data is shorter
     * than prefix.
     */
    public static boolean startWith(byte[] data,byte[] prefix){
    	if(data==null||prefix==null||data.length==0||prefix.length==0||data.length<prefix.length){
    		return false;
    	}
    	for(int i=0;i<prefix.length;i++){
    		if(data[i]!=prefix[i]){
    			return false;
    		}
    	}
    	return true;
    }
	
	public static int parseHextoInt(String hex){
		
		return Integer.parseInt(hex,16);
	}
	
	/**
	 * Reads two bytes low-first into 0–65535; data0 0x34 and data1 0x12 give 0x1234, and masking
	 * with 0xffff after the shift drops data1's sign extension.
	 */
	public static int convertByteToInt(byte data0 , byte data1){
		return (data0&0x000000ff)|((data1<<8)&0x0000ffff);
		
	}
	
	/**
	 * 将4个byte转换为int(低位在前，高位在后)
	 * @param data
	 * @return
	 */
	public static int convertByteToInt(byte[] data,int start) {
		// Needs start+3 within the array; the result is negative when the last byte is 0x80 or
		// more.
		return (data[start + 0] & 0xff) | ((data[start + 1] & 0xff) << 8) | ((data[start + 2] & 0xff) << 16)
				| ((data[start + 3] & 0xff) << 24);
	}
	
	/**
	 * 将data字节数组转换为16进制byte.
	 * @param data
	 * @return
	 */
	public static byte[] convertHexToByte(byte[] data,int start,int length){
		// Reads pairs of hex characters and stores them in reverse order, so "1234" gives {0x34,
		// 0x12}; an odd length drops the last character and any parse error returns an empty
		// array.
		try {
			int len = length/2;
			byte[] bs = new byte[len];
			for(int i=0 ; i<len ; i++){
				String str = new String(data,i*2 + start,2);
				bs[len-i-1] = (byte) Integer.parseInt(str, 16);
			}
			return bs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
	/**
	 * 将byte转换为16进制输出
	 * @param dataByte
	 * @return
	 */
	public static String convertByteToHex(byte[] dataByte){
		return convertByteToHex(dataByte,0,dataByte.length);
	}
	
	public static String convertByteToHex(byte[] dataByte,int start,int len ){
		
		StringBuffer buf = new StringBuffer();
		for(int i = start;i<start+len;i++){
			// No zero padding, so 0x05 prints as "5", and every value, the last included, is
			// followed by a space.
			String str =Integer.toHexString(dataByte[i]&0xff);
			buf.append(""+str+" ");
		}
		
		return buf.toString();
	}
	/**
	 * 将ip转换为byte。
	 * @param ip
	 * @return
	 */
	public static byte[] convertIPToByte(String ip){
		String[] pieces = ip.split("\\.");
		byte[] ret = new byte[pieces.length];
		for(int i=0;i<pieces.length;i++){
			// Parts 128–255 wrap to negative bytes with the same bit pattern; the array has one
			// byte per dot-separated part.
			ret[i] = (byte)Integer.parseInt(pieces[i]);
		}
		return ret;
	}
	
	/**
	 * 将端口换算成byte
	 * @param port
	 * @return
	 */
	public static byte[] convertPortToByte(int port){
		byte low =(byte)(port & 0xFF);
		byte high =(byte) (( port >> 8 ) & 0xFF);
		return new byte[]{low,high};
	}
	/**
	 * 将int转换为byte(低位在前，高位在后)
	 * @param value
	 * @return
	 */
	public static byte[] convertIntToByte(int value){
		byte byte0 =(byte) (value & 0xFF);   
		byte byte1 =(byte) (( value >> 8 ) & 0xFF);   
		byte byte2 =(byte) (( value >> 16 ) & 0xFF);   
		byte byte3 =(byte) (( value >> 24 ) & 0xFF);  
		return new byte[]{byte0,byte1,byte2,byte3};
	}
	
	/**
	 * 将long转换为byte数组(低-高)
	 * @param value
	 * @return
	 */
	public static byte[] convertLongToByte(long value) {
		byte byte0 = (byte) (value & 0xFF);
		byte byte1 = (byte) ((value >> 8) & 0xFF);
		byte byte2 = (byte) ((value >> 16) & 0xFF);
		byte byte3 = (byte) ((value >> 24) & 0xFF);
		byte byte4 = (byte) ((value >> 32) & 0xFF);
		byte byte5 = (byte) ((value >> 40) & 0xFF);
		byte byte6 = (byte) ((value >> 48) & 0xFF);
		byte byte7 = (byte) ((value >> 56) & 0xFF);
		return new byte[]{byte0,byte1,byte2,byte3,byte4,byte5,byte6,byte7};
	}
	
	/**
	 * Writes the decimal digits as BCD by rereading them as hex, so 59 becomes 0x59; meant for
	 * 0–99.
	 */
	public static byte convertTimeToByte(int data){
		return (byte)Integer.parseInt(String.valueOf(data),16);
	}
	/**
	 * Seven BCD bytes in the default time zone: century, year within century, month 1–12 (Calendar
	 * months start at 0), day, 24-hour hour, minute, second.
	 */
	public static byte[] convertDateToByte(Date time){
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		ByteBuffer buf = ByteBuffer.allocate(7);
		int year = cal.get(Calendar.YEAR);
		int month =  cal.get(Calendar.MONTH);
		int day =  cal.get(Calendar.DATE);
		int hour =  cal.get(Calendar.HOUR_OF_DAY);
		int minute =  cal.get(Calendar.MINUTE);
		int second =  cal.get(Calendar.SECOND);

		buf.put(convertTimeToByte(year/100));
		buf.put(convertTimeToByte(year%100));
		buf.put(convertTimeToByte(month+1));
		buf.put(convertTimeToByte(day));
		buf.put(convertTimeToByte(hour));
		buf.put(convertTimeToByte(minute));
		buf.put(convertTimeToByte(second));
		return buf.array();
	}
	
    /**
     * Returns "" for a null or empty list; null items are appended as the text "null".
     */
    public static String join(List<String> list, String separator) {
        String ret = "";
        if (list != null && list.size() != 0) {
            Iterator<String> it = list.iterator();
            boolean first = true;
            while (it.hasNext()) {
                String item = it.next();
                if (first) {
                    first = false;
                    ret += item;
                } else {
                    ret += (separator + item);
                }
            }
        }
        return ret;
    }

}
