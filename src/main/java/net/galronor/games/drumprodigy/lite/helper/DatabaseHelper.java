/*
 * Opens the app's SQLite database and keeps one config table of text name and value pairs; an
 * upgrade to a newer version drops that table and recreates it empty.
 */
package net.galronor.games.drumprodigy.lite.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "drumprodigy";
	private static final int DATABASE_VERSION = 6;

	private static final String CONFIG_TABLE_NAME = "config";

	private static final String CONFIG_TABLE_CREATE =
			"CREATE TABLE " + CONFIG_TABLE_NAME + " (" +
					"name TEXT NOT NULL, value TEXT NOT NULL)";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CONFIG_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop is caught so that a missing table does not stop the create below; any failure
		// is only printed.
		try {
			db.execSQL("DROP TABLE " + CONFIG_TABLE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.execSQL(CONFIG_TABLE_CREATE);
	}
}
