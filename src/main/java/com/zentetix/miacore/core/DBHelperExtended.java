/*
 * Queries app_locations grouped by category, yielding one row per distinct category; the caller
 * owns and closes the returned cursor.
 */
package com.zentetix.miacore.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DBHelperExtended implements IDataBase{
	
	
	public static Cursor getLocationsCategory(SQLiteHelper dbhelper){
		Cursor cursor = null;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		cursor = db.rawQuery("SELECT category FROM app_locations GROUP BY category", null);
		return cursor;
	}

}
