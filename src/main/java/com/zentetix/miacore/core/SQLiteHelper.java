/*
 * Provides one shared SQLite access point for the app's content: a lazily created singleton that
 * opens a prebuilt database file, copying it from assets when absent, and serves read queries as
 * Cursors alongside a few bulk write, delete and count helpers. Every query method reads the
 * static mSQLiteDatabase handle, which getDB opens during construction, so getInstance must run
 * before any other call. SQL is assembled either through QueryFactory and EquationBuilder or as
 * literal strings, and returned Cursors are left open for the caller to consume and close.
 * Favorites are kept in FavoritesStorage under "fav_" + type, while getFavorites joins an
 * app_favorites table with the matching content table.
 */
package com.zentetix.miacore.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zentetix.miacore.components.favorites.FavoritesStorage;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteHelper extends SQLiteOpenHelper implements IDataBase
{

	/**
	 * Holds the app version code once the constructor has run, not a fixed schema number, because
	 * the constructor overwrites it with the value passed from getInstance.
	 */
	public static int DATABASE_VERSION = 1;
	/**
	 * Created once by getInstance and reused for the life of the process.
	 */
	private static SQLiteHelper mInstance = null;
	/**
	 * Shared by every query method; getDB reopens it when it is null or closed, and
	 * getmSQLiteDatabase exposes it statically.
	 */
	private static SQLiteDatabase mSQLiteDatabase;
	/**
	 * Application context, because getInstance passes getApplicationContext(); PathManager,
	 * DbManager and FavoritesStorage are all given this.
	 */
	private Context mContext;
	/**
	 * Used only by getStepWiseEvents to store and read back "offline_current_data_set_range"
	 * between requests.
	 */
	private final AppPreference mAppPreference;



	public Context getContext() {
		return mContext;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Creates no tables: the schema arrives with the database file that getDB copies from assets.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Performs no migration when the version code rises; the only schema change applied anywhere
	 * is the tutorial_key column that getDB tries to add.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; on later calls the context
	 * argument is ignored. The version code from Utils.getVersionCode becomes the helper's
	 * database version.
	 */
	public static synchronized SQLiteHelper getInstance(Context ctx)
	{
		if (mInstance == null)
		{
			mInstance = new SQLiteHelper(ctx.getApplicationContext(), Utils.getVersionCode(ctx.getApplicationContext()));
		}
		return mInstance;
	}

	/**
	 * Reopens the shared handle only when it is null or closed, so repeated calls are cheap. If
	 * the file at the PathManager path is missing, DbManager copies it from assets first, then the
	 * file is opened read-write and the tutorial_key column is added.
	 */
	public synchronized SQLiteDatabase getDB()
	{
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen())
		{

			// Same path the constructor hands to SQLiteOpenHelper, so both connections point at
			// one file.
			String path = PathManager.getInstance(mContext).getDBPath() + File.separator + "db.sqlite";
			File db = new File(path);
			// The asset copy happens only when no file exists; an existing database is never
			// replaced here.
			if (!db.exists())
			{
				DbManager.getInstance(mContext).copyDBFileFromAssets();
			}

			mSQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			// Runs on every open: the first open of a file adds the column, and later opens fail
			// with SQLite's duplicate column error, which is printed and ignored so the open still
			// succeeds.
			try
			{
				mSQLiteDatabase.execSQL("ALTER TABLE " + QueryFactory.TABLE_NAME_CONTROLLERS + " ADD COLUMN tutorial_key TEXT default null");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		return mSQLiteDatabase;
	}

	/**
	 * Private so instances come only from getInstance. mContext must be assigned before getDB
	 * because getDB passes it to PathManager and DbManager; mAppPreference is set afterwards
	 * because getDB does not read it.
	 */
	private SQLiteHelper(Context context, int db_version) {
		super(context, PathManager.getInstance(context).getDBPath() + File.separator + "db.sqlite", null, db_version);
		DATABASE_VERSION = db_version;
		mContext = context;
		// Opens the database eagerly so every query method can use mSQLiteDatabase without a null
		// check.
		mSQLiteDatabase = getDB();
		mAppPreference =AppPreference.getInstance(mContext);
	}

	/**
	 * Closes only the connection managed by SQLiteOpenHelper; the handle opened through
	 * SQLiteDatabase.openDatabase in getDB is a separate object and is not affected.
	 */
	@Override
	public synchronized void close()
	{
		super.close();

	}

	/**
	 * Overridden with an empty body because SQLiteOpenHelper's default onDowngrade throws, and a
	 * lower version code would otherwise make opening through the helper fail.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Getting favorites Count
	 * */
	private int getFavoritesCount(String uniqueid, String type) {
		// Counts favorite rows matching both uniqueid and type; any exception, such as a missing
		// table, leaves the result at 0.
		String countQuery = "SELECT COUNT(*) FROM app_favorites WHERE uniqueid =? AND type =?";
		int icount = 0;
		try
		{
			Cursor c = mSQLiteDatabase.rawQuery(countQuery, new String[] { uniqueid, type });
			// COUNT(*) always yields exactly one row, so moveToFirst lands on it even when nothing
			// matches.
			c.moveToFirst();
			icount = c.getInt(0);
			Utils.manageCursor(c);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return icount;
	}

	/**
	 * Getting image
	 * */

	public Cursor getImageFromDB(String key)
	{
		Cursor rawQuery = null;

		// A null or empty key returns null rather than a Cursor, so callers must check for null.
		if (key == null || (key != null && key.length() == 0))
			return null;

		String query = "select content from app_settings where key = ?";

		// Tries density suffixes in order _xdpi, _hdpi, _ldpi and keeps the first query that
		// returns rows; for key "logo" it looks up "logo_xdpi", then "logo_hdpi", then
		// "logo_ldpi". If none match, the empty _ldpi Cursor is returned.
		rawQuery = mSQLiteDatabase.rawQuery(query, new String[] { key + "_xdpi" });
		if (rawQuery == null || rawQuery.getCount() == 0)
		{
			rawQuery = mSQLiteDatabase.rawQuery(query, new String[] { key + "_hdpi" });
		}
		if (rawQuery == null || rawQuery.getCount() == 0)
		{
			rawQuery = mSQLiteDatabase.rawQuery(query, new String[] { key + "_ldpi" });
		}

		return rawQuery;

	}

	/**
	 * Getting image from setting
	 * */
	public Cursor getImageFromSettings(String key)
	{
		Cursor rawQuery = null;
		String query = null;

		if (key == null || (key != null && key.length() == 0))
			return null;

		// The same key is bound twice, so a row matches when either its key or its value column
		// equals the argument.
		query = "select content from app_settings where key = ? or value = ?";
		rawQuery = mSQLiteDatabase.rawQuery(query, new String[] { key, key });

		return rawQuery;

	}

	/**
	 * Returns null until getInstance has constructed the singleton.
	 */
	public static SQLiteDatabase getmSQLiteDatabase()
	{
		return mSQLiteDatabase;
	}


	public String getUniqueID(String table, long id)
	{
		// Column 0 is the _id alias and column 1 is uniqueid, which is why getString(1) is read
		// below.
		Cursor cursor = mSQLiteDatabase.rawQuery("SELECT id as _id, uniqueid FROM " + table + " WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
		cursor.moveToFirst();

		String uId = "";

		// When no row has this id, moveToFirst fails and getString throws; the exception is caught
		// and "" is returned.
		try
		{
			uId = cursor.getString(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Utils.manageCursor(cursor);
		return uId;
	}

	/**
	 * Getting item is Existed or not *
	 */
	public boolean isExisted(String table, String uniqueid)
	{
		boolean itemExisted = false;
		int numData = 0;
		// Delegates with id_type "uniqueid". A null or blank uniqueid makes rowCounterMethod count
		// the whole table, so any non-empty table reports true.
		numData = rowCounterMethod(table, uniqueid, "uniqueid");
		if (numData > 0)
			itemExisted = true;
		return itemExisted;
	}

	/**
	 * Getting item is Existed or not *
	 */
	public boolean isAppRelatedStaffExisted(String course_uniqueid)
	{
		boolean itemExisted = false;
		int numData = 0;
		// Checks app_relatedstaffs by course_uniqueid; a blank argument again counts every row in
		// the table.
		numData = rowCounterMethod("app_relatedstaffs", course_uniqueid, "course_uniqueid");
		if (numData > 0)
			itemExisted = true;
		return itemExisted;
	}

	/**
	 * Getting related image is Existed or not *
	 */
	public boolean isAppRelatedImageExisted(String imageSectionId, String image)
	{
		boolean itemExisted = false;
		int numData = 0;
		// imageSectionId is passed as id_type, so unless it equals "uniqueid", "id" or
		// "course_uniqueid", rowCounterMethod keeps its two-parameter default.
		// isAppRelatedImageExisted("abc", "pic.jpg") therefore counts rows with uniqueid 'abc' AND
		// image 'pic.jpg'.
		numData = rowCounterMethod("app_relatedimages", image, imageSectionId);
		if (numData > 0)
			itemExisted = true;
		return itemExisted;
	}

	/**
	 * Counts rows of a table, optionally filtered by the given id column *
	 */
	public int rowCounterMethod(String table, String uniqueid, String id_type)
	{

		// Default form for any id_type that is not one of the three names checked below; it binds
		// id_type as the uniqueid value and the second argument as the image value.
		String countQuery = "SELECT COUNT(*) FROM " + table + " WHERE uniqueid =? AND image =?";

		// id_type must be non-null because equals is called on it before isEmpty; an empty id_type
		// selects the uniqueid form.
		if (id_type.equals("uniqueid") || TextUtils.isEmpty(id_type))
		{
			countQuery = "SELECT COUNT(*) FROM " + table + " WHERE uniqueid =?";
		}
		if (id_type.equals("id"))
		{
			countQuery = "SELECT COUNT(*) FROM " + table + " WHERE id =?";
		}
		if (id_type.equals("course_uniqueid"))
		{
			countQuery = "SELECT COUNT(*) FROM " + table + " WHERE course_uniqueid =?";
		}

		Cursor c;
		if (uniqueid != null && uniqueid.trim().length() != 0)
		{// We have data, lets continue with the count
			// The "image =?" suffix identifies the default two-parameter form; there the arguments
			// bind as {id_type, uniqueid}, and every other form binds only uniqueid.
			c = mSQLiteDatabase.rawQuery(countQuery, countQuery.endsWith("image =?") ? new String[]
				{ id_type, uniqueid } : new String[]
				{ uniqueid });
		}
		else
		{ // No unique ID so we count all rows for this table
			// With no usable id, the column choice is discarded and the whole table is counted.
			countQuery = "SELECT COUNT(*) FROM " + table;
			c = mSQLiteDatabase.rawQuery(countQuery, null);
		}
		// COUNT(*) always returns one row, so reading column 0 after moveToFirst cannot miss.
		c.moveToFirst();
		int icount = c.getInt(0);
		Utils.manageCursor(c);
		return icount;
	}

	public Cursor executeSimpleQuery(String query)
	{
		Cursor c = null;
		try
		{
			// Runs caller-supplied SQL with no bind arguments; any failure prints a trace and
			// returns null instead of throwing.
			c = mSQLiteDatabase.rawQuery(query, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Upserts a batch of rows into table inside one transaction. Keys that are not columns of the
	 * table are dropped from each row. A non-empty synced value selects the uniqueid path, which
	 * replaces related images and then updates or inserts by uniqueid. An empty synced value
	 * selects the staff-relation path, keyed on course_uniqueid plus staffid.
	 */
	public void createOrUpdate(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, CopyOnWriteArrayList<String> imageSet, String table, String synced)
	{
		try
		{
			// A null or empty dataSet does nothing and starts no transaction.
			if (dataSet != null && dataSet.size() > 0)
			{
				try
				{
					// One transaction covers the whole batch: an exception escaping the loop skips
					// setTransactionSuccessful, so endTransaction rolls back every item written so
					// far.
					mSQLiteDatabase.beginTransaction();

					for (ConcurrentHashMap<String, String> item : dataSet)
					{
						ContentValues cv = new ContentValues();// hold pair of values

						// Compares the item's keys with the table's columns; for item {uniqueid,
						// title, extra} on a table with columns uniqueid and title, the result
						// holds only "extra", which is left out of cv.
						Map<String, String> noSuchColumnsMap = getNoSuchColums(table, item);
						if (noSuchColumnsMap.size() == 0)
						{
							for (Map.Entry<String, String> entry : item.entrySet())
							{
								cv.put(entry.getKey(), entry.getValue());
							}
						}
						else
						{
							for (Map.Entry<String, String> entry : item.entrySet())
							{
								if (!noSuchColumnsMap.containsKey(entry.getKey()))
									cv.put(entry.getKey(), entry.getValue());
							}
						}

						// The synced flag decides which keying scheme is used for this row.
						if (Utils.isNotEmpty(synced))
						{
							String image_table = "app_relatedimages";
							String uniqid = item.get("uniqueid");

							// Related images for this uniqueid are deleted whatever synced holds,
							// and only "yes" in any letter case inserts imageSet again, so any
							// other non-empty value just clears them. The same imageSet is
							// attached to every item in dataSet.
							mSQLiteDatabase.delete(image_table, "uniqueid =?", new String[]
								{ uniqid });

							if (synced.equalsIgnoreCase("yes"))
							{
								if (imageSet != null && imageSet.size() > 0)
								{
									for (String image : imageSet)
									{
										ContentValues imageValues = new ContentValues();
										imageValues.put("uniqueid", uniqid);
										imageValues.put("image", image);
										mSQLiteDatabase.insert(image_table, null, imageValues);
									}
								}
							}
							// Exceptions and Errors from this update or insert are printed and the
							// loop continues, so a failing row does not roll back the rest of the
							// batch.
							try
							{

								// Updates by uniqueid when a row already exists, otherwise
								// inserts; an insert is skipped when every key was filtered out
								// and cv is empty.
								if (isExisted(table, item.get("uniqueid")))
								{
									mSQLiteDatabase.update(table, cv, "uniqueid =?", new String[]
										{ item.get("uniqueid") });
								}
								else
								{
									if (cv != null && cv.size() > 0)
									{
										mSQLiteDatabase.insert(table, null, cv);
									}
								}

							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							catch (Error e)
							{
								e.printStackTrace();
							}
						}
						else
						{

							// Staff-relation path: the existence check always uses
							// app_relatedstaffs, whatever table is. If any row exists for the
							// course, the update is tried on course_uniqueid plus staffid and a
							// new row is inserted when it changes 0 rows; for a course with no
							// rows at all, the row is inserted directly.
							if (isAppRelatedStaffExisted(item.get("course_uniqueid")))
							{
								if (mSQLiteDatabase.update(table, cv, "course_uniqueid =? AND staffid =?", new String[]
									{ item.get("course_uniqueid"), item.get("staffid") }) == 0)
									mSQLiteDatabase.insert(table, null, cv);
							}
							else
							{
								mSQLiteDatabase.insert(table, null, cv);
							}

						}

					}

					// Reached only after every item has been handled; the endTransaction in
					// finally then commits instead of rolling back.
					mSQLiteDatabase.setTransactionSuccessful();
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					mSQLiteDatabase.endTransaction();
				}

			}
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
	}

	/**
	 * Deletes each id in its own statement with no transaction, so one failing delete is printed
	 * and the rest still run; uniqueIds must be non-null.
	 */
	public void deleteData(CopyOnWriteArrayList<String> uniqueIds, String table)
	{

		for (String uniqueid : uniqueIds)
		{
			try
			{
				mSQLiteDatabase.delete(table, "uniqueid =?", new String[]
					{ uniqueid });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the keys of inputMap that are not columns of table, stored key to key and used as a
	 * set. An empty table name, a null map or unreadable table columns all return an empty map,
	 * which means nothing is filtered.
	 */
	private Map<String, String> getNoSuchColums(String table, Map<String, String> inputMap)
	{
		Map<String, String> noSuchColums = new HashMap<>();
		if (!Utils.isNotEmpty(table))
			return noSuchColums;
		if (inputMap == null)
			return noSuchColums;

		Map<String, String> tableMap = getTableColums(table);

		if (tableMap != null && tableMap.size() > 0)
		{
			if (inputMap != null && inputMap.size() > 0)
			{
				for (Map.Entry<String, String> entry : inputMap.entrySet())
				{
					if (!tableMap.containsKey(entry.getKey()))
					{
						noSuchColums.put(entry.getKey(), entry.getKey());
					}
				}
			}
		}
		return noSuchColums;
	}

	private Map<String, String> getTableColums(String table)
	{
		if (!Utils.isNotEmpty(table))
			return null;
		Cursor dbCursor = null;
		HashMap<String, String> map = null;

		try
		{
			// Only the column names are needed, and a Cursor reports them without moving to any
			// row. The Cursor is closed here, and null is returned on an empty table name or any
			// exception.
			dbCursor = mSQLiteDatabase.query(table, null, null, null, null, null, null);
			if (dbCursor != null)
			{
				String[] columnNames = dbCursor.getColumnNames();
				map = new HashMap<>();
				for (String columnName : columnNames)
				{
					map.put(columnName, columnName);
				}
				dbCursor.close();
				return map;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Cursor getDetailByUniqueId(String table, String uniqueId)
	{
		// No selection arguments are bound, so QueryFactory must place any uniqueId filter in the
		// SQL text.
		String sql = QueryFactory.getSelectQuery(null, table, uniqueId, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getFilteredNews(String category)
	{
		String sql = null;
		// A null or empty category lists all news newest first; otherwise only rows whose category
		// equals the argument are returned, in the same order.
		if (category == null || (category != null && category.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, "", "date", "desc", null);
		else
		{
			String where = "category " + EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationHomeNews(String locationid)
	{
		String sql = null;
		// A null or empty location id returns every news row by date descending instead of
		// filtering.
		if (locationid == null || (locationid != null && locationid.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);
		else
		{
			String where = "location_id " + EquationBuilder.SQLEqual(locationid);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getNews()
	{
		String sql = null;
		sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, null, null, null);

		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getNewsCategory()
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("category");
		// Requests only the category column and passes "category" as the final QueryFactory
		// argument, as the other *Category methods do.
		String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_NEWS, null, null, null, "category");
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getProductsExtCategory()
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("category_id");
		String sql =
				QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, null, null, null, "category_id");
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getNewsByCategory(String category)
	{
		String where = "category " + EquationBuilder.SQLEqual(category);
		String sql =
				QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);

		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getProductsExtByCategory(String category)
	{
		// Matches the category column, not category_id, of the e-commerce products table, ordered
		// by date descending.
		String where = "category " + EquationBuilder.SQLEqual(category);
		String sql =
				QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, where, "date", "desc", null, null);

		return mSQLiteDatabase.rawQuery(sql, null);
	}

	/**
	 * Returns a Cursor over a count query rather than an int, so the caller reads the count from
	 * the Cursor; an empty category counts every event.
	 */
	public Cursor getFilteredEventsCount(String category)
	{
		String sql = null;

		if (category == null || (category != null && category.length() == 0))
		{
			sql = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, null);
		}
		else
		{
			String where = "category " + EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, where);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getEventsCategory(String location_id)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("category_id");
		String sql = null;
		// A null or empty location_id lists category_id values over all events; otherwise only
		// events at that location are used.
		if (location_id == null || (location_id != null && location_id.length() == 0))
			sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_EVENTS, null, null, null, "category_id");
		else{
			String where = "location_id " + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_EVENTS, where, null, null, "category_id", null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getFilteredEvents(String category)
	{
		String sql = null;
		if (category == null || (category != null && category.length() == 0))
		{
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);
		}
		else
		{
			String where = "category " + EquationBuilder.SQLEqual(category);
			sql =
					QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getEvents()
	{
		String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, null, null, null);
		return mSQLiteDatabase.rawQuery(query, null);
	}

	/**
	 * The location filter is always applied, even when location_id is null or empty; category is
	 * added only when it is non-empty.
	 */
	public Cursor getFilteredEvents(String category, String location_id)
	{
		String sql = null;
		if (category == null || (category != null && category.length() == 0))
		{
			String where = "location_id " + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		else
		{
			String where =
					"location_id " + EquationBuilder.SQLEqual(location_id) + " and " + "category "
							+ EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationHomeEvents(String location_id)
	{
		String sql;
		if (location_id == null || (location_id != null && location_id.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);
		else
		{
			String where = "location_id " + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	/**
	 * Builds the events query for one tab, chosen by tabMap's request_type: today_events,
	 * current_events, future_events, past_events or occurrent_events. It returns null when tabMap
	 * is empty or lacks request_type, when the type is unknown, when a future request's
	 * date_range_type is neither days nor hours, or on any exception.
	 */
	public Cursor getStepWiseEvents(Map<String, String> tabMap, String category)
	{
		/*---general variables---*/
		Cursor cursor = null;
		boolean isCategorised = false;
		/*---logic starts---*/
		try
		{
			if (tabMap != null && tabMap.size() > 0 && tabMap.containsKey("request_type"))
			{
				/*---Presets handling---*/
				if (Utils.isEmpty(category))
				{
					// A non-empty category is upper-cased before comparison, so only rows whose
					// stored category matches in upper case are returned.
					isCategorised = false;
					category = "";
				}
				else
				{
					isCategorised = true; // switch needed in where clause
					category = category.toUpperCase();
				}
				String dateToday = TimeDateUtils.getDateToday();
				/*---special variables---*/
				String specificTime = dateToday;
				// Defaults: date_range "0", order " ASC", range type "days", verb "add". order_dir
				// is trimmed and prefixed with a space, so "desc " becomes " desc" ready to follow
				// the sort column.
				String timeRange = (TextUtils.isEmpty(tabMap.get("date_range"))) ? "0" : tabMap.get("date_range");
				String order = (TextUtils.isEmpty(tabMap.get("order_dir"))) ? " ASC" : " " + tabMap.get("order_dir").trim();
				String timeRangeType = (TextUtils.isEmpty(tabMap.get("date_range_type"))) ? "days" : tabMap.get("date_range_type");
				String timeRangeVerb = (TextUtils.isEmpty(tabMap.get("date_range_verb"))) ? "add" : tabMap.get("date_range_verb");
				int current_range = 0;
				boolean isHideOnlyTodayForFuture = false;
				// hide_today counts as on when its value is "1" or empty; specificTime is then
				// passed through hideSpecificTimeWindow with 1, and the flag selects the
				// today-aware future query.
				if (tabMap.containsKey("hide_today"))
				{
					String isHideTodayValue = (TextUtils.isEmpty(tabMap.get("hide_today"))) ? "1" : tabMap.get("hide_today");
					if (isHideTodayValue.equals("1"))
					{
						isHideOnlyTodayForFuture = true;
						specificTime = TimeDateUtils.hideSpecificTimeWindow(specificTime, 1);
					}
				}
				// Integer.valueOf throws NumberFormatException on a non-numeric date_range; the
				// catch below turns that into a null result.
				if (Utils.isNotEmpty(timeRange) && !timeRange.equals("0"))
				{
					current_range = Integer.valueOf(timeRange);
				}
				String extendedSpecificTime = "";
				// hide_current on turns the hide_today flag back off and derives
				// extendedSpecificTime from the range stored by an earlier current_events request.
				// Without hide_current set to "1", extendedSpecificTime stays empty.
				if (tabMap.containsKey("hide_current"))
				{
					String isHideCurrentValue = (TextUtils.isEmpty(tabMap.get("hide_current"))) ? "1" : tabMap.get("hide_current");
					if (isHideCurrentValue.equals("1"))
					{
						isHideOnlyTodayForFuture = false;
						extendedSpecificTime = TimeDateUtils.hideSpecificTimeWindow(specificTime, mAppPreference.getInt("offline_current_data_set_range"));
					}
				}
				/*---get required entries in specific time window----*/
				String timeWindow = TimeDateUtils.getTimeRange(specificTime, timeRange, timeRangeType, timeRangeVerb);
				// Every query below requires a non-empty specificTime; otherwise the method falls
				// through to return null.
				if (Utils.isNotEmpty(specificTime))
				{
					/*---Switch to show specific entries based Tab Request Type---*/
					/*---Today Events Async Request--*/
					if (tabMap.get("request_type").equalsIgnoreCase("today_events"))
					{
						String query = "";
						// Today tab: rows dated exactly today, sorted by hour in the requested
						// direction, optionally narrowed to one category.
						if (isCategorised)
						{ // case: show today event related to categories
							/*---Query Builder---*/
							String where_clause = "date" + EquationBuilder.SQLEqual(dateToday) + " AND "
									+ "category" + EquationBuilder.SQLEqual(category);
							String order_clause = " ORDER BY " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
						else
						{ // case: show today event not related to categories
							/*---Query Builder---*/
							String where_clause = "date" + EquationBuilder.SQLEqual(dateToday);
							String order_clause = " ORDER BY " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
					}
                        /*---Current Events Async Request---*/
					else if (tabMap.get("request_type").equalsIgnoreCase("current_events"))
					{
						String query = "";
						String where_clause = "";
						// Saves the parsed date_range so a later request with hide_current can
						// rebuild the same window from the preference.
						mAppPreference.putInt("offline_current_data_set_range", current_range);
						// Current tab: events starting between today and timeWindow inclusive, or
						// ending within that window while starting today or later. The outer
						// parentheses keep an added category condition applied to both
						// alternatives.
						where_clause = "((" + "date" + EquationBuilder.SQLGreaterEqual(dateToday) + " AND " + "date"
								+ EquationBuilder.SQLLessEqual(timeWindow) + ")" + " OR " + "(" + "date_stop"
								+ EquationBuilder.SQLGreaterEqual(dateToday) + " AND " + "date_stop" + EquationBuilder.SQLLessEqual(timeWindow)
								+ " AND " + "date" + EquationBuilder.SQLGreaterEqual(dateToday) + "))";
						if (isCategorised)
						{ // case: show current event related to categories
                                /*---Query Builder---*/
							where_clause += " AND " + "category" + EquationBuilder.SQLEqual(category);
							String order_clause =
									" ORDER BY " + "date" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
						else
						{   /*---case: show current event not related to categories---*/
                            /*---Query Builder---*/
							String order_clause =
									" ORDER BY " + "date" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
					}
					/*---Future Events Async Request---*/
					else if (tabMap.get("request_type").equalsIgnoreCase("future_events"))
					{

						// Future tab: with "days" it returns rows dated after specificTime; with
						// "hours" it compares against extendedSpecificTime, and the hide_today
						// flag additionally admits rows dated today whose hour is after
						// specificTime.
						if (isCategorised)
						{ // case: show future event related to categories
							if (timeRangeType.equalsIgnoreCase("days"))
							{

								/*---Query Builder---*/
								String where_clause = "date" + EquationBuilder.SQLGreater(specificTime);
								where_clause = where_clause + " AND " + "category" + EquationBuilder.SQLEqual(category);
								String order_clause =
										" ORDER BY " + "date" + ", " + "hour" + order;
								String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
								cursor = mSQLiteDatabase.rawQuery(query, null);
								return cursor;
							}
							else if (timeRangeType.equalsIgnoreCase("hours"))
							{
								/*---Query Builder---*/
								if (isHideOnlyTodayForFuture)
								{
									// The parentheses close after the hour test, so the category
									// condition applies to both the later-dated rows and today's
									// later-hour rows.
									String where_clause = "(" + "date" + EquationBuilder.SQLGreater(extendedSpecificTime);
									where_clause = where_clause + " OR " + "date" + EquationBuilder.SQLEqual(dateToday);
									where_clause = where_clause + " AND " + "hour" + EquationBuilder.SQLGreater(specificTime) + ")";
									where_clause = where_clause + " AND " + "category" + EquationBuilder.SQLEqual(category);
									String order_clause =
											" ORDER BY " + "date" + ", " + "hour" + order;
									String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
									/*---Raw Query Execution---*/
									cursor = mSQLiteDatabase.rawQuery(query, null);
									return cursor;
								}
								else
								{
									String where_clause = "date" + EquationBuilder.SQLGreater(extendedSpecificTime);
									where_clause = where_clause + " AND " + "category" + EquationBuilder.SQLEqual(category);
									String order_clause =
											" ORDER BY " + "date" + ", " + "hour" + order;
									String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
									/*---Raw Query Execution---*/
									cursor = mSQLiteDatabase.rawQuery(query, null);
									return cursor;

								}
							}
						}
						else
						{ // case: show future event not related to categories
							if (timeRangeType.equalsIgnoreCase("days"))
							{
								/*---Query Builder---*/
								String where_clause = "date" + EquationBuilder.SQLGreater(specificTime);
								String order_clause =
										" ORDER BY " + "date" + ", " + "hour" + order;
								String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
								/*---Raw Query Execution---*/
								cursor = mSQLiteDatabase.rawQuery(query, null);
								return cursor;
							}
							else if (timeRangeType.equalsIgnoreCase("hours"))
							{
								/*---Query Builder---*/
								if (isHideOnlyTodayForFuture)
								{
									// No parentheses are needed because SQL gives AND higher
									// precedence than OR, so this reads as "later date OR (today
									// AND later hour)".
									String where_clause = "date" + EquationBuilder.SQLGreater(extendedSpecificTime);
									where_clause = where_clause + " OR " + "date" + EquationBuilder.SQLEqual(dateToday);
									where_clause = where_clause + " AND " + "hour" + EquationBuilder.SQLGreater(specificTime);
									String order_clause =
											" ORDER BY " + "date" + ", " + "hour" + order;
									String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
									/*---Raw Query Execution---*/
									cursor = mSQLiteDatabase.rawQuery(query, null);
									return cursor;
								}
								else
								{
									String where_clause = "date" + EquationBuilder.SQLGreater(extendedSpecificTime);
									String order_clause =
											" ORDER BY " + "date" + ", " + "hour" + order;
									String query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
									/*---Raw Query Execution---*/
									cursor = mSQLiteDatabase.rawQuery(query, null);
									return cursor;

								}
							}
						}
					}
					/*---Past Events Async Request---*/
					else if (tabMap.get("request_type").equalsIgnoreCase("past_events"))
					{
						String query = "";
						// Past tab: events dated before today that either stopped before today or
						// have an empty date_stop. In the categorised form, the parentheses make
						// the category test apply to both alternatives.
						if (isCategorised)
						{ // case: show past event related to categories
							/*---Query Builder---*/
							String where_clause = "(" + "date" + EquationBuilder.SQLLess(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLLess(dateToday) + " OR "
									+ "date" + EquationBuilder.SQLLess(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLEqual("") + ") AND "
									+ "category" + EquationBuilder.SQLEqual(category);
							String order_clause =
									" ORDER BY " + "date" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
						else
						{ // case: show past event not related to categories
							/*---Query Builder---*/
							String where_clause = "date" + EquationBuilder.SQLLess(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLLess(dateToday) + " OR "
									+ "date" + EquationBuilder.SQLLess(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLEqual("");
							String order_clause =
									" ORDER BY " + "date" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
					}
					/*---Occurrent Events Async Request---*/
					else if (tabMap.get("request_type").equalsIgnoreCase("occurrent_events"))
					{
						String query = "";
						// Occurrent tab: events that started on or before today and stop on or
						// after today, so they are running now; sorted by date_stop and then hour.
						if (isCategorised)
						{ // case: show occurrent event related to categories
							/*---Query Builder---*/
							String where_clause = "date" + EquationBuilder.SQLLessEqual(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLGreaterEqual(dateToday) + " AND "
									+ "category" + EquationBuilder.SQLEqual(category);
							String order_clause =
									" ORDER BY " + "date_stop" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
						else
						{ // case: show occurrent event not related to
							  // categories
							/*---Query Builder---*/
							String where_clause = "date" + EquationBuilder.SQLLessEqual(dateToday) + " AND "
									+ "date_stop" + EquationBuilder.SQLGreaterEqual(dateToday);
							String order_clause =
									" ORDER BY " + "date_stop" + ", " + "hour" + order;
							query = "SELECT id as _id, * FROM app_events WHERE " + where_clause + order_clause;
							/*---Raw Query Execution---*/
							cursor = mSQLiteDatabase.rawQuery(query, null);
							return cursor;
						}
					}
				}
			}
		}
		catch (NumberFormatException exc)
		{
			exc.printStackTrace();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		// Reached for unknown request types, a missing specificTime, an unsupported future range
		// type, or after an exception.
		return null;
	}

	/*---Stepwise Offline Events End---*/
	public Cursor getLocationsFilteredByCategoryId(String category_id)
	{
		String sql;
		// category_id is embedded through EquationBuilder and not bound, and there is no ORDER BY,
		// so row order is SQLite's default.
		String where = "category_id" + EquationBuilder.SQLEqual(category_id);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationsFilteredByCategoryName(String category)
	{
		String sql;
		// An empty or null category returns all locations rather than none.
		if (category == null || (category != null && category.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, null, null, null);
		else
		{
			String where = "category" + EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, where, null, null, null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getServicesFilteredByCategoryId(String category_id)
	{
		String sql;
		String where = "category_id" + EquationBuilder.SQLEqual(category_id);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_SERVICES, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getServicesFilteredByCategoryName(String category)
	{
		String sql;
		if (category == null || (category != null && category.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_SERVICES, null, null, null, null);
		else
		{
			String where = "category" + EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_SERVICES, where, null, null, null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocations()
	{
		// The only unfiltered location listing here that sorts, by name ascending.
		String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, " name ", " asc ", null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getUpdatedLocationsByCategory(String categoryName, int limit)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("id as _id");
		fields.add("lat");
		fields.add("lng");
		// "_id < limit + 1" keeps rows whose _id is at most limit; limit 20 produces "_id < 21".
		// The query returns only the _id, lat and lng columns, sorted by name.
		String where = "_id < " + String.valueOf(limit + 1) + " and category "
				+ EquationBuilder.SQLEqual(categoryName);
		String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, where, "name", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationsByCategory(String tableName, String categoryName, int limit)
	{
		String where = null;
		
		// A positive limit adds the _id bound, with or without a category. A limit of 0 or less
		// applies only the category filter, and when that too is empty no WHERE clause is built at
		// all.
		if (limit > 0)
		{
			if (categoryName == null || (categoryName != null && categoryName.length() == 0))
				where = "_id < " + String.valueOf(limit + 1);
			else
				where = "_id < " + String.valueOf(limit + 1) + " and category "
						+ EquationBuilder.SQLEqual(categoryName);
		}
		else if (categoryName != null && categoryName.length() > 0)
		{
			where = "category " + EquationBuilder.SQLEqual(categoryName);

		}
		String sql;
		if (where == null)
		{
			where = null;
			// With no filter at all, the plain select form is used, so every row of tableName is
			// returned.
			sql = QueryFactory.getSelectQuery(null, tableName, where, null, null, null);
		}
		else
		{
			sql = QueryFactory.getSelectQueryWhere(null, tableName, where, null, null, null, null);
		}
		
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getUpdatedLocations(int limit)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("id as _id");
		fields.add("lat");
		fields.add("lng");
		// Same _id bound as getUpdatedLocationsByCategory without the category test; limit 5 gives
		// "_id < 6".
		String where = "_id < " + String.valueOf(limit + 1);
		String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, where, "name", "asc", null, null);

		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationDetail(long id)
	{
		String sql;
		String where = "id " + EquationBuilder.SQLEqual(id);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationNameById(String uniqueid)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("name");
		// Only the name column is requested; the uniqueid is passed into QueryFactory's select
		// builder as getDetailByUniqueId passes it.
		String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_LOCATIONS, uniqueid, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationDetailForMap(int id)
	{
		// Returns only address, name, image and uniqueid for one id, the fields the map view
		// reads.
		ArrayList<String> fields = new ArrayList<>();
		fields.add("address");
		fields.add("name");
		fields.add("image");
		fields.add("uniqueid");
		String sql;
		String where = "id " + EquationBuilder.SQLEqual(id);
		sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getLocationsCategory()
	{
		// GROUP BY yields one row per distinct location category.
		return mSQLiteDatabase.rawQuery("SELECT category FROM app_locations GROUP BY category", null);
	}

	public Cursor getPOIs()
	{
		String sql = null;
		// All points of interest, sorted by name ascending.
		sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, "name", "asc", null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getPOIsFilteredByCategoryId(String category_id)
	{
		String sql;
		String where = "category_id" + EquationBuilder.SQLEqual(category_id);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getPOIsFilteredByCategoryName(String category)
	{
		String sql;
		if (category == null || (category != null && category.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, null, null, null);
		else
		{
			String where = "category " + EquationBuilder.SQLEqual(category);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, where, null, null, null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getPOIsCategory()
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("category");
		String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_POI, null, null, null, "category");
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getPOIDetailForMap(int id)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("address");
		fields.add("name");
		fields.add("image");
		fields.add("uniqueid");
		String sql;
		String where = "id " + EquationBuilder.SQLEqual(id);
		sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_POI, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getFavoritesControllers()
	{
		// Returns the active controllers, in ordering order, whose configuration lists a component
		// named "favourites" in any letter case. A controller without a configuration or without a
		// components array is skipped.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ret = new CopyOnWriteArrayList<>();
		String where = "android_controller is not null and android_controller <> '' and upper(active) = 'YES'";
		String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		Cursor controllers = mSQLiteDatabase.rawQuery(sql, null);
		// Positions the Cursor on its first row before Utils.parseDataFromCursor reads it.
		controllers.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = Utils.parseDataFromCursor(controllers);
		if (mDataSet != null)
		{
			for (int i = 0; i < mDataSet.size(); i++)
			{
				ConcurrentHashMap<String, String> controller = mDataSet.get(i);
				JSONObject componentWrapper = ConfigurationUtils.getConfiguration(controller);
				if (componentWrapper != null && componentWrapper.has("components"))
					for (int j = 0; j < componentWrapper.optJSONArray("components").length(); j++)
					{
						// The break stops at the first matching component, so each controller is
						// added at most once.
						if (componentWrapper.optJSONArray("components").optJSONObject(j).optString("name").equalsIgnoreCase("favourites"))
						{
							ret.add(controller);
							break;
						}
					}

			}
		}
		return ret;
	}

	public ConcurrentHashMap<String, String> getControllerByInstanceId(String instanceId)
	{
		// Returns an empty map when no active controller has this instance_id, or the first match
		// in ordering order when several do. String.valueOf turns a null id into the text "null"
		// before binding.
		ConcurrentHashMap<String, String> ret = new ConcurrentHashMap<>();
		String where = "android_controller is not null and android_controller <> '' and upper(active) = 'YES' and instance_id = ?";
		String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		Cursor controllers = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(instanceId) });
		controllers.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = Utils.parseDataFromCursor(controllers);
		if (mDataSet != null && mDataSet.size() > 0)
		{
			ret = mDataSet.get(0);
		}
		return ret;
	}

	public Cursor getControllers()
	{
		// Requires a non-empty android_controller and both visible and active set to YES, compared
		// case-insensitively through upper().
		String where = "android_controller is not null and " + "android_controller <> " + "'' and "
				+ "upper(visible) = 'YES' and upper(active) = 'YES' ";

		String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getAllControllers()
	{
		String sql;
		// No visible or active test, so hidden and inactive controllers are included.
		String where = "android_controller is not null and android_controller <> '' ";
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getCategoriesControllersWithComponents()
	{
		String sql;
		// Matches controllers whose android_controller equals the simple class name of
		// CategoriesListActivity, written into the SQL as a quoted literal.
		String where = "android_controller" + " = " + "'" + CategoriesListActivity.class.getSimpleName() + "' ";
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public ConcurrentHashMap<String, String> getControllerByName(String android_controller)
	{

		// Same lookup as getControllerByInstanceId but keyed on android_controller; returns an
		// empty map when nothing active matches.
		ConcurrentHashMap<String, String> ret = new ConcurrentHashMap<>();
		String where = "android_controller is not null and android_controller <> '' and upper(active) = 'YES' and android_controller = ?";
		String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		Cursor controllers = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(android_controller) });
		controllers.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = Utils.parseDataFromCursor(controllers);
		if (mDataSet != null && mDataSet.size() > 0)
		{
			ret = mDataSet.get(0);
		}
		return ret;
	}

	public Cursor getControllerFavoritesByName(String controllerName)
	{
		String sql;
		// Unlike getControllerByName, this also requires visible = YES and returns the Cursor
		// instead of a parsed map.
		String where = "android_controller is not " + "null and android_controller <> '' and "
				+ "upper(visible) =" +
				" 'YES' and upper(active)" +
				" = 'YES' and " + "android_controller = ? ";
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(controllerName) });
	}

	public Cursor getControllerById(String controllerId)
	{
		String sql;
		// Looks up by id alone, with no active or visible filter.
		String where = "id = ? ";
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(controllerId) });
	}

	/**
	 * Inserts one controller row per map with no transaction. Every value is cast to String, so a
	 * non-String value throws ClassCastException, which is not caught here.
	 */
	public void insertControllers(HashMap<String, Object>[] data)
	{
		if (data != null && data.length > 0)
		{
			for (int i = 0; i < data.length; i++)
			{
				@SuppressWarnings("unused")
				String androidController = "";
				HashMap<String, Object> item = data[i];
				androidController = (String) item.get("android_controller");
				Iterator<Map.Entry<String, Object>> iterator = item.entrySet().iterator();
				ContentValues cv = new ContentValues();
				while (iterator.hasNext())
				{
					Map.Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();
					String value = (String) entry.getValue();
					cv.put(key, value);
				}
				// getDB reopens the shared handle if it was closed between inserts.
				mSQLiteDatabase = getDB();
				mSQLiteDatabase.insert(QueryFactory.TABLE_NAME_CONTROLLERS, null, cv);
			}
		}
	}

	public void deleteAllControllers()
	{
		try
		{
			// A null where clause deletes every row of the controllers table.
			mSQLiteDatabase.delete(QueryFactory.TABLE_NAME_CONTROLLERS, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Cursor getControllers(boolean visible, boolean active)
	{
		String query;
		String active_s;
		if (active)
			active_s = "YES";
		else
			active_s = "NO";
		// Flags map to literal YES or NO; visible true and active false produce "upper(active) =
		// 'NO' and upper(visible) = 'YES'", plus the non-empty controller test.
		String where =
				"upper(active) = '" + active_s + "' and upper(visible) = '" + (visible ? "YES" : "NO") + "' and "
						+ "android_controller" + " <> '' and " + "android_controller" + " is not null ";
		query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "ASC", null, null);

		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getControllerParam(String controllerName, String param)
	{
		// Selects just the single column named by param for the controller with this name.
		ArrayList<String> params = new ArrayList<String>();
		params.add(param);
		String sql;
		String where = "android_controller" + " = ? ";
		sql = QueryFactory.getSelectQueryWhere(params, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(controllerName) });
	}

	public Cursor getVouchers(String status)
	{
		String sql;
		// The sort column follows status: "1" orders by redemption_date, "2" by expiration_date,
		// and any other value or null by creation_date.
		String orderBy = "creation_date";
		String where = "status " + EquationBuilder.SQLEqual(status) + " ";
		if ((status != null) && (status.compareToIgnoreCase("1") == 0))
		{
			orderBy = "redemption_date";
		}
		if ((status != null) && (status.compareToIgnoreCase("2") == 0))
		{
			orderBy = "expiration_date";
		}
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, where, orderBy, "asc", null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getVoucherDetails(String status, String vcode)
	{
		String sql;
		// Both status and vcode must match; there is no ordering.
		String where = "status " + EquationBuilder.SQLEqual(status) + " and vcode " + EquationBuilder.SQLEqual(vcode);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getStaff()
	{
		String sql = null;
		sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFF, null, "ordering", "asc", null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getFilteredStaffs(String category)
	{
		String sql = null;
		// An empty category lists every staff row by ordering descending; otherwise rows are
		// filtered on category in the same order.
		if (category == null || (category != null && category.length() == 0))
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFFS, "", "ordering", "desc", null);
		else
		{
			String where = "category " + EquationBuilder.SQLEqual(category);
			sql =
					QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_STAFFS, where, "ordering", "desc", null, null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getStaffsCategory()
	{
		return mSQLiteDatabase.rawQuery("SELECT category FROM app_staff GROUP BY category", null);
	}


	public Cursor getActivitiesSectionsBySelectionDay(String location, int weekday)
	{
		ArrayList<String> fields = new ArrayList<>();
		fields.add("id as _id");
		// Returns only the _id alias for planner rows at this location on this weekday, filtering
		// the weekday column.
		String where = "location_id " + EquationBuilder.SQLEqual(location) + " and weekday "
				+ EquationBuilder.SQLEqual(weekday);
		String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, where, null, null, null, null);
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getActivitiesItemsVersioned(String location, int weekday)
	{
		String sql = null;
		// Filters the week_day column rather than weekday and sorts by hour ascending.
		String where = "location_id " + EquationBuilder.SQLEqual(location) + " and week_day " + EquationBuilder.SQLEqual(weekday);
		sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, where, "hour", "asc", null, null);

		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getActivitiesSections(String location, int weekday)
	{
		// Groups planner rows by the first two characters of hour; a row with hour "09:30" falls
		// in range "09" with title "09:00", and sections come out in ascending order.
		String query = "SELECT SUBSTR(hour,1,2) as range , " + "SUBSTR(hour,1,2)||':00'  as "
				+ "title" + " FROM app_planner" + " WHERE location_id"
				+ EquationBuilder.SQLEqual(location) + " AND weekday" + EquationBuilder.SQLEqual(weekday) + " GROUP BY "
				+ "SUBSTR(hour,1,2) ORDER BY " + "SUBSTR(hour,1,2) ASC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getActivitiesItems(String location, int weekday, String range)
	{
		// range must be the two-character hour prefix produced by getActivitiesSections, such as
		// "09", so each section lists its own rows by hour.
		String query =

				"SELECT * FROM app_planner WHERE location_id" + EquationBuilder.SQLEqual(location) + " AND "
						+ "weekday" + EquationBuilder.SQLEqual(weekday) + " AND " + "SUBSTR(hour"
						+ ",1,2)" + EquationBuilder.SQLEqual(range) + " ORDER BY hour ASC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getBookingDetail(String uniqueid)
	{
		// The _id alias is added so the Cursor can back adapters that need an _id column.
		String query =

				"SELECT id as _id, * FROM app_planner WHERE uniqueid"
						+ EquationBuilder.SQLEqual(uniqueid);
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getWeekDay(String uniqueid)
	{
		// Returns only the weekday column of the planner row with this uniqueid.
		String query = "SELECT weekday FROM app_planner WHERE uniqueid"
				+ EquationBuilder.SQLEqual(uniqueid);
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getCoursesByLocation(String location)
	{
		// Courses at one location, sorted by name.
		String query = "SELECT id as _id, * FROM app_courses WHERE location_id"
				+ EquationBuilder.SQLEqual(location) + " ORDER BY name ASC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getAllCourses()
	{
		// All courses, sorted by location_name so the courses for one location come out together.
		String query =

				"SELECT id as _id, * FROM app_courses ORDER BY location_name ASC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getServiceInfo(long id)
	{
		String query =

				"SELECT id as _id, * FROM app_services WHERE id"
						+ EquationBuilder.SQLEqual(Long.valueOf(id));
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getServices()
	{
		String query =

				"SELECT id as _id, * FROM app_services ORDER BY ordering ASC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getFilteredServices(String category)
	{
		String query = null;
		// Both branches sort by ordering descending; a non-empty category adds an equality filter
		// on category.
		if (Utils.isEmpty(category))
		{
			query = "SELECT id as _id, * FROM app_services ORDER BY ordering DESC";

			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{
			query = "SELECT id as _id, * FROM app_services WHERE category" + EquationBuilder.SQLEqual(category)
					+ " ORDER BY ordering DESC";

			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getServicesCategory()
	{
		return mSQLiteDatabase.rawQuery("SELECT category FROM app_services GROUP BY category", null);
	}

	public Cursor getFilteredProductsByCategoryName(String category_name, String location_id)
	{
		String query = null;
		// Without a category, the location's products are returned newest first; with a category,
		// both filters apply and no ORDER BY is added.
		if (Utils.isEmpty(category_name))
		{
			query = "SELECT id as _id, * FROM app_products"
					+ " WHERE location_id" + EquationBuilder.SQLEqual(location_id) + " ORDER BY date DESC";

			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{
			query = "SELECT id as _id, * FROM app_products WHERE category" + EquationBuilder.SQLEqual(category_name)
					+ " AND location_id" + EquationBuilder.SQLEqual(location_id);

			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getFilteredProducts(String category_id)
	{
		String query = null;
		if (Utils.isEmpty(category_id))
		{

			query = "SELECT id as _id, * FROM app_products ORDER BY date DESC";
			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{

			// Compares the category column with the argument, whereas getFilteredProductsExt
			// compares category_id.
			query = "SELECT id as _id, * FROM app_products WHERE category" + EquationBuilder.SQLEqual(category_id);
			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getFilteredProductsExt(String category_id)
	{
		String query = null;
		if (Utils.isEmpty(category_id))
		{
			query = "SELECT id as _id, * FROM app_products ORDER BY date DESC";
			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{
			// Filters on the category_id column; an empty argument lists all products newest
			// first.
			query = "SELECT id as _id, * FROM app_products WHERE category_id" + EquationBuilder.SQLEqual(category_id);
			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getFilteredProducts(String category_id, String location_id)
	{
		String query = null;
		if (Utils.isEmpty(category_id))
		{
			query = "SELECT id as _id, * FROM app_products"
					+ " WHERE location_id" + EquationBuilder.SQLEqual(location_id)
					+ " ORDER BY date DESC";
			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{
			// With a category id, both category_id and location_id must match and no ordering is
			// applied; without one, all of the location's products are returned newest first.
			query = "SELECT id as _id, * FROM app_products WHERE category_id" + EquationBuilder.SQLEqual(category_id)
					+ " AND location_id" + EquationBuilder.SQLEqual(location_id);
			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getFilteredProductsExt(String category_id, String location_id)
	{
		String query = null;
		if (Utils.isEmpty(category_id))
		{

			query = "SELECT id as _id, * FROM app_products"
					+ " WHERE location_id" + EquationBuilder.SQLEqual(location_id)
					+ " ORDER BY date DESC";
			return mSQLiteDatabase.rawQuery(query, null);
		}
		else
		{
			query = "SELECT id as _id, * FROM app_products WHERE category_id" + EquationBuilder.SQLEqual(category_id)
					+ " AND location_id" + EquationBuilder.SQLEqual(location_id);
			return mSQLiteDatabase.rawQuery(query, null);
		}
	}

	public Cursor getProductsCategory(String parentName)
	{
		// DISTINCT yields each category name once among products with this parent_name.
		return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE parent_name"
				+ EquationBuilder.SQLEqual(parentName), null);
	}

	public Cursor getProductsExtCategory(String parentName)
	{
		// Runs the same statement as getProductsCategory.
		return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE parent_name"
				+ EquationBuilder.SQLEqual(parentName), null);
	}

	public Cursor getItemCategories(String table, String parentId)
	{
		// Returns distinct names from the caller-named table whose parent_id equals parentId.
		String query = "SELECT DISTINCT name FROM " + table + " WHERE parent_id"
				+ EquationBuilder.SQLEqual(parentId);
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getProductsDetail(long id)
	{
		String query = "SELECT id as _id, * FROM app_products WHERE id"
				+ EquationBuilder.SQLEqual(Long.valueOf(id));
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getEComProductsDetail(long id)
	{
		String query =

				"SELECT id as _id, * FROM app_products WHERE id"
						+ EquationBuilder.SQLEqual(Long.valueOf(id));
		// Reads the same app_products row as getProductsDetail.
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getRelatedImages(String uniqueid)
	{
		// Rows here are written by createOrUpdate's image handling, one per uniqueid and image
		// pair.
		String query = "SELECT * FROM app_relatedimages WHERE uniqueid" + EquationBuilder.SQLEqual(uniqueid);
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getCategoriesOfComponent(String componentName)
	{
		String query = "SELECT id as _id, * FROM app_categories WHERE component"
				+ EquationBuilder.SQLEqual(componentName) + " ORDER BY name ASC";
		// Reads through getReadableDatabase, the SQLiteOpenHelper-managed connection, not the
		// shared mSQLiteDatabase handle.
		return getReadableDatabase().rawQuery(query, null);
	}

	public Cursor getRootCategoris(String componentName, String parentId)
	{
		String query = null;
		Cursor cursor = null;
		// Both branches build the same component and parent_id filter; the "0" branch only embeds
		// the constant directly.
		if (Utils.isNotEmpty(parentId) && parentId.equals("0"))
		{
			query = "SELECT id as _id, * FROM app_categories WHERE component" + EquationBuilder.SQLEqual(componentName)
					+ " AND parent_id" + EquationBuilder.SQLEqual("0");
			cursor = getReadableDatabase().rawQuery(query, null);
		}
		else
		{
			query = "SELECT id as _id, * FROM app_categories WHERE component" + EquationBuilder.SQLEqual(componentName)
					+ " AND parent_id" + EquationBuilder.SQLEqual(parentId);
			cursor = getReadableDatabase().rawQuery(query, null);
		}
		return cursor;
	}

	public int getAppSettingsCount()
	{
		// COUNT(*) always yields one row; this method closes the Cursor itself.
		Cursor c = mSQLiteDatabase.rawQuery("SELECT COUNT(*) FROM app_settings", null);
		c.moveToFirst();
		int icount = c.getInt(0);
		c.close();
		return icount;
	}

	public Cursor getPartialSettings(int limit, int offset)
	{
		// Pages through settings with no ORDER BY; limit 50 and offset 100 skip 100 rows and
		// return up to the next 50 in SQLite's default order.
		String query = "SELECT id as _id, * FROM app_settings LIMIT " + limit + " OFFSET " + offset;
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getImageGalleries()
	{
		String query = "SELECT id as _id, * FROM app_galleries ORDER BY date DESC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getImageGallery(long id)
	{
		// Unlike getImageGalleries, this does not add the _id alias.
		String query =

				"SELECT * FROM app_galleries WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id));
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getVideoGalleries()
	{
		// Video galleries, newest first by date.
		String query =

				"SELECT id as _id, * FROM app_video_galleries ORDER BY date DESC";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getVideoInfo(long id)
	{
		String query =

				"SELECT id as _id, * FROM app_videos WHERE id"
						+ EquationBuilder.SQLEqual(Long.valueOf(id));
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getVideoGallery(long id)
	{
		// Runs the same query as getVideoInfo.
		String query =

				"SELECT id as _id, * FROM app_videos WHERE id"
						+ EquationBuilder.SQLEqual(Long.valueOf(id));
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public Cursor getBiography()
	{
		String query =

				"SELECT id as _id,* FROM app_biography  LIMIT 0,1";
		return mSQLiteDatabase.rawQuery(query, null);
	}

	public String getLastUpdate(String table)
	{
		// MAX over an empty table, or over only NULL values, yields one row holding NULL, so the
		// method then returns "0"; otherwise it returns the largest lastupdate as text.
		String timestamp = "0";
		Cursor lastupdate = mSQLiteDatabase.rawQuery("SELECT MAX(lastupdate) AS last FROM " + table, null);
		lastupdate.moveToFirst();
		if (lastupdate.getString(lastupdate.getColumnIndex("last")) != null)
		{
			timestamp = lastupdate.getString(lastupdate.getColumnIndex("last"));
		}
		Utils.manageCursor(lastupdate);
		return timestamp;
	}

	public boolean addFavorites(JSONObject item, String type)
	{

		// When uniqueid is missing, it is copied from uniqid, or else from unique_id, so
		// FavoritesStorage can key on uniqueid. This changes the caller's JSONObject.
		if (!item.has("uniqueid") && (item.has("uniqid") || item.has("unique_id")))
		{
			{
				try
				{
					if (item.has("uniqid"))
					{
						item.put("uniqueid", item.optString("uniqid"));
					}
					else if (item.has("unique_id"))
					{
						item.put("uniqueid", item.optString("unique_id"));
					}
				}
				catch (JSONException je)
				{
					je.printStackTrace();
				}
			}
		}
		// Storage is named "fav_" + type, so type "news" uses "fav_news". The method returns false
		// when the item is already stored and true after adding it.
		FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type, "uniqueid");
		if (favoritesStorage.isFavoriteByObject(item))
		{
			return false;
		}
		favoritesStorage.addFavorite(item);
		return true;
	}

	public void deleteFavorite(String uniqueid, String type)
	{
		// Removes by uniqueid from the same "fav_" + type storage that addFavorites writes.
		FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type, "uniqueid");
		favoritesStorage.removeFavoriteById(uniqueid);

	}

	public boolean isFavoriteExist(String uniqueid, String type)
	{
		// Checks the "fav_" + type storage, not the app_favorites table that getFavorites joins.
		FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type, "uniqueid");
		return favoritesStorage.isFavoriteById(uniqueid);
	}

	/**
	 * Gets all favorites of the given type
	 * */
	public Cursor getFavorites(String type)
	{
		Cursor cursor = null;
		String queryString = null;
		// Joins app_favorites with the content table for type on uniqueid and selects that type's
		// display columns. An unrecognised type returns null, and a null type throws on equals.
		// "products" and "ecommerce_product" run the same query.
		if (type.equals("events"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image" + " FROM app_favorites"
					+ " as a INNER JOIN app_events AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.date DESC";
		}
		else if (type.equals("videogallery"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.name, b.image" + " FROM app_favorites as a INNER JOIN "
					+ "app_videos AS b ON a.uniqueid=b.uniqueid" + " ORDER BY b.lastupdate DESC";

		}
		else if (type.equals("news"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image" + " FROM app_favorites as a INNER JOIN "
					+ "app_news  " + "AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC";
		}
		else if (type.equals("location"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name" + " FROM app_favorites as a INNER JOIN "
					+ "app_locations AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.name ASC";
		}
		else if (type.equals("poi"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name" + " FROM app_favorites as a INNER JOIN "
					+ "app_points_of_interest AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.name ASC";
		}
		else if (type.equals("products"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image" + " FROM app_favorites as a INNER JOIN "
					+ "app_products AS b ON a.uniqueid=b.uniqueid" + " ORDER BY b.date DESC";
		}
		else if (type.equals("ecommerce_product"))
		{
			queryString = "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image" + " FROM app_favorites as a INNER JOIN "
					+ "app_products AS b ON a.uniqueid=b.uniqueid" + " ORDER BY b.date DESC";
		}
		else if (type.equals("booking"))
		{
			queryString =
					"SELECT b.id as _id, b.uniqueid, b.id AS activity_id, b.name, b.hour, b.hour_stop, b.area, b.weekday, b.color, b.image" + " FROM app_favorites"
							+ " as a INNER JOIN app_planner AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.name ASC";
		}
		else if (type.equals("staff"))
		{
			queryString =
					"SELECT b.id as _id, b.uniqueid, b.name, b.role, b.email, b.category, b.image" + " FROM app_favorites as a INNER JOIN "
							+ "app_staff AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC";
		}
		else if (type.equals("services"))
		{
			queryString =
					"SELECT b.id as _id, b.uniqueid, b.title, b.category, b.image" + " FROM app_favorites as a INNER JOIN "
							+ "app_services AS b " + "ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC";
		}
		if (queryString != null)
		{
			cursor = mSQLiteDatabase.rawQuery(queryString, null);
		}
		return cursor;
	}

	public int getCount(String tableName)
	{
		int count = 0;
		// Returns 0 if reading the count throws; the empty catch swallows the failure silently.
		String countQuery = QueryFactory.getCountQuery(tableName, null);
		Cursor rawQuery = mSQLiteDatabase.rawQuery(countQuery, null);
		try
		{
			int columnIndex;

			rawQuery.moveToFirst();
			columnIndex = 0;
			count = rawQuery.getInt(columnIndex);
		}
		catch (Exception e)
		{
		}

		return count;
	}

	public Cursor getProductsCategoriesByLocationId(String location_id)
	{
		// With a location id, only that location's distinct categories are returned; otherwise
		// every product's category is used.
		if (location_id != null && location_id.length() > 0)
		{
			return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE location_id"
					+ EquationBuilder.SQLEqual(location_id), null);
		}
		return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products", null);
	}

	public Cursor getProductsByLocationIdAndCategoryName(String location_id, String category_name)
	{
		String sql = null;

		// Chooses among four filters: location and category, location only, category only, or
		// none; for example, only a category "Shoes" gives WHERE category = "Shoes". Every case
		// sorts by date descending.
		if (location_id != null && location_id.length() > 0 && category_name != null && category_name.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id) + " AND category"
					+ EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, where, "date", "desc", null, null);
		}
		else if (location_id != null && location_id.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, where, "date", "desc", null, null);
		}
		else if (category_name != null && category_name.length() > 0)
		{
			String where = "category" + EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, where, "date", "desc", null, null);
		}
		else
		{
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_PRODUCTS, null, "date", "desc", null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getEventsCategoriesByLocationId(String location_id)
	{
		// Distinct event categories, restricted to one location when an id is given.
		if (location_id != null && location_id.length() > 0)
		{
			return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_events WHERE location_id"
					+ EquationBuilder.SQLEqual(location_id), null);
		}

		return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_events", null);
	}

	public Cursor getEventsByLocationIdAndCategoryName(String location_id, String category_name)
	{

		String sql = null;

		// Same four-way choice as the products version, applied to events and sorted by date
		// descending.
		if (location_id != null && location_id.length() > 0 && category_name != null && category_name.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id) + " AND category"
					+ EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		else if (location_id != null && location_id.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		else if (category_name != null && category_name.length() > 0)
		{
			String where = "category" + EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, where, "date", "desc", null, null);
		}
		else
		{
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);
		}
		return mSQLiteDatabase.rawQuery(sql, null);
	}

	public Cursor getNewsCategoriesByLocationId(String location_id)
	{
		// Distinct news categories, restricted to one location when an id is given.
		if (location_id != null && location_id.length() > 0)
		{
			return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_news  WHERE location_id"
					+ EquationBuilder.SQLEqual(location_id), null);
		}
		return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_news ", null);
	}

	public Cursor getNewsByLocationIdAndCategoryName(String location_id, String category_name)
	{
		String sql = null;

		// Same four-way filter choice over news, newest first.
		if (location_id != null && location_id.length() > 0 && category_name != null && category_name.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id) + " AND category"
					+ EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);
		}
		else if (location_id != null && location_id.length() > 0)
		{
			String where = "location_id" + EquationBuilder.SQLEqual(location_id);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);
		}
		else if (category_name != null && category_name.length() > 0)
		{
			String where = "category" + EquationBuilder.SQLEqual(category_name);
			sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, where, "date", "desc", null, null);
		}
		else
		{
			sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);
		}

		return mSQLiteDatabase.rawQuery(sql, null);
	}
}
