package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This Utility helps in building a different queries.
 * like selecting certain columns in table, inserting values, deleting values etc.
 * Easily constuct the query without any hassle.
 *
 */
public class QueryFactory {

	// Name of the Database tables

	public static String TABLE_NAME_SERVICES = "app_services";

	public static String TABLE_NAME_EXERCISES = "app_exercises";

	public static String TABLE_NAME_EVENTS = "app_events";

	public static String TABLE_NAME_STAFF = "app_staff";

	public static String TABLE_NAME_STAFFS = "app_staffs";

	public static String TABLE_NAME_RELATEDIMAGES = "app_relatedimages";

	public static String TABLE_NAME_VIDEOSGALLERY = "app_videos";

	public static String TABLE_NAME_MACHINES = "app_machines";

	public static String TABLE_NAME_SESSIONS_WORKOUT = "app_sessions_workout";

	public static String TABLE_NAME_POI = "app_points_of_interest";
	
	public static String TABLE_NAME_LOCATIONS = "app_locations";


	public static String TABLE_NAME_COURSES = "app_courses";
	
	public static String TABLE_NAME_BIOGRAPHY = "app_biography";
	
	public static String TABLE_NAME_NEWS = "app_news";

	public static String TABLE_NAME_ACTIVITIES_PLANNING = "app_planner";


	public static String TABLE_NAME_VIDEOS = "app_videos";
	public static String TABLE_NAME_VIDEOGALLERIES = "app_video_galleries";


	public static String TABLE_NAME_PHOTOS = "app_photos";

	public static String TABLE_NAME_GALLERIES = "app_galleries";


	public static String TABLE_NAME_PRODUCTS = "app_products";
	public static String TABLE_NAME_PRODUCTS_1 = "app_products_1";
	public static String TABLE_NAME_PRODUCTS_2 = "app_products_2";

	public static String TABLE_NAME_PRODUCTS_ECOMMERCE = "app_products";

	public static String TABLE_NAME_CONTROLLERS = "app_controllers";

	public static String TABLE_NAME_SETTINGS = "app_settings";
	public static String TABLE_NAME_CATEGORIES = "app_categories";

	// Ecommerce
	public static String TABLE_NAME_VOUCHERS_DATA = "app_vouchers_data";
	public static String TABLE_NAME_VOUCHERS_USERS = "app_user_vouchers";

	public static String TABLE_NAME_FAVORITES = "app_favorites";
	public static String TABLE_NAME_LIBRARY = "app_library";
	public static String TABLE_NAME_PLANNER = "app_planner";
	public static String TABLE_NAME_RELATEDSTAFF = "app_relatedstaff";
	public static String TABLE_NAME_RELATEDSTAFFS = "app_relatedstaffs";

	public static String TABLE_NAME_PHOTO_GALLERIES = "app_photo_galleries";
	public static String TABLE_NAME_VIDEO_GALLERIES = "app_video_galleries";


	/**
	 * This method is used to construct a query to get the query of select , by passing the params to this method
	 * like list of columns need to select , name of column , order by column and ordering type and group by
	 * @param list lISt of columns to select from table.
	 * @param tableName Name of a table
	 * @param uniqueId the uniqueid value to filter by
	 * @param orderByColumn the name of a order by column
	 * @param orderType the type of a order by like (ASC or DESC)
	 * @param groupByColumn the name of a group Column
	 * @return the string representation of a Select query with specific column name and order by column etc
	 */
	public static String getSelectQuery( ArrayList<String> list , String tableName,
			String uniqueId, String orderByColumn, String orderType, String groupByColumn ) {

		if   ( tableName == null || tableName.length() == 0 )
			try { throw new Exception ( "Table name parameter is required" ); } catch( Exception e ) { e.printStackTrace(); };

		String query = "select ";

		if ( list == null || list.size() == 0 )
			query += " *";

		else
			for ( int i = 0; i < list.size(); i++ )
			{
				String column = list.get( i );

				if ( i > 0 )
					query += ",";

				query += " "+column;
			}

		query += " from "+tableName;

		// check exists the first Where Column
		if ( uniqueId != null && uniqueId.length() > 0 )
			query += " where uniqueid= '" + uniqueId.trim().replace("'", "''") + "'";

		// check exists group by column then append (before order by, as SQL wants it)
		if ( groupByColumn != null && groupByColumn.length() > 0 )
			query += " group by " + groupByColumn.trim();

		// check exists the order by column
		if ( orderByColumn != null && orderByColumn.length() > 0 )
			query += " order by " + orderByColumn.trim();

		// check exists order type for a column
		if ( orderType != null && orderType.length() > 0 )
			query += " " + orderType;

		return query;

	}

