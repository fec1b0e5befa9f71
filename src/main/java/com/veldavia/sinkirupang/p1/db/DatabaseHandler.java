package com.veldavia.sinkirupang.p1.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatabaseHandler {

	// Activity, Context
	private Context ctx;
	// DBHelper
	private DatabaseCreateHelper helper;
	// SQLite
	private static SQLiteDatabase db;

	String time;

	// DB 명
	private static final String DBNAME = "SinkiruPang.db";
	// DB Version
	private static final int VERSION = 1;
	private static DatabaseHandler _instance = null;

	/**
	 * 
	 * @param ctx
	 *            : Context
	 */
	// constructor
	private DatabaseHandler(Context ctx) {
		this.ctx = ctx;
		// Clears the static instance before the helper is built; open() assigns it again only
		// after the constructor returns.
		nullInstance();
		helper = new DatabaseCreateHelper(ctx, DBNAME, VERSION);
		db = helper.getWritableDatabase();
		db.setLocale(Locale.KOREA);
	}

	// 호출시 open
	public static DatabaseHandler open(Context ctx) throws SQLException {
		// Not synchronized, so two threads calling open() at the same moment can each build a
		// handler and replace the static db.
		if (_instance == null || !db.isOpen())
			_instance = new DatabaseHandler(ctx);
		return _instance;
	}

	// 싱글톤 인스턴스를 비운다.
	public void nullInstance() {
		_instance = null;
	}

	/**
	 * Closes the helper; a later open() finds the database closed and builds a new handler.
	 */
	public void close() {
		helper.close();
	}

	public String simpleDateTime(String dataFormat) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateForm = new SimpleDateFormat(dataFormat);
		// Both formatters store their result in the shared field time, so concurrent calls can
		// overwrite each other's value.
		time = dateForm.format(cal.getTime());
		return time;
	}

	/**
	 * 날짜 포맷으로 변경해주는 메소드
	 * 
	 * @param cal
	 *            : Calendar
	 * @param dataFormat
	 *            : "YYYY-MM-dd"
	 * @return : String 형식으로 dataFormat에 맞게 return
	 */
	public String dateTime(Calendar cal, String dataFormat) {
		SimpleDateFormat dateForm = new SimpleDateFormat(dataFormat);
		time = dateForm.format(cal.getTime());
		return time;
	}

	/**
	 * TBL_GPS table INSERT method
	 * 
	 * @param ind
	 * @param phone
	 * @param state
	 * @param latitude
	 * @param longitude
	 * @param y_year
	 * @param m_month
	 * @param d_day
	 * @param h_hour
	 * @param m_minute
	 * @param s_second
	 * @return
	 */
	public long insertTBL_GPS(int ind, String phone, String state,
			String latitude, String longitude, String y_year, String m_month,
			String d_day, String h_hour, String m_minute, String s_second) {
		ContentValues values = new ContentValues();
		// IND is stored as text; selectTBL_GPS(int) orders it as a number, so "9" comes before "10".
		values.put("IND", String.valueOf(ind));
		values.put("PHONE", phone);
		values.put("STATE", state);
		values.put("LATITUDE", latitude);
		values.put("LONGITUDE", longitude);
		values.put("Y_YEAR", y_year);
		values.put("M_MONTH", m_month);
		values.put("D_DAY", d_day);
		values.put("H_HOUR", h_hour);
		values.put("M_MINUTE", m_minute);
		values.put("S_SECOND", s_second);

		// Returns the new row id, or -1 if SQLite rejects the insert.
		long result = db.insert("TBL_GPS", null, values);
		return result;
	}

	/**
	 * TBL_GPS table SELECT method, all rows with idx, ordered by ind
	 * 
	 * @param number
	 *            : not used
	 */
	public Cursor selectTBL_GPS(int number) {
		String sql = "";
		sql += "select ind, phone, state, latitude, longitude, y_year, m_month, d_day, h_hour, m_minute, s_second, idx from TBL_GPS order by cast(ind as integer) asc";
		// The caller must close the returned cursor.
		Cursor cursor = db.rawQuery(sql, null); 
		return cursor;
	}
	
	
	/**
	 * TBL_GPS table SELECT method
	 */
	public Cursor selectTBL_GPS() {
		String sql = "";
		sql += "select ind, phone, state, latitude, longitude, y_year, m_month, d_day, h_hour, m_minute, s_second from TBL_GPS";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * TBL_GPS table DELETE number method
	 * 
	 * @param number
	 */
	public int deleteTBL_GPS(int number) {
		// Deletes by the IDX primary key, not by IND; the result is the number of rows removed, 0
		// if none matched.
		String strFilter = "idx = ?";
		String[] strArgs = { String.valueOf(number) };

		int result = db.delete("TBL_GPS", strFilter, strArgs);
		return result;
	}
	
	
	/**
	 * TBL_GPS table DELETE method
	 */
	public int deleteTBL_GPS() {
		// A null filter deletes every row; the return value is the count of rows deleted.
		String strFilter = null;
		String[] strArgs = null;

		int result = db.delete("TBL_GPS", strFilter, strArgs);
		return result;
	}

	
	
}
