/*
 * Opens the app's SQLite file and creates its two tables, Contacts and Settings, the first time
 * the file is opened. The column-name constants match the literal strings that SettingsActivity
 * and Utils use in their queries, so a rename must change both places. Callers create a helper,
 * get a readable or writable database from it, and close it when done; createDataBase only forces
 * that first open.
 */
package com.ixroza.armor.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
 * onCreate or onUpgrade on the first open.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
	
	// Database Info
	private static final String DATABASE_NAME = "agentsarmor.sqlite";
	/**
	 * Raising this runs onUpgrade, which drops both tables and loses every contact and setting.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Rows of the agent's contact list; SQLite assigns the id on insert.
	 */
	public static final String TABLE_CONTACTS = "Contacts";
	public static final String CONTACTS_ID = "id";
	public static final String CONTACTS_NAME = "name";
	public static final String CONTACTS_EMAIL = "email";
	public static final String CONTACTS_PHONE = "phone";
	
	/**
	 * With AUTOINCREMENT, SQLite never reuses the id of a deleted contact.
	 */
	private static final String TABLE_CONTACTS_CREATE = "CREATE TABLE " 
		+ TABLE_CONTACTS
		+ "("
		+ CONTACTS_ID
		+ " INTEGER PRIMARY KEY "
		+ " AUTOINCREMENT  NOT NULL  UNIQUE, "
		+ CONTACTS_NAME
		+ " VARCHAR, "
		+ CONTACTS_EMAIL
		+ " VARCHAR, "
		+ CONTACTS_PHONE
		+ " VARCHAR"
		+ ");";
	
	/**
	 * Holds the settings row. SettingsActivity updates every row and inserts only when the table
	 * is empty, so it stays at one row.
	 */
	public static final String TABLE_SETTINGS = "Settings";
	public static final String SETTINGS_ID = "id";
	public static final String SETTINGS_GPS = "gpslocation";
	public static final String SETTINGS_SHOWING_MIN = "showingmin";
	public static final String SETTINGS_LISTING_MIN = "listingmin";
	public static final String SETTINGS_OPEN_HOUSE_MIN = "openhousemin";
	public static final String SETTINGS_MY_PIN = "mypin";
	public static final String SETTINGS_DURESS_CODE = "duresscode";
	public static final String SETTINGS_USER_NAME = "username";
	public static final String SETTINGS_PASSWORD = "password";
	public static final String SETTINGS_ALERT_TYPE = "CurrentAlertType";
	public static final String SETTINGS_CURRENT_SESSION = "CurrentSession";

	/**
	 * The id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and a
	 * deleted id may be reused.
	 */
	private static final String TABLE_SETTINGS_CREATE = "CREATE TABLE " 
		+ TABLE_SETTINGS
		+ "("
		+ SETTINGS_ID
		+ " INTEGER PRIMARY KEY "
		+ " NOT NULL , "
		+ SETTINGS_GPS
		+ " INTEGER, "
		+ SETTINGS_SHOWING_MIN
		+ " INTEGER, "
		+ SETTINGS_LISTING_MIN
		+ " INTEGER, "
		+ SETTINGS_OPEN_HOUSE_MIN
		+ " INTEGER, "
		+ SETTINGS_MY_PIN
		+ " VARCHAR, "
		+ SETTINGS_DURESS_CODE
		+ " VARCHAR, "
		+ SETTINGS_USER_NAME
		+ " VARCHAR, "
		+ SETTINGS_PASSWORD
		+ " VARCHAR, "
		+ SETTINGS_ALERT_TYPE
		+ " VARCHAR, "
		+ SETTINGS_CURRENT_SESSION
		+ " VARCHAR"
		+ ");";
	
	/*
	 * Constructor
	 */
	public DataBaseHelper(Context context){
		// A null factory means default cursors are used. The file is opened or created on the
		// first database access, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
		
	/**
	 * Makes sure the database file and its tables exist.
	 */
	public void createDataBase() throws IOException {
		// The returned database is not kept here, because the helper caches it until close. A
		// failure to open comes as an unchecked SQLiteException.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, creating both tables in that one
		// call.
		db.execSQL(TABLE_CONTACTS_CREATE);
		db.execSQL(TABLE_SETTINGS_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Unlike Utils.printLog, Log.w also writes in release builds.
		Log.w(DataBaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// IF EXISTS keeps the drop from failing when a table is missing.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		// Recreates empty tables with the current schema; old rows are not carried over.
		onCreate(db);
		
	}

}
