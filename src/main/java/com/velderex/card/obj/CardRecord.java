/*
 * Holds one check record of a given type (card, temperature, user, up or down) with an optional
 * image, body temperature, Baidu coordinates and door values, and its fields match the columns of
 * the records table. createData packs the record into one fixed-size packet tagged with a serial
 * number that the caller supplies.
 */
package com.velderex.card.obj;

import android.util.Log;

import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;

import java.nio.ByteBuffer;
import java.util.Date;

public class CardRecord implements Constants {
	private static final String TAG = "CardRecord";
	
	// 1: cardNo, 16: up, 17: down, 14: temp, 15: userId, 0: not exists
	public static final int	RECORD_TYPE_NOTEXISTS = 0;
	public static final int	RECORD_TYPE_CARD = 1;
	public static final int RECORD_TYPE_TEMP = 14;
	public static final int RECORD_TYPE_USER = 15;
	public static final int	RECORD_TYPE_UP = 16;
	public static final int	RECORD_TYPE_DOWN = 17;
	
	public static final float TEMP_LOW 		= 32f;
	public static final float TEMP_HIGH 	= 40f;
	public static final float TEMP_NORMAL	= 37.5f;
	public static final float TEMP_FEVER	= 38.5f;
	
	private int 	idx;
	private int 	recordType;
	private int 	cardNo;
	private int 	userId;
	private Date 	checkTime;
	private String	image;
	private float	bodyTemp;
	private int		imageSendFlag;
	private double	baiduX, baiduY;
	/**
	 * Both start at 1, the same as the door column defaults in the database.
	 */
	private int		doorNumber = 1, doorUse = 1;
	
	public CardRecord(int idx, int cardNo, Date checkTime) {
		this.idx 		= idx;
		this.cardNo 	= cardNo;
		this.checkTime 	= checkTime;
	}
	
	public int getIdx() {
		return idx;
	}
	
	public int getCardNo() {
		return this.cardNo;
	}
	
	public String getCardNoStr() {
		// A card number of 0 or less gives an empty string.
		return cardNo > 0 ? String.valueOf(this.cardNo) : "";
	}
	
	public Date getCheckTime() {
		return this.checkTime;
	}
	
	public int getRecordType() {
		return this.recordType;
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public float getBodyTemp() {
		return bodyTemp;
	}
	
	public void setBodyTemp(float bodyTemp) {
		this.bodyTemp = bodyTemp;
	}
	
	public int getImageSendFlag() {
		return this.imageSendFlag;
	}
	
	public void setImageSendFlag(int imageSendFlag) {
		this.imageSendFlag = imageSendFlag;
	}

	public double getBaiduX() {
		return baiduX;
	}

	public void setBaiduX(double baiduX) {
		this.baiduX = baiduX;
	}

	public double getBaiduY() {
		return baiduY;
	}

	public void setBaiduY(double baiduY) {
		this.baiduY = baiduY;
	}

	public int getDoorNumber() {
		return doorNumber;
	}

	public void setDoorNumber(int doorNumber) {
		this.doorNumber = doorNumber;
	}

	public int getDoorUse() {
		return doorUse;
	}

	public void setDoorUse(int doorUse) {
		this.doorUse = doorUse;
	}

	public byte[] createData(int serialNo) {
		int recordType = getRecordType();
		
		// The buffer holds PACKET_SIZE bytes; bytes left unwritten stay 0 and array() returns all
		// of them, while writing past the end throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
		buf.put(RecordUtils.TYPE_NORMAL_HEADER);
		buf.put(VelderexUtils.convertIntToByte(serialNo));
		buf.put(VelderexUtils.convertIntToByte(this.getIdx()));

		// Casting to byte keeps the low 8 bits, so type 17 fits, but a door number of 300 would be
		// sent as 44.
		buf.put((byte)recordType);
		buf.put((byte)0);
		buf.put((byte)doorNumber);
		buf.put((byte)doorUse);
		
		if (recordType == CardRecord.RECORD_TYPE_CARD || 
			recordType == CardRecord.RECORD_TYPE_TEMP ||
			recordType == CardRecord.RECORD_TYPE_UP ||
			recordType == CardRecord.RECORD_TYPE_DOWN) {
			// cardNo
			buf.put(VelderexUtils.convertIntToByte(this.getCardNo()));
		} else if (recordType == CardRecord.RECORD_TYPE_USER) {
			// userId
			buf.put(VelderexUtils.convertIntToByte(this.getUserId()));
		} else if (recordType == CardRecord.RECORD_TYPE_NOTEXISTS) {
			// A not-exists record still writes a zero in the id slot, so the fields after it keep
			// their offsets.
			buf.put(VelderexUtils.convertIntToByte(0));
		} else {
			Log.i(TAG, "recordType " + recordType + " is not support");
			// An unsupported type produces no packet, so callers must handle null.
			return null;
		}
		buf.put(VelderexUtils.convertDateToByte(this.getCheckTime()));
		buf.put((byte)0);

		// body temp
		if (this.bodyTemp > 0) {
			buf.put(VelderexUtils.convertIntToByte(Float.floatToIntBits(this.bodyTemp)));
		} else {
			// GPS bd x, y
			buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(this.baiduX)));
			buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(this.baiduY)));
		}
		
		return buf.array();
	}
}
