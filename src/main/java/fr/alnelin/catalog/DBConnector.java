/*
 * Wraps one SQLite database whose single table has the same name as the database and stores search
 * words with their page data. open must be called before insertSearchItem, updateSearchItem,
 * getOneSearchItem and the delete methods, which all use the database field. getAllSearchItems
 * opens its own handle through the helper.
 */
package fr.alnelin.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import fr.alnelin.catalog.objects.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class DBConnector {

    //En mode SQLite
	private DBOpenHelper dbOpenHelper;
	SQLiteDatabase database;
    private String DB_NAME;

	/**
	 * Version 1 is passed to the helper, so the helper's onCreate builds the table the first time
	 * the file is opened.
	 */
	public DBConnector(Context context, String dbName){
        DB_NAME = dbName;
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, null, 1);
	}

    public void open() throws SQLException {
		database = dbOpenHelper.getWritableDatabase();
	}
	
	public void close() {
		if (database != null)
			database.close();
	}
	
	public void insertSearchItem(SearchItem searchItem) {
		ContentValues newCon = new ContentValues();
		newCon.put("word", searchItem.getWord());
		newCon.put("pages", searchItem.getPages());
        newCon.put("word_pl", searchItem.getWordPl());
        newCon.put("firstPage", searchItem.getFirstPage());
        newCon.put("pagesNr", searchItem.getPagesNr());
        newCon.put("offset", searchItem.getOffset());
		// The word column is unique, so inserting a word that is already present keeps the
		// existing row and adds nothing.
		database.insertWithOnConflict(DB_NAME, null, newCon, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void updateSearchItem(SearchItem searchItem) {
		ContentValues editCon = new ContentValues();
		editCon.put("word", searchItem.getWord());
        editCon.put("pages", searchItem.getPages());
        editCon.put("word_pl", searchItem.getWordPl());
        editCon.put("firstPage", searchItem.getFirstPage());
        editCon.put("pagesNr", searchItem.getPagesNr());
        editCon.put("offset", searchItem.getOffset());
		// Rows are matched on word, so an item whose word is not in the table changes nothing.
		database.update(DB_NAME, editCon, "word=?", new String[]{searchItem.getWord()});
	}

	public List<SearchItem> getAllSearchItems(){
		List<SearchItem> searchItemList = new ArrayList<SearchItem>();
		String selectQuery = "SELECT  * FROM " + DB_NAME;
	 
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
		// Columns are read by position and index 0, the autoincrement id, is skipped; an empty
		// table gives an empty list.
		if (cursor.moveToFirst()) {
			do {
				SearchItem searchItem = new SearchItem();
                searchItem.setWord(cursor.getString(1));
                searchItem.setPages(cursor.getString(2));
				searchItem.setWordPl(cursor.getString(3));
                searchItem.setFirstPage(cursor.getInt(4));
                searchItem.setPagesNr(cursor.getInt(5));
                searchItem.setOffset(cursor.getInt(6));
				searchItemList.add(searchItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return searchItemList;
	}

	public Cursor getOneSearchItem(String word){
        // Spaces are removed before the lookup, so "pomme de terre" matches a stored
        // "pommedeterre". The caller owns the returned cursor and must close it.
        word = word.replaceAll("'", "\'").replaceAll(" ", "") ;
		String q = "select * from " + DB_NAME +" where word = ?";
 		Cursor cursor = database.rawQuery(q, new String[]{word});
		
 		return cursor;
	}


	public void deleteSearchItem(long word) {
		database.delete(DB_NAME, "word=" + word, null);
	}

	/**
	 * A null where clause removes every row of the table.
	 */
	public void deleteAllSearchItems() {
		database.delete(DB_NAME, null, null);
	}

}
