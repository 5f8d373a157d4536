/*
 * Keeps the app's local SQLite schema at version 8 through Android's SQLiteOpenHelper, which calls
 * onCreate for a new database file and onUpgrade when the stored version is lower. Schema changes
 * are split into step methods that each move one version forward. onCreate builds the base tables
 * and then runs the steps. onUpgrade runs only the steps newer than the stored version, in
 * ascending order. Both paths must end with the same tables and columns, so a new step has to be
 * added to each.
 */
package com.velderex.card.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velderex.card.utils.Constants;

public class SqliteDBHelper extends SQLiteOpenHelper implements Constants {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and the chain
	 * there currently stops at update7To8.
	 */
	private static final int VERSION = 8;
	private static final String TAG = "SqliteDBHelper";

	public SqliteDBHelper(Context context) {
		// DATABASE_NAME comes from the Constants interface this class implements.
		super(context, DATABASE_NAME, null, VERSION);
	}

	/**
	 * Lets the caller pick the file name, cursor factory and version; a version above 8 still gets
	 * only the steps up to update7To8 from onUpgrade.
	 */
	public SqliteDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * A fresh database is built by creating the base schema and then replaying the upgrade steps,
	 * except 3→4, which only rebuilds records and user_card in the shape initDB already creates.
	 * This keeps new installs and upgraded installs in the same shape.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		initDB(db);
		update1To2(db);
		update2To3(db);
		
