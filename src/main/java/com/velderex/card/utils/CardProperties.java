/*
 * Gives typed access to settings held in one SharedPreferences instance. Each property has a key
 * constant, a getter that supplies a default when the key is absent, and a setter that writes and
 * commits at once. All reads and writes go through the three setOption overloads and the
 * get*Property helpers, so a key must be read with the same type it was written with. Implementing
 * Constants brings in defaults such as the server host, the server port and the goodbye greeting.
 * The list of listened machines is stored as one comma-separated string and split again on
 * reading.
 */
package com.velderex.card.utils;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class CardProperties implements Constants {
	public static final String PROPERTY_DOMAIN_ID = "domainId";
	public static final String PROPERTY_DOMAIN_NAME = "domainName";
	public static final String PROPERTY_DOMAIN_TYPE = "domainType";
	public static final String PROPERTY_UPLOAD_URL = "uploadURL";
	public static final String PROPERTY_QR_CODE_URL = "qrCodeURL";
	public static final String PROPERTY_SYNC_TIME = "syncTime";
	/**
	 * The stored key is spelled schoolStype. Changing that spelling would make values already
	 * saved unreadable through getSchoolStyle.
	 */
	public static final String PROPERTY_SCHOOL_STYLE = "schoolStype";
	public static final String PROPERTY_CAMERA_SIZE = "cameraSize";
	public static final String PROPERTY_CAMERA_ROTATE = "cameraRotate";
	public static final String PROPERTY_CAMERA_ENABLE = "cameraEnable";
	public static final String PROPERTY_SWING_CARD_MODE = "swingMode";
    public static final String PROPERTY_HELLO_VOICE = "helloVoice";
	public static final String PROPERTY_BLUETOOTH_MODE = "bluetoothMode";
	public static final String PROPERTY_BLUETOOTH_NAME = "bluetoothName";
	public static final String PROPERTY_BLUETOOTH_ADDRESS = "bluetoothAddress";
	public static final String PROPERTY_NFC_RECEIVER_TYPE = "nfcReceiverType";
	public static final String PROPERTY_NFC_RECEIVER_NAME = "nfcReceiverName";
	public static final String PROPERTY_NFC_RECEIVER_ADDRESS = "nfcReceiverAddress";
	public static final String PROPERTY_SHOW_VIDEO = "showVideo";
	public static final String PROPERTY_SHOW_VIDEO_VOLUME = "showVideoVolume";
	public static final String PROPERTY_SHOW_GRADE_VOICE = "showGradeVoice";
	public static final String PROPERTY_SHOW_NAME_VOICE = "showNameVoice";
	public static final String PROPERTY_SHOW_QR_CODE = "showQRCode";
	public static final String PROPERTY_NOPAYUSER_SHOW_USER_IMAGE = "noPayUserShowUserImage";
	public static final String PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE = "noPayUserShowRelationImage";
	public static final String PROPERTY_NOPAYUSER_SHOW_USER_VOICE = "noPayUserShowUserVoice";
	public static final String PROPERTY_NOPAYUSER_SHOW_UNPAY_VOICE = "noPayUserShowUnpayVoice";

    /**
     * Returned by getCameraSize when no size has been stored.
     */
    public static final int DEFAULT_CAMERA_SIZE = 800; // 默认摄像头分辨率最大边
    public static final int DEFAULT_SCHOOL_STYLE = 3; // 默认学校类型

    public static final String PROPERTY_GRADE_ID = "gradeId";
    public static final String PROPERTY_SERIAL_NO = "serialNo";
    public static final String PROPERTY_SERVER_HOST = "serverHost";
    public static final String PROPERTY_SERVER_PORT = "serverPort";
    public static final String PROPERTY_LISTEN_MACHINES = "listenMachines";

	/**
	 * Every accessor reads and writes this instance directly; no values are cached in this class.
	 */
	private SharedPreferences props;

	public CardProperties(SharedPreferences props) {
		this.props = props;
	}
	
	/**
	 * commit writes to storage before returning. The three overloads store a String, an int and a
	 * boolean respectively.
	 */
	public void setOption(String key, String value) {
        SharedPreferences.Editor editor = props.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    public void setOption(String key, int value) {
    	SharedPreferences.Editor editor = props.edit();
    	editor.putInt(key, value);
    	editor.commit();
    }
    
    public void setOption(String key, boolean value) {
    	SharedPreferences.Editor editor = props.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }
    
    /**
     * A missing key reads as the empty string.
     */
    public String getStringProperty(String key) {
    	return props.getString(key, "");
    }
    
    public String getStringProperty(String key, String defalutValue) {
    	return props.getString(key, defalutValue);
    }
    
    /**
     * A missing key reads as 0. Keys read through this overload, such as domainId, cameraRotate,
     * swingMode and bluetoothMode, therefore default to 0.
     */
    public int getIntProperty(String key) {
    	return props.getInt(key, 0);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type, so each key
     * must be written through the matching setOption overload.
     */
    public int getIntProperty(String key, int defalutValue) {
    	return props.getInt(key, defalutValue);
    }
    
    public boolean getBooleanProperty(String key, boolean defalutValue) {
    	return props.getBoolean(key, defalutValue);
    }

    public int getDomainId() {
    	return getIntProperty(PROPERTY_DOMAIN_ID);
    }

    public String getDomainName() { return getStringProperty(PROPERTY_DOMAIN_NAME); }
    public void setDomainName(String domainName) {
        setOption(PROPERTY_DOMAIN_NAME, domainName);
    }

    public String getDomainType() { return getStringProperty(PROPERTY_DOMAIN_TYPE); }
    public void setDomainType(String domainType) {
        setOption(PROPERTY_DOMAIN_TYPE, domainType);
    }

    public String getUploadUrl() { return getStringProperty(PROPERTY_UPLOAD_URL); }
    public void setUploadUrl(String value) {
        setOption(PROPERTY_UPLOAD_URL, value);
    }
    public String getQRCodeUrl() { return getStringProperty(PROPERTY_QR_CODE_URL); }
    public void setQRCodeUrl(String value) {
        setOption(PROPERTY_QR_CODE_URL, value);
    }

    /**
     * The sync time is kept as an uninterpreted string; nothing here parses it.
     */
    public String getSyncTime() { return getStringProperty(PROPERTY_SYNC_TIME); }

    public void setSyncTime(String syncTime) {
        setOption(PROPERTY_SYNC_TIME, syncTime);
    }

    public void setDomainId(int domainId) {
    	setOption(PROPERTY_DOMAIN_ID, domainId);
    }

	/**
	 * Falls back to DEFAULT_SCHOOL_STYLE (3) when nothing has been stored.
	 */
	public int getSchoolStyle() {
		return getIntProperty(PROPERTY_SCHOOL_STYLE, DEFAULT_SCHOOL_STYLE);
	}

	public void setSchoolStyle(int style) {
		setOption(PROPERTY_SCHOOL_STYLE, style);
	}

	public int getCameraSize() {
		return getIntProperty(PROPERTY_CAMERA_SIZE, DEFAULT_CAMERA_SIZE);
	}

	public void setCameraSize(int size) {
		setOption(PROPERTY_CAMERA_SIZE, size);
	}

	public int getCameraRotate() {
		return getIntProperty(PROPERTY_CAMERA_ROTATE);
	}

	public void setCameraRotate(int rotate) {
		setOption(PROPERTY_CAMERA_ROTATE, rotate);
	}

	/**
	 * The camera counts as enabled until false is stored.
	 */
	public boolean isCameraEnable() {
		return getBooleanProperty(PROPERTY_CAMERA_ENABLE, true);
	}

	public void setCameraEnable(boolean value) {
		setOption(PROPERTY_CAMERA_ENABLE, value);
	}

	/**
	 * Stored as a plain int, so any value can be written, not only the two mode constants.
	 */
	public int getSwingCardMode() {
		return getIntProperty(PROPERTY_SWING_CARD_MODE);
	}

	public void setSwingCardMode(int value) {
		setOption(PROPERTY_SWING_CARD_MODE, value);
	}

    /**
     * Defaults to HELLO_VOICE_GOODBYE (1) rather than HELLO_VOICE_NORMAL (0).
     */
    public int getHelloVoice() {
        return getIntProperty(PROPERTY_HELLO_VOICE, HELLO_VOICE_GOODBYE);
    }

    public void setHelloVoice(int value) {
        setOption(PROPERTY_HELLO_VOICE, value);
    }

	public int getBluetoothMode() {
		return getIntProperty(PROPERTY_BLUETOOTH_MODE);
	}

	public void setBluetoothMode(int value) {
		setOption(PROPERTY_BLUETOOTH_MODE, value);
	}

	/**
	 * An unset value reads as 0, which is NFC_RECEIVER_BASE.
	 */
	public int getNFCReceiverType() {
		return getIntProperty(PROPERTY_NFC_RECEIVER_TYPE);
	}

	public void setNFCReceiverType(int value) {
		setOption(PROPERTY_NFC_RECEIVER_TYPE, value);
	}

	/**
	 * Video, video volume and the grade voice default to off, while the name voice defaults to on.
	 */
	public boolean isShowVideo() {
		return getBooleanProperty(PROPERTY_SHOW_VIDEO, false);
	}

	public void setShowVideo(boolean value) {
		setOption(PROPERTY_SHOW_VIDEO, value);
	}

	public boolean isShowVideoVolume() {
		return getBooleanProperty(PROPERTY_SHOW_VIDEO_VOLUME, false);
	}

	public void setShowVideoVolume(boolean value) {
		setOption(PROPERTY_SHOW_VIDEO_VOLUME, value);
	}

	public boolean isShowGradeVoice() {
		return getBooleanProperty(PROPERTY_SHOW_GRADE_VOICE, false);
	}

	public void setShowGradeVoice(boolean value) {
		setOption(PROPERTY_SHOW_GRADE_VOICE, value);
	}

	public boolean isShowNameVoice() {
		return getBooleanProperty(PROPERTY_SHOW_NAME_VOICE, true);
	}

	public void setShowNameVoice(boolean value) {
		setOption(PROPERTY_SHOW_NAME_VOICE, value);
	}

	/**
	 * This flag, isShowRelationImage, isShowUserVoice and isShowUnpayVoice are stored under keys
	 * starting with noPayUser. The two image flags and the user voice default to true; the unpay
	 * voice defaults to false.
	 */
	public boolean isShowUserImage() {
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_USER_IMAGE, true);
	}

	public void setShowUserImage(boolean value) {
		setOption(PROPERTY_NOPAYUSER_SHOW_USER_IMAGE, value);
	}

	public boolean isShowRelationImage() {
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE, true);
	}

	public void setShowRelationImage(boolean value) {
		setOption(PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE, value);
	}

	public boolean isShowUserVoice() {
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_USER_VOICE, true);
	}

	public void setShowUserVoice(boolean value) {
		setOption(PROPERTY_NOPAYUSER_SHOW_USER_VOICE, value);
	}

	/**
	 * QR code display defaults to off.
	 */
	public boolean isShowQRCode() {
		return getBooleanProperty(PROPERTY_SHOW_QR_CODE, false);
	}

	public void setShowQRCode(boolean value) {
		setOption(PROPERTY_SHOW_QR_CODE, value);
	}

	public boolean isShowUnpayVoice() {
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_UNPAY_VOICE, false);
	}

	public void setShowUnpayVoice(boolean value) {
		setOption(PROPERTY_NOPAYUSER_SHOW_UNPAY_VOICE, value);
	}

	/**
	 * Returns the empty string until a device name has been stored; the address and the NFC
	 * receiver name and address behave the same way.
	 */
	public String getBluetoothName() {
		return getStringProperty(PROPERTY_BLUETOOTH_NAME);
	}

	public void setBluetoothName(String value) {
		setOption(PROPERTY_BLUETOOTH_NAME, value);
	}

	public String getBluetoothAddress() {
		return getStringProperty(PROPERTY_BLUETOOTH_ADDRESS);
	}

	public void setBluetoothAddress(String value) {
		setOption(PROPERTY_BLUETOOTH_ADDRESS, value);
	}

	public String getNFCReceiverName() {
		return getStringProperty(PROPERTY_NFC_RECEIVER_NAME);
	}

	public void setNFCReceiverName(String value) {
		setOption(PROPERTY_NFC_RECEIVER_NAME, value);
	}

	public String getNFCReceiverAddress() {
		return getStringProperty(PROPERTY_NFC_RECEIVER_ADDRESS);
	}

	public void setNFCReceiverAddress(String value) {
		setOption(PROPERTY_NFC_RECEIVER_ADDRESS, value);
	}

    public int getGradeId() {
        // Passing 0 explicitly gives the same result as the one-argument overload.
        return getIntProperty(PROPERTY_GRADE_ID, 0);
    }

    public void setGradeId(int value) {
        setOption(PROPERTY_GRADE_ID, value);
    }

    public int getSerialNo() {
        return getIntProperty(PROPERTY_SERIAL_NO);
    }

    public void setSerialNo(int serialNo) {
        setOption(PROPERTY_SERIAL_NO, serialNo);
    }

    public String getServerHost() {
        // Falls back to DEFAULT_SERVER_HOST when unset; getServerPort likewise falls back to
        // DEFAULT_SERVER_PORT.
        return getStringProperty(PROPERTY_SERVER_HOST, DEFAULT_SERVER_HOST);
    }

    public int getServerPort() {
        return getIntProperty(PROPERTY_SERVER_PORT, DEFAULT_SERVER_PORT);
    }

    public void setListenMachines(List<String> listenMachines) {
        // Entries are joined with commas, so an entry that contains a comma comes back from
        // getListenMachines as several entries.
        setOption(PROPERTY_LISTEN_MACHINES, VelderexUtils.join(listenMachines, ","));
    }

    /**
     * Example: a stored " A1, ,B2," splits into " A1", " " and "B2", because split drops the
     * trailing empty piece. Trimming and skipping blanks then yields [A1, B2]. Every path returns
     * a new ArrayList, which is empty when nothing is stored.
     */
    public List<String> getListenMachines() {
        List<String> listenMachines = new ArrayList<String>();
        String storedMachines = getStringProperty(PROPERTY_LISTEN_MACHINES);
        if (storedMachines == null || storedMachines.equals("")) {
            return listenMachines;
        }
        String[] machinesArray = storedMachines.split(",");
        for (int i = 0; i < machinesArray.length; i++) {
            // Trimming lets spaces after the commas be stored without becoming part of an entry.
            String serialNo = machinesArray[i].trim();
            if (!serialNo.equals("")) {
                listenMachines.add(serialNo);
            }
        }
        return listenMachines;
    }
}
