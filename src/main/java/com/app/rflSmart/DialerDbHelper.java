/*
 * Creates and versions the SQLite file Dialer.db, which holds one call_logs table built from the
 * DialerContract names. SQLiteOpenHelper calls onCreate when the file is new, onUpgrade when
 * DATABASE_VERSION is higher than the stored version, and onDowngrade when it is lower. Both
 * version paths drop the table and create it again, so any version change loses every stored log.
 */
package com.app.rflSmart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DialerDbHelper extends SQLiteOpenHelper
{
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "Dialer.db";

	private static final String TEXT_TYPE = " TEXT";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String DATE_TIME_TYPE = " DATETIME";
	private static final String COMMA_SEP = ",";
	/**
	 * The PRIMARY KEY clause is attached to the date_time column, not to _ID.
	 */
	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + DialerContract.CallLogs.TABLE_NAME + " (" +
					DialerContract.CallLogs._ID + INTEGER_TYPE + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_NUMBER + TEXT_TYPE + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_DURATION + TEXT_TYPE + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_DATE_TIME+DATE_TIME_TYPE+"DEFAULT"+" PRIMARY KEY" + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_NAME+TEXT_TYPE + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_THUMBNAIL_URI+TEXT_TYPE + COMMA_SEP +
					DialerContract.CallLogs.COLUMN_NAME_CALL_TYPE+INTEGER_TYPE+
					" )";

	private static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + DialerContract.CallLogs.TABLE_NAME;

	public DialerDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Discards the data and starts over
		db.execSQL(SQL_DELETE_ENTRIES);
		onCreate(db);
	}
	/**
	 * Without this override SQLiteOpenHelper throws on a downgrade; here it takes the same
	 * drop-and-recreate path as an upgrade.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onUpgrade(db, oldVersion, newVersion);
	}
}
