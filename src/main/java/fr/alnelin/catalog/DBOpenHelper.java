/*
 * SQLiteOpenHelper that creates, on first open, a table named after the database file, with an id
 * key, a unique word column and page columns that have no declared type.
 */
package fr.alnelin.catalog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	private String DB_NAME;


	public DBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
        DB_NAME = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createQuery = "CREATE TABLE " + DB_NAME + " (" +
                                "id integer primary key autoincrement, "+
                                "word secondary key unique, " +
                                "pages, " +
                                "word_pl, " +
                                "firstPage, " +
                                "pagesNr, " +
                                "offset);";

		db.execSQL(createQuery);
	}

	/**
	 * Nothing runs on upgrade, so a higher version number leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
