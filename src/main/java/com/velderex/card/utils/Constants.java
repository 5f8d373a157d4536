package com.velderex.card.utils;

/**
 * Shared constants. CardProperties implements this interface so it can use the names without
 * qualification.
 */
public interface Constants {
		
	/** 数据库名 */
	String DATABASE_NAME = "card_record";
	
	/** 设备 */
	String DEFAULT_DEVICE = "/dev/ttyS2";
    String GPS_DEVICE = "/dev/ttyS1";
	int DEFAULT_BAUDRATE = 115200;

    // 读卡设备
    String IC_CARD_DEVICE_NEW = "/dev/ttyS3";
    String RFID_DEVICE = "/dev/ttyS4";
    int RFID_BAUDRATE = 9600;
	
	String SOAP_NAMESPACE = "http://www.card-vendor.example";
	String SOAP_URL = "http://check.card-vendor.example:8090"; // 服务器地址
    String SOAP_NAME = "handleSoap";
    String GPS_SOAP_NAME = "gpsSoap";

	String BASE_URL = "http://www.card-vendor.example"; // 基地址
    String BASE_URL_HTTPS = "https://service.school-service.example"; // https基地址
	String UPDATE_URL_MOBILE = "/mobile/version.xml"; // 检测更新的路径
    String UPDATE_URL_PAD = "/pad/version.xml";
	String DOWNLOAD_URL = "http://d.card-vendor.example";
	
	String TABLE_RECORDS = "records";
	String TABLE_USERS = "users";
	String TABLE_GRADES = "grades";
	String TABLE_USER_CARD = "user_card";
	String TABLE_USER_RELATION = "user_relation";
	
	/** 标题 */
	String TITLE_CHILD = "小朋友";
	String TITLE_STUDENT = "同学";
	
	/**
	 * Ends with a dot, so DOMAIN_TYPE_SCHOOL_NURSERY starts with this string.
	 */
	String DOMAIN_TYPE_SCHOOL = "school.";
    String DOMAIN_TYPE_SCHOOL_NURSERY = "school.nurserySchool";
	
	int LOCAL_PORT = 61005;
	int PACKET_SIZE = 64;
	
	String USER_IMAGE_SUFFIX = "_large";
	String RELATION_IMAGE_SUFFIX = "_200x200";
	
	/** 打卡方式 */
	int SWING_CARD_MODE_CHECKING = 0; // 识别考勤
	/**
	 * The other value, SWING_CARD_MODE_CHECKING (0), is what getSwingCardMode returns when nothing
	 * has been stored.
	 */
	int SWING_CARD_MODE_TEMP = 1; // 测量体温
	
	/** 打卡欢迎语 */
    int HELLO_VOICE_NORMAL = 0;
    /**
     * getHelloVoice falls back to this value.
     */
    int HELLO_VOICE_GOODBYE = 1;
	/**
	 * Both arrays hold four entries that pair up by index with each other.
	 */
	String[] HELLO_MSG_CH = new String[] {"早上好",
			"上午好","下午好","晚上好"};
	String[] HELLO_MSG_EN = new String[] {"Good Morning", 
			"Good Morning", "Good Afternoon","Good Evening"};
	
	/** 蓝牙模式 */
	int BLUETOOTH_MODE_NE = 0;
	/**
	 * The other value, BLUETOOTH_MODE_NE (0), is what getBluetoothMode returns when nothing has
	 * been stored.
	 */
	int BLUETOOTH_MODE_LE = 1;
	
	/** 默认间隔 */
	int DEFAULT_INTERVAL = 30;
	
	/** 刷卡器类型 0-内置刷卡器 1-蓝牙刷卡器  */
	int NFC_RECEIVER_BASE = 0;
	int NFC_RECEIVER_BLUETOOTH = 1;
	String NFC_RECEIVER_NAME_BLE = "BLE_NFC";
	String NFC_RECEIVER_NAME_ACR1255U = "ACR1255U-J1";
	
	/** 数据同步轮询间隔  */
	int RSYNC_DATA_PERIOD = 3 * 60 *1000; // 轮询的周期   3分钟
	
	/** 配置文件名  */
	String OPTIONS_FILE = "options";
	
	/** 字符串、换行符  */
	String RESULT_SUCCESS = "success";
	String RESULT_FAILURE = "failure";
	String CRLF = "\r\n";
	String BOUNDARY = "=======================";
	String HYPHENS = "--";

    /** 默认上传服务地址  */
    String DEFAULT_SERVER_HOST = "check.card-vendor.example";
    /**
     * The same number as LOCAL_PORT. getServerPort returns it when no port has been stored.
     */
    int DEFAULT_SERVER_PORT = 61005;
}