		update4To5(db);
		update5To6(db);
		update6To7(db);
		update7To8(db);
	}

	private void initDB(SQLiteDatabase db) {
		// 创建
		Log.i(TAG, "init db");
		
		// This is the version-1 shape of records; later steps add body_temp, image_send_flag, the
		// coordinate columns and the door columns.
		String sql_create_records = "create table records(" +
				"idx integer primary key autoincrement, " +
				"record_type integer default 1, " +
				"card_no integer default 0, " +
				"user_id integer default 0, " +
				"check_time date, " +
				"image varchar(255)" +
				")";
		// id has no key or unique constraint, so the schema itself accepts several rows with the
		// same id.
		String sql_create_users = "create table users(" +
				"id integer, " +
				"user_type integer default 0, " +
				"status integer default 0, " +
				"name varchar(255), " +
				"name_pinyin varchar(255), " +
				"mobile varchar(255), " +
				"sex integer default 0, " +
				"grade_name varchar(255), " +
				"image varchar(255), " +
				"teachers varchar(255)" +
				")";
		
		String sql_create_user_card = "create table user_card(" +
				"user_id integer, " +
				"card_no integer default 0, " +
				"status integer default 0" +
				")";
		
		String sql_create_user_relation = "create table user_relation(" +
				"user_id integer, " +
				"call_name varchar(255), " +
				"name varchar(255), " +
				"mobile varchar(255), " +
				"image varchar(255), " +
				"sex integer default 0" +
				")";
		
		db.execSQL(sql_create_records);
		db.execSQL(sql_create_users);
		db.execSQL(sql_create_user_card);
		db.execSQL(sql_create_user_relation);
	}
	
	/**
	 * Most steps add tables or columns with plain CREATE and ALTER. Running a step twice on one
	 * database fails with a duplicate table or column, so each step must run exactly once.
	 */
	private void update1To2(SQLiteDatabase db) {
		Log.i(TAG, "update 1 to 2");
		
		String sql_create_grades = "create table grades(" +
				"id integer, " +
				"name varchar(255), " +
				"manager_id varchar(255), " +
				"status integer default 0" +
				")";
		// Existing rows get grade_id 0 from the column default.
		String sql_alter_users = "alter table users add grade_id integer default 0";

		db.execSQL(sql_create_grades);
		db.execSQL(sql_alter_users);
	}
	
	private void update2To3(SQLiteDatabase db) {
		Log.i(TAG, "update 2 to 3");
		
		String sql_alter_users = "alter table users add expire integer default 0";
		
		db.execSQL(sql_alter_users);
	}
	
	private void update3To4(SQLiteDatabase db) {
		Log.i(TAG, "update 3 to 4");

		String TMP_RECORDS = "tmp_records";
		String TMP_USER_CARD = "tmp_user_card";

		// Card numbers stored as NULL or as empty text are set to 0 before the copy, so every
		// copied row carries a value in card_no.
		String sql_update_card_no = "update records set card_no = '0' where card_no IS NULL or card_no = ''";
		// Order matters: the old tables are renamed first so the new ones can be created under the
		// same names, then rows are copied, and the temporary tables are dropped only after the
		// copy has run.
		String sql_rename_records = "alter table records rename to " + TMP_RECORDS;
		String sql_rename_user_card = "alter table user_card rename to " + TMP_USER_CARD;

		String sql_create_records = "create table records(" +
				"idx integer primary key autoincrement, " +
				"record_type integer default 1, " +
				"card_no integer default 0, " +
				"user_id integer default 0, " +
				"check_time date, " +
				"image varchar(255)" +
				")";
		// idx is copied explicitly, so existing records keep their index values in the rebuilt
		// table.
		String sql_insert_records = "insert into records (idx, record_type, card_no, user_id, check_time, image) " +
				" select idx, record_type, card_no, user_id, check_time, image from " + TMP_RECORDS;

		String sql_create_user_card = "create table user_card(" +
				"user_id integer, " +
				"card_no integer default 0, " +
				"status integer default 0" +
				")";
		String sql_insert_user_card = "insert into user_card (user_id, card_no, status) " +
				" select user_id, card_no, status from " + TMP_USER_CARD;

		String sql_drop_records = "drop table " + TMP_RECORDS;
		String sql_drop_user_card = "drop table " + TMP_USER_CARD;

		db.execSQL(sql_update_card_no);
		
		db.execSQL(sql_rename_records);
		db.execSQL(sql_rename_user_card);
		
		db.execSQL(sql_create_records);
		db.execSQL(sql_insert_records);
		
		db.execSQL(sql_create_user_card);
		db.execSQL(sql_insert_user_card);
		
		db.execSQL(sql_drop_records);
		db.execSQL(sql_drop_user_card);
	}

	private void update4To5(SQLiteDatabase db) {
		Log.i(TAG, "update 4 to 5");
		
		String sql_alter_records = "alter table records add body_temp DECIMAL(4,2) default 0";

		db.execSQL(sql_alter_records);
	}

	private void update5To6(SQLiteDatabase db) {
		Log.i(TAG, "update 5 to 6");
		
		String sql_alter_records = "alter table records add image_send_flag integer default 0";
		// Right after the ALTER, every existing row holds the default 0, so this marks all records
		// from before version 6 with flag 1, while rows inserted later start at 0; on a fresh
		// install the table is empty and nothing changes.
		String sql_update_records = "update records set image_send_flag = 1 where image_send_flag = 0";

		db.execSQL(sql_alter_records);
		db.execSQL(sql_update_records);
	}

	private void update6To7(SQLiteDatabase db) {
		Log.i(TAG, "update 6 to 7");
		
		String sql_alter_users = "alter table users add title varchar(255) default ''";
		// Only rows with user_type 1 get a title; all other rows keep the empty default.
		String sql_update_users= "update users set title = '老师' where user_type = 1";

		db.execSQL(sql_alter_users);
		db.execSQL(sql_update_users);
	}

	private void update7To8(SQLiteDatabase db) {
		Log.i(TAG, "update 7 to 8");
		
		String sql_add_baidu_x = "alter table records add baidu_x DECIMAL(12,6) default 0";
		String sql_add_baidu_y = "alter table records add baidu_y DECIMAL(12,6) default 0";
		String sql_add_gps_x = "alter table records add gps_x DECIMAL(12,6) default 0";
		String sql_add_gps_y = "alter table records add gps_y DECIMAL(12,6) default 0";
		// The door columns default to 1, the same starting values as the doorNumber and doorUse
		// fields of CardRecord.
		String sql_add_door_number = "alter table records add door_number integer default 1";
		String sql_add_door_use = "alter table records add door_use integer default 1";

		db.execSQL(sql_add_baidu_x);
		db.execSQL(sql_add_baidu_y);
		db.execSQL(sql_add_gps_x);
		db.execSQL(sql_add_gps_y);
		db.execSQL(sql_add_door_number);
		db.execSQL(sql_add_door_use);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "db update " + oldVersion + " => " + newVersion);
		
		// Each test uses <=, so the steps cascade: for oldVersion 5 the calls are update5To6,
		// update6To7 and update7To8 in that order, and for oldVersion 3 the rebuild in update3To4
		// runs before update4To5 adds body_temp.
		if (oldVersion <= 1) update1To2(db);
		if (oldVersion <= 2) update2To3(db);
		if (oldVersion <= 3) update3To4(db);
		if (oldVersion <= 4) update4To5(db);
		if (oldVersion <= 5) update5To6(db);
		if (oldVersion <= 6) update6To7(db);
		if (oldVersion <= 7) update7To8(db);
	}
}
