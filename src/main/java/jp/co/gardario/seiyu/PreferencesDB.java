/*
 * Creates the three settings tables through SQLiteOpenHelper, using the name and version defined
 * in Preferences. The same creation step runs both on first creation and on any version change.
 */
package jp.co.gardario.seiyu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferencesDB extends SQLiteOpenHelper {
	
	private void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate and onUpgrade share this method, because tables that already
		// exist are skipped.
		String sql = String.format(
				" CREATE TABLE IF NOT EXISTS %s " 
			  + " ("
			  + "   idnum  NUM NOT NULL DEFAULT 0 PRIMARY KEY "
			  + "  ,feed   TEXT NOT NULL DEFAULT '' "
			  + "  ,link   TEXT NOT NULL DEFAULT '' "
			  + "  ,title  TEXT NOT NULL DEFAULT '' "
			  + " ) ",
			  Preferences.TABLE_FEED
			  );
		db.execSQL(sql);

		sql = String.format(
				" CREATE TABLE IF NOT EXISTS %s " 
			  + " ("
			  + "   keystr  TEXT NOT NULL DEFAULT '' PRIMARY KEY "
			  + "  ,valstr  TEXT NOT NULL DEFAULT '' " 
			  + " ) ",
			  Preferences.TABLE_KEYVALS
			  );
		db.execSQL(sql);
		
		//Twitter Table
		sql = String.format(
				" CREATE TABLE IF NOT EXISTS %s " 
			  + " ("
			  + "   idnum  NUM NOT NULL DEFAULT 0 PRIMARY KEY "
			  + "  ,screename   TEXT NOT NULL DEFAULT '' "
			  + "  ,title  TEXT NOT NULL DEFAULT '' "
			  + " ) ",
			  Preferences.TABLE_TWEET
			  );
		db.execSQL(sql);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// existing tables are kept; only missing tables are created
		createTables(db);
	}

	
	public PreferencesDB(Context context) {
		// The version in Preferences.DB_VERSION decides whether SQLiteOpenHelper calls onUpgrade.
		super(context, Preferences.DB_NAME, null, Preferences.DB_VERSION);
	}
}