	/**
	 * This method is used to create a query by using a select on a table with condition,
	 * group by column and then order by column with ordering type
	 * @param columns THe list of columns to retrieve
	 * @param tableName the Name of the table
	 * @param where the Where condition query to apply. it behaves like sql statement
	 * @param orderByColumn the name of column to order by
	 * @param orderType the type name like (ASC or desc) etc
	 * @param groupByColumn the name of column to group by
	 * @param limit the Max limit of a rows to return
	 * @return the string representation of query
	 */
	public static String getSelectQueryWhere( ArrayList<String> columns, String tableName,
			String where, String orderByColumn, String orderType, String groupByColumn, String limit ) {

		if   ( tableName == null || tableName.length() == 0 )
			try { throw new Exception ( "Table name parameter is required" ); } catch( Exception e ) { e.printStackTrace(); };

		if   ( where == null || where.length() == 0 )
			try { throw new Exception ( "Where parameter is required" ); } catch( Exception e ) { e.printStackTrace(); };

		// start building query for select columns
		String query = "select ";

		if ( columns == null || columns.size() == 0 )
			query += " * ";

		else
			for ( int i = 0; i < columns.size(); i++ )
			{
				String column = columns.get( i );

				if ( i > 0 )
					query += ",";

				query += " "+column;
			}

		query += " from "+tableName+ "  where "+where;

		// check exists group by column then append (before order by, as SQL wants it)
		if ( groupByColumn != null && groupByColumn.length() > 0)
			query += " group by " +groupByColumn;

		// check exists order by column
		if ( orderByColumn != null && orderByColumn.length() > 0 )
		{
			query += " order by "+orderByColumn.trim() ;

			if ( orderType != null && orderType.length() > 0)
				query += " " +orderType;
			else
				query += " ASC ";
		}

		// check exists limit parameter we exists then add this to a query
		if ( limit != null && limit.length() > 0 )
			query += " limit "+limit;

		return query;

	}

	/**
	 * This method is used to construct a query to get the query of
	 * insert into table values <br>
	 * example : insert into app_planner ( null, null, "tag with manhatan", null, "text", accept, Y, Y, Y, Y, Y, Y );
	 * @param tableName name of a table
	 * @param values list of a values with KeyName
	 * @return the string representation of a Insert query with specific column names and values
	 */
	public static String getInsertInto( String tableName, HashMap<String, String> values ) {

		String query = "";

		if ( tableName == null  || tableName.length() == 0 )
			try { throw new Exception ( "tablename must be not null" ); } catch( Exception e ) { e.printStackTrace(); }

		else {

			String keys = "";
			String items = "";

			Iterator<Map.Entry<String,String>> iterator1 = values.entrySet().iterator();

			for ( int i = 0; iterator1.hasNext() ; i++ )
			{

				if ( i > 0 ) {
					keys += ",";
					items += ",";
				}

				Map.Entry<String,String> e = iterator1.next();

				String key = e.getKey();
				String value = e.getValue();

				keys += (key == null || key.length() == 0 ) ? "''" : key;

				items += ( value == null || value.length() == 0 ) ? "''": "'"+value.replace("'", "''")+"'";
			}

			query += "insert into "+tableName+ " ("+keys+" ) VALUES("+items+");";

		}

		return query;

	}

	/**
	 * This method is used to construct a query to get the Delete query of a table with specifying column with value <br>
	 * example : delete from app_news where uniqueid="654544"
	 * @param tableName Name of a table
	 * @param condition the condition to apply
	 * @return the string representation of a Delete query
	 */ 
	public static String getDeleteQuery( String tableName, String condition )
	{

		String query = "";

		if ( tableName == null || tableName.length() == 0 )
			try { throw new Exception ( "tablename must be not null" ); } catch( Exception e ) { e.printStackTrace(); }

		else {

			query = "delete from "+tableName;

			if ( condition != null && condition.length() > 0 )
				query += " where " +condition;
		}

		return query;

	}

	/**
	 * This method is used to construct a query for getting the total no of a rows matching with specific condition <br>
	 * example : select count(*) from app_photos where parent=12
	 * @param tableName Name of table to use
	 * @param condition the condition to apply like '147144' or uniqueid='00157'
	 * @return the the affected no of rows query
	 */
	public static String getCountQuery( String tableName, String condition )
	{

		if ( tableName == null || tableName.length() == 0 )
			try { throw new Exception ( "Table name params is required" ); } catch( Exception e ) { e.printStackTrace(); };

		String sql = "select count(*) from " + tableName;

		if ( condition != null && condition.length() > 0 )
			sql += " where " +condition;

		return sql;

	}


}
