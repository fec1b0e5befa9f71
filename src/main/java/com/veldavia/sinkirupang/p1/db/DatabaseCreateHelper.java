/*
 * Creates and upgrades a SQLite schema holding one table, TBL_GPS, whose text columns store a
 * phone, a state, coordinates and separate date-time parts, keyed by an autoincrementing IDX.
 * onCreate builds the CREATE statement piece by piece, and onUpgrade drops the table and reruns
 * onCreate, so any version change discards every stored row.
 */
package com.veldavia.sinkirupang.p1.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class DatabaseCreateHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "sms.db";
	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator + DB_NAME;

	private String DB_PATH = "data/data/com.example.nfcapp/databases";

	public DatabaseCreateHelper(Context context, String name, int version) {
		// A null cursor factory gives queries the default cursor type.
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// TBL_GPS
		String sSql = "";
		sSql += "\n CREATE TABLE TBL_GPS";
		sSql += "\n ( IDX INTEGER PRIMARY KEY AUTOINCREMENT";
		sSql += "\n , IND TEXT NULL";
		sSql += "\n , PHONE TEXT NULL";
		sSql += "\n , STATE TEXT NULL";
		sSql += "\n , LATITUDE TEXT NULL";
		sSql += "\n , LONGITUDE TEXT NULL";
		sSql += "\n , Y_YEAR TEXT NULL";
		sSql += "\n , M_MONTH TEXT NULL";
		sSql += "\n , D_DAY TEXT NULL";
		sSql += "\n , H_HOUR TEXT NULL";
		sSql += "\n , M_MINUTE TEXT NULL";
		sSql += "\n , S_SECOND TEXT NULL";
		sSql += "\n );";
		db.execSQL(sSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Database가 존재할 경우 테이블을 DROP시키고 다시 생성해주는 방식
		db.execSQL("DROP TABLE IF EXISTS TBL_GPS");
		// Reusing onCreate keeps the schema defined in one place.
		onCreate(db);
	}
}
