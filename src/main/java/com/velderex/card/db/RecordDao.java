/*
 * Stores and reads an Android SQLite database of card check records, users, grades, user cards and
 * user relations. It turns cursor rows into CardRecord, User, Grade and UserRelation objects, and
 * turns JSON objects into table rows. The constructor opens one writable handle that every method
 * shares. Check times pass through a single date format in both directions, so stored strings and
 * the day windows used in queries compare in time order. Records are added locally or from JSON
 * and later marked once their image is sent; users and grades are inserted or updated by id from
 * JSON, with their cards and relations replaced wholesale.
 */
package com.velderex.card.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velderex.card.obj.CardRecord;
import com.velderex.card.obj.Grade;
import com.velderex.card.obj.User;
import com.velderex.card.obj.UserRelation;
import com.velderex.card.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordDao implements Constants {
   
    private static final String TAG = "RecordDao";
    private SqliteDBHelper sqliteDBHelper;
    private SQLiteDatabase db;
    /**
     * Single format for check_time in both directions: writes use format and reads use parserDate.
     * Because the fields run from year down to second with fixed widths, string order in SQL
     * matches time order, which the BETWEEN and >= filters rely on.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 
	public RecordDao(Context context) {
		sqliteDBHelper = new SqliteDBHelper(context);
		// The handle is opened once here and kept for the object's life; only execQuery and
		// execOther close it.
		db = sqliteDBHelper.getWritableDatabase();
	}
	
	/**
	 * Location check record without a temperature; body_temp is stored as 0.
	 */
	public CardRecord addRecord(int cardNo, Date checkTime, int userId, int recordType, int doorNumber, int doorUse, double baiduX, double baiduY) {
		return addRecord(cardNo, checkTime, userId, recordType, doorNumber, doorUse, 0.0f, baiduX, baiduY);
	}
	
	public CardRecord addRecord(int cardNo, Date checkTime, int userId, float bodyTemp) {
		// body temperature record: door 1, door use 1, no location
		return addRecord(cardNo, checkTime, userId, CardRecord.RECORD_TYPE_TEMP, 1, 1, bodyTemp, 0, 0);
	}
	
	/**
	 * Shared insert path for the two public overloads above. The returned record is built from the
	 * arguments plus the idx SQLite assigned, rather than by reading the row back. image and
	 * image_send_flag are not set here; updateRecordImage and updateImageSendFlag fill them later.
	 */
	private CardRecord addRecord(int cardNo, Date checkTime, int userId, int recordType, int doorNumber, int doorUse, float bodyTemp, double baiduX, double baiduY) {
		ContentValues cv = new ContentValues();
		cv.put("record_type", recordType);
		cv.put("card_no", cardNo);
		cv.put("user_id", userId);
		cv.put("check_time", df.format(checkTime));
		cv.put("door_number", doorNumber);
		cv.put("door_use", doorUse);
		cv.put("body_temp", bodyTemp);
		cv.put("baidu_x", baiduX);
		cv.put("baidu_y", baiduY);
		db.insert("records", null, cv);
        
        // last_insert_rowid is per connection, so this must follow the insert on the same db, with
        // no other insert in between, to yield this row's id.
        String strSQL = "SELECT last_insert_rowid()";
        Cursor cursor = db.rawQuery(strSQL, null);
        cursor.moveToFirst();
        int idx = cursor.getInt(0);
        CardRecord record = new CardRecord(idx, cardNo, checkTime);
        record.setRecordType(recordType);
        record.setUserId(userId);
        record.setBodyTemp(bodyTemp);
        record.setBaiduX(baiduX);
        record.setBaiduY(baiduY);
        record.setDoorNumber(doorNumber);
        record.setDoorUse(doorUse);
		cursor.close();
        return record;
    }
	
	/**
	 * Copies a record received as JSON, keeping its idx instead of letting SQLite assign one, and
	 * storing only idx, card number and check time. An empty cardNo string becomes card 0, while a
	 * non-numeric one makes Integer.parseInt throw NumberFormatException. checkTime is stored as
	 * given; if it does not match df, the returned record's date is null.
	 */
	public CardRecord addRecord(JSONObject recordObj) throws JSONException {
		ContentValues cv = new ContentValues();
		int idx = recordObj.getInt("idx");
		String cardNoStr = recordObj.getString("cardNo");
		String checkTimeStr = recordObj.getString("checkTime");
		cv.put("idx", idx);
		int cardNo = 0;
		if (cardNoStr != null && !cardNoStr.equals("")) {
			cardNo = Integer.parseInt(cardNoStr);
		}
		cv.put("card_no", cardNo);
		cv.put("check_time ", checkTimeStr);
		db.insert("records", null, cv);
        return new CardRecord(idx, cardNo, parserDate(checkTimeStr));
	}

	/**
	 * 根据卡号取得拍照记录
	 */
	public List<CardRecord> getRecordsByCard(int cardNo) {
		// Selects today's records for one card, newest first, where today runs from 00:00:00 to
		// 23:59:59 on the device clock. The window strings come from df so they compare with the
		// stored check_time text. Door, temperature and location columns are not read, so those
		// fields are left unset on the returned objects.
		String strSQL = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag from records where card_no=? AND check_time BETWEEN ? AND ? ORDER BY check_time DESC";
		// Only the time of day is reset and the date stays the current one; milliseconds do not
		// matter because df drops them.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		String startTime = df.format(cal.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		String endTime = df.format(cal.getTime());
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(cardNo), startTime, endTime});
		final List<CardRecord> records = new ArrayList<CardRecord>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// card_no is not read back because the queried cardNo already equals it.
			final int idx = cursor.getInt(0); 
			final Date checkTime = parserDate(cursor.getString(2));
			final int recordType = cursor.getInt(3); 
			final int userId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final int imageSendFlag = cursor.getInt(6);
			CardRecord record = new CardRecord(idx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
    }
	
	/**
	 * 根据用户Id取得拍照记录
	 */
	public List<CardRecord> getRecordsByUser(int userId) {
		// Same day window and columns as getRecordsByCard, filtered by user_id instead; userId is
		// set from the argument, so column 4 is not read.
		String strSQL = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag from records where user_id=? AND check_time BETWEEN ? AND ? ORDER BY check_time DESC";
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		String startTime = df.format(cal.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		String endTime = df.format(cal.getTime());
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(userId), startTime, endTime});
		final List<CardRecord> records = new ArrayList<CardRecord>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final int idx = cursor.getInt(0); 
			final int cardNo = cursor.getInt(1); 
			final Date checkTime = parserDate(cursor.getString(2));
			final int recordType = cursor.getInt(3); 
			final String image = cursor.getString(5);
			final int imageSendFlag = cursor.getInt(6);
			CardRecord record = new CardRecord(idx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}
	
	/**
	 * 未上传的记录
	 */
	public List<CardRecord> getNotSendImage(int days) {
		// Finds records that have an image file name but whose image_send_flag is still 0, newest
		// first. Example: days = 3 sets the lower bound to midnight three days before today and
		// includes everything after it; days of 0 or less keeps only records since today's
		// midnight. There is no upper bound. updateImageSendFlag sets the flag to 1, which drops a
		// record from this list.
		String strSQL = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag from records where image IS NOT NULL AND image_send_flag=? AND check_time>=? ORDER BY check_time DESC";
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if (days > 0) {
			cal.add(Calendar.DAY_OF_YEAR, - days);
		}
		String startTime = df.format(cal.getTime());
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(0), startTime});
		final List<CardRecord> records = new ArrayList<CardRecord>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final int idx = cursor.getInt(0); 
			final int cardNo = cursor.getInt(1); 
			final Date checkTime = parserDate(cursor.getString(2));
			final int recordType = cursor.getInt(3); 
			final int userId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final int imageSendFlag = cursor.getInt(6);
			CardRecord record = new CardRecord(idx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}
	
	/**
	 * 根据记录Id取得拍照记录
	 */
	public CardRecord getRecord(int idx) {
		// Reads one full record; it is the only reader here that also fills door, temperature and
		// location. A positive idx selects that row, while zero or a negative idx returns the
		// record with the highest idx instead. Returns null when no row matches or the table is
		// empty.
		String strSQL = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag, door_number, door_use, body_temp, baidu_x, baidu_y from records";
		String[] whereParams = null;
		if (idx > 0) {
			strSQL += " where idx=?";
			whereParams = new String[]{String.valueOf(idx)};
		} else {
			strSQL += " ORDER BY idx DESC limit 1";
		}
		Cursor cursor = db.rawQuery(strSQL, whereParams);
		cursor.moveToFirst();
		CardRecord record = null;
		if (!cursor.isAfterLast()) {
			final int recordIdx = cursor.getInt(0); 
			final int cardNo = cursor.getInt(1); 
			final Date checkTime = parserDate(cursor.getString(2));
			final int recordType = cursor.getInt(3); 
			final int userId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final int imageSendFlag = cursor.getInt(6);
			final int doorNumber = cursor.getInt(7);
			final int doorUse = cursor.getInt(8);
			final float bodyTemp = cursor.getFloat(9);
			final double baiduX = cursor.getDouble(10);
			final double baiduY = cursor.getDouble(11);
			record = new CardRecord(recordIdx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			record.setDoorNumber(doorNumber);
			record.setDoorUse(doorUse);
			record.setBodyTemp(bodyTemp);
			record.setBaiduX(baiduX);
			record.setBaiduY(baiduY);
		}
		cursor.close();
		return record;
	}
	
	/**
	 * 增加用户
	 */
	public User addUser(JSONObject userObj) throws JSONException {
		// Insert-or-update keyed by the JSON id: getUserById tells whether the row exists. The
		// same column set is then either inserted with the id added or written over the existing
		// row. Each getString or getInt throws JSONException when its key is missing, so a partial
		// object aborts before any write. namePinyin is optional and becomes an empty string when
		// absent.
		final int userId = userObj.getInt("id");
		User user = getUserById(userId);
		// 必填数据
		final String name  = userObj.getString("name");
		final int userType = userObj.getInt("userType");
		final int status = userObj.getInt("status");
		final int gradeId = userObj.getInt("gradeId");
		final String image = userObj.getString("image");
		final String mobile = userObj.getString("mobile");
		final String teachers = userObj.getString("teachers");
		final int expire = userObj.getInt("expire");
		final String title = userObj.getString("title");
		final int sex = userObj.getInt("sex");
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("user_type", userType);
		cv.put("status", status);
		cv.put("grade_id", gradeId);
		cv.put("image", image);
		cv.put("mobile", mobile);
		cv.put("teachers", teachers);
		cv.put("expire", expire);
		cv.put("title", title);
		cv.put("sex", sex);
		cv.put("name_pinyin", userObj.optString("namePinyin"));
		if (user == null) {
			cv.put("id", userId);
			db.insert("users", null, cv);
		} else {
			db.update("users", cv, "id=?", new String[]{String.valueOf(userId)});
		}
		// The returned User is built from the JSON values, not read back; teachers is stored in
		// the table but not set on it.
		final User savedUser  = new User(this, userId, userType, name, sex, image);
		savedUser.setStatus(status);
		savedUser.setGradeId(gradeId);
		savedUser.setMobile(mobile);
		savedUser.setExpire(expire);
		savedUser.setTitle(title);
		// isNull is true both for an absent key and for an explicit null, so in either case the
		// user's existing cards or relations are left untouched; an empty array instead clears
		// them.
		if (!userObj.isNull("cards")) {
			updateCards(userId, userObj.getJSONArray("cards"));
		}
		if (!userObj.isNull("relations")) { 
			updateRelations(userId, userObj.getJSONArray("relations"));
		}
		return savedUser;
	}
	
	/**
	 * 增加班级
	 */
	public void addGrade(JSONObject gradeObj) throws JSONException {
		// Same insert-or-update by id as addUser, using getGradeById to decide; managerId is read
		// as a string and stored in manager_id.
		final int gradeId = gradeObj.getInt("id");
		final Grade grade = getGradeById(gradeId);
		ContentValues cv = new ContentValues();
		cv.put("name", gradeObj.getString("name"));
		cv.put("manager_id", gradeObj.getString("managerId"));
		cv.put("status", gradeObj.getInt("status"));
		if (grade == null) {
			cv.put("id", gradeId);
			db.insert("grades", null, cv);
		} else {
			db.update("grades", cv, "id=?", new String[]{String.valueOf(gradeId)});
		}
	}
	
	/**
	 * A null or empty file name leaves the record unchanged, so an image name already stored is
	 * never cleared here.
	 */
	public void updateRecordImage(int idx, String fileName) {
		if (fileName != null && !fileName.equals("")) {
			ContentValues cv = new ContentValues();
			cv.put("image", fileName);
			db.update("records", cv, "idx=?", new String[]{String.valueOf(idx)});
		}
	}
	/**
	 * 更新图片发送标志
	 */
	public void updateImageSendFlag(int idx) {
		// Marks the record's image as sent by setting the flag to 1, which removes it from
		// getNotSendImage; an unknown idx updates no rows.
		ContentValues cv = new ContentValues();
		cv.put("image_send_flag", 1);
		db.update("records", cv, "idx=?", new String[] {String.valueOf(idx)});
	}
	/**
	 * 更新卡片
	 */
	public void updateCards(long userId, JSONArray cards) throws JSONException {
		// Replaces rather than merges: all card rows for the user are deleted first, then one row
		// is inserted per array element, so duplicates in the array become duplicate rows. cardNo
		// and status are both read as strings.
		db.delete("user_card", "user_id=?", new String[]{String.valueOf(userId)});
		for (int i=0; i<cards.length(); i++) {
    		final JSONObject cardObj = cards.getJSONObject(i);
    		ContentValues cv = new ContentValues();
    		cv.put("user_id", userId);
    		cv.put("card_no", cardObj.getString("cardNo"));
    		cv.put("status", cardObj.getString("status"));
			db.insert("user_card", null, cv);
    	}
	}
	/**
	 * 更新关系表
	 */
	private void updateRelations(long userId, JSONArray relations) throws JSONException {
		// Same delete-then-insert replacement as updateCards, applied to the user's relation rows;
		// each element must carry callName, name, mobile and image or getString throws.
		db.delete("user_relation", "user_id=?", new String[]{String.valueOf(userId)});
    	for (int i=0; i<relations.length(); i++) {
    		final JSONObject relationObj = relations.getJSONObject(i);
    		ContentValues cv = new ContentValues();
    		cv.put("user_id", userId);
    		cv.put("call_name", relationObj.getString("callName"));
    		cv.put("name", relationObj.getString("name"));
    		cv.put("mobile", relationObj.getString("mobile"));
    		cv.put("image", relationObj.getString("image"));
			db.insert("user_relation", null, cv);
    	}
	}
	/**
	 * 取得用户情报
	 */
	public User getUserById(int userId) {
		// Returns null when no user has this id, which addUser uses to choose between insert and
		// update. Card status is set to 1 here, since no card row is joined; getUserByCardNo reads
		// the real value from user_card instead.
		String strSQL = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire, title from users where id=?";
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(userId)});
		cursor.moveToFirst();
		User user = null;
		if (!cursor.isAfterLast()) {
			final int userType = cursor.getInt(1); 
			final String name = cursor.getString(2);
			final int sex = cursor.getInt(3);
			final int gradeId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final String mobile = cursor.getString(6);
			final int status = cursor.getInt(8);
			final int expire = cursor.getInt(9);
			final String title = cursor.getString(10);
			user = new User(this, userId, userType, name, sex, image);
			user.setCardStatus(1);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);
		}
		cursor.close();
		return user;
	}
	
	/**
	 * 取得班级
	 */
	public Grade getGradeById(int gradeId) {
		final String strSQL = "select id, name, manager_id, status from grades where id=?";
		final Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(gradeId)});
		cursor.moveToFirst();
		Grade grade = null;
		if (!cursor.isAfterLast()) {
			final String name = cursor.getString(1);
			final String managerId = cursor.getString(2);
			final int status = cursor.getInt(3);
			grade = new Grade(this, gradeId, name, managerId, status);
		}
		cursor.close();
		return grade;
	}
	
	/**
	 * 搜索用户
	 */
	public List<User> searchUser(String searchName, int userType, int limit) {
		// Case-folded substring search over name and name_pinyin for one user type, skipping rows
		// with negative status. Example: " Li " becomes the pattern %li%, matching names that
		// contain Li or li, since SQLite LIKE ignores ASCII case by default. Null or empty input
		// returns an empty list without querying, and a limit of 0 or less means no LIMIT clause.
		List<User> users = new ArrayList<User>();
		if (searchName == null || searchName.equals("")) {
			return users; 
		}
		final String keyword = searchName.trim().toLowerCase();
		final String pattern = "%" + keyword + "%";
		String strSQL = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire, title from users where user_type=? and status >= 0 and " +
				"(name like ? or name_pinyin like ?)";
		if (limit > 0) {
			// limit is an int, so appending it as text always yields a plain number in the SQL.
			strSQL += " LIMIT " + limit;
		}
		final Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(userType), pattern, pattern});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final int userId = cursor.getInt(0);
			final String name = cursor.getString(2);
			final int sex = cursor.getInt(3);
			final int gradeId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final String mobile = cursor.getString(6);
			final int status = cursor.getInt(8);
			final int expire = cursor.getInt(9);
			final String title = cursor.getString(10);
			User user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}
	
	/**
	 * 班级列表
	 */
	public List<Grade> getGrades() {
		final List<Grade> grades = new ArrayList<Grade>();
		// Lists grades with status 0 or above, in whatever order SQLite returns them.
		String strSQL = "select id, name, manager_id, status from grades where status >= 0";
		final Cursor cursor = db.rawQuery(strSQL, new String[]{});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final int gradeId = cursor.getInt(0);
			final String name = cursor.getString(1);
			final String managerId = cursor.getString(2);
			final int status = cursor.getInt(3);
			Grade grade = new Grade(this, gradeId, name, managerId, status);
			grades.add(grade);
			cursor.moveToNext();
		}
		cursor.close();
		return grades;
	}
	
	/**
	 * 通过卡号取得用户情报
	 */
	public User getUserByCardNo(int cardNo) {
		// Joins users with user_card on user id to find the card's owner; if several rows match,
		// only the first is used. Unlike getUserById, card status here comes from the card row,
		// and every later column sits one place further along because of it.
		String strSQL = "select user.id, user.user_type, user.name, user.sex, user.grade_id, user.image, user.mobile, user.teachers, user.status, card.status, user.expire, user.title from users user, " +
				"user_card card  where user.id=card.user_id and card.card_no=?";
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(cardNo)});
		cursor.moveToFirst();
		User user = null;
		if (!cursor.isAfterLast()) {
			final int userId = cursor.getInt(0);
			final int userType = cursor.getInt(1); 
			final String name = cursor.getString(2);
			final int sex = cursor.getInt(3);
			final int gradeId = cursor.getInt(4); 
			final String image = cursor.getString(5);
			final String mobile = cursor.getString(6);
			final int status = cursor.getInt(8);
			final int cardStatus = cursor.getInt(9);
			final int expire = cursor.getInt(10);
			final String title = cursor.getString(11);
			user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setCardStatus(cardStatus);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);
		}
		cursor.close();
		return user;
	}
	
	/**
	 * 按用户Id搜索Relations
	 */
	public List<UserRelation> getRelations(int userId) {
		// userId is an int, so it is concatenated straight into the SQL instead of bound. Returns
		// an empty list when the user has no relations.
		String strSQL = "select call_name, name, mobile, image from user_relation  where user_id=" + userId;
		Cursor cursor = db.rawQuery(strSQL, null);
		List<UserRelation> relations = new ArrayList<UserRelation>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final String callName = cursor.getString(0);
			final String name = cursor.getString(1);
			final String mobile = cursor.getString(2);
			final String image = cursor.getString(3);
			relations.add(new UserRelation(callName, name, mobile, image));
			cursor.moveToNext();
		}
		cursor.close();
		return relations;
	}
	
	/**
	 * 按照TeacherId取老师List
	 */
	public List<User> getTeachers(String teacherIds) {
		// Null or empty input returns Collections.emptyList, which is immutable, while the query
		// path returns a mutable ArrayList.
		if (teacherIds == null || teacherIds.equals("")) {
			return Collections.emptyList();
		}
		// comma separated ids, bound as parameters
		final String[] ids = teacherIds.split(",");
		// Builds one placeholder per id, trimming each id in place so the trimmed values are what
		// get bound. Example: "3, 7" gives ids {"3","7"} and the clause id IN (?,?). Ids with no
		// matching user, or whose user has negative status, are simply absent from the result.
		final StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
			placeholders.append(i == 0 ? "?" : ",?");
		}
		String strSQL = "select id, user_type, name, sex, image, mobile, status, expire from users where status >=0 and id IN (" + placeholders + ")";
		final Cursor cursor = db.rawQuery(strSQL, ids);
		List<User> teachers = new ArrayList<User>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final int userId = cursor.getInt(0);
			final int userType = cursor.getInt(1); 
			final String name = cursor.getString(2);
			final int sex = cursor.getInt(3);
			final String image = cursor.getString(4);
			final String mobile = cursor.getString(5);
			final int status = cursor.getInt(6);
			final int expire = cursor.getInt(7);
			// Grade and title are not selected, so they are not set on these users.
			User user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setStatus(status);
			user.setExpire(expire);
			teachers.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return teachers;
	}
	
	/**
	 * 刷卡记录Id的最大值
	 */
	public int getMaxIndex() {
		// Highest idx in records, read from the single row the aggregate returns.
		String strSQL = "select MAX(idx) from records";
		Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		final int idx = cursor.getInt(0); 
		cursor.close();
		return idx;
	}
	
	/**
	 * 用户总数
	 */
	public int getUserCount() {
		// Counts every user row, including those with negative status that searchUser and
		// getTeachers skip.
		String strSQL = "select COUNT(*) from users";
		Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		final int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * 班级总数
	 */
	public int getGradeCount() {
		String strSQL = "select COUNT(*) from grades";
		Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * 用户卡片总数
	 */
	public int getUserCardCount() {
		// Counts card rows across all users; one user can own several.
		String strSQL = "select COUNT(*) from user_card";
		Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * 刷卡记录总数
	 */
	public int getRecordCount() {
		// Counts all records, whether or not they have an image or were already sent.
		String strSQL = "select COUNT(*) from records";
		Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Runs a caller-supplied query and joins the first five columns of each row as a/b/c/d/e, with
	 * rows separated by #, then drops the trailing #. Example: two rows give
	 * "1/x/y/z/w#2/x/y/z/w". The query must return at least five columns, the first readable as an
	 * int. With no rows, deleteCharAt(-1) throws, and the catch turns that into a null result.
	 */
	public String execQuery(String strSQL) {
		try {
			Cursor cursor = db.rawQuery(strSQL, null);
			cursor.moveToFirst();
			StringBuffer sb = new StringBuffer();
			while (!cursor.isAfterLast()) {
				sb.append(cursor.getInt(0)).append("/")
					.append(cursor.getString(1)).append("/")
					.append(cursor.getString(2)).append("/")
					.append(cursor.getString(3)).append("/")
					.append(cursor.getString(4)).append("#");
				cursor.moveToNext();
			}
			cursor.close();
			// Closes the shared handle opened in the constructor, so later calls on this instance
			// find it closed.
			db.close();
			return sb.deleteCharAt(sb.length() - 1).toString();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses with the shared df; text that does not match returns null after printing the stack
	 * trace, so readers above can build records whose check time is null.
	 */
	private Date parserDate(String src) {
    	Date date = null;
    	try {
    		date = df.parse(src);
    	} catch (ParseException e) {
    		e.printStackTrace();
    	} 
		return date;
	}
	
	/**
	 * Runs one caller-supplied statement inside a transaction. endTransaction in finally commits
	 * only if setTransactionSuccessful was reached, so a failing statement is rolled back and
	 * false is returned. On success the shared handle is closed before returning true.
	 */
	public boolean execOther(String strSQL) {
		db.beginTransaction();
		try {  
            db.execSQL(strSQL);
            db.setTransactionSuccessful();  
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {  
            db.endTransaction();
		}
		db.close();
		return true;
	}
}
