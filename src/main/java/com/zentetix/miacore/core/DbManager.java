package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Manages the database file copied from the application assets.
 */
@SuppressLint("SdCardPath")
public final class DbManager
{

	/** Db manager. */
	private static DbManager dataBaseFileManager;

	/** Application context. */
	private final Context mContext;

	/** Sqlite DataBase File. */
	private final File mDbFile;

	/** Working Directory DataBase File. */
	private final File mDbFileDirectory;

	/**
	 * returns instance of DbManager.
	 * 
	 * @param c
	 *            the context
	 * @return Singleton: DataBaseFileManager
	 */
	public static DbManager getInstance(final Context c)
	{
		// The first context passed is kept for the life of the instance; later contexts are
		// ignored.
		if (dataBaseFileManager == null)
		{
			dataBaseFileManager = new DbManager(c);
		}
		return dataBaseFileManager;
	}

	/**
	 * Sets context and db files.
	 * 
	 * @param c
	 *            the application context
	 */
	private DbManager(final Context c)
	{
		// The database folder comes from PathManager and the file name is always "db.sqlite".
		final String db_folder_path = PathManager.getInstance(c).getDBPath();
		this.mContext = c;
		mDbFileDirectory = new File(db_folder_path);
		mDbFile = new File(mDbFileDirectory, "db.sqlite");
	}

	/**
	 * Checks for data base file availability.
	 * 
	 * @return true, if successful
	 */
	public boolean checkDBFiles()
	{
		boolean success = false;
		try
		{
			// On first run no file exists, so the copy happens without reading the stored version.
			if (!mDbFile.exists())
			{
				copyDBFileFromAssets();
			}
			else
			{
				// The stored version is compared with the app's version code, so the asset copy is
				// refreshed once per app upgrade.
				final int olddbversion = AppPreference.getInstance(mContext).getInt("dbversion");
				final int newdbversion = Utils.getVersionCode(mContext);

				// A stored version newer than the installed app keeps the existing file and
				// reports failure instead of overwriting it.
				if (olddbversion > newdbversion)
				{
					try
					{
						throw new Exception("Database version exception");
					}
					catch (final Exception e)
					{
						e.printStackTrace();
						return success;
					}
				}
				else if (olddbversion < newdbversion)
				{

					// deleteQuietly never throws; a false result sends the work to the forced
					// path, which empties the whole folder.
					if (FileUtils.deleteQuietly(mDbFile))
					{
						Logger.onChannel(Channel.DEBUG, "# OLD DB DELETED SUCCESSFULLY");
						copyDBFileFromAssets();
					}
					else
					{
						forceDeleteAndRecopyDB();
					}
				}
			}
			// Reached when the file was copied, replaced, or already matched the current version.
			success = mDbFile.exists();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Copy db file from application assets.
	 */
	public void copyDBFileFromAssets()
	{
		try
		{
			// Passing false truncates any existing file, and missing parent folders are created.
			final OutputStream databaseOutputStream = FileUtils.openOutputStream(mDbFile, false);
			final byte[] buffer = new byte[1024];
			final InputStream databaseInputStream = mContext.getAssets().open("db.sqlite");

			int read;
			// A read of 0 or -1 ends the loop, so an empty asset yields an empty file.
			while ((read = databaseInputStream.read(buffer)) > 0)
			{
				databaseOutputStream.write(buffer, 0, read);
			}
			try
			{
				databaseOutputStream.flush();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				databaseOutputStream.flush();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				databaseOutputStream.close();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				databaseOutputStream.close();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			FileUtils.deleteQuietly(mDbFile);
		}
	}

	/**
	 * if any way application unable to delete older DB normally then forcefully delete and write new DB file.
	 */
	public void forceDeleteAndRecopyDB()
	{
		try
		{
			// Everything in the database folder is removed, not only the database file.
			FileUtils.cleanDirectory(mDbFileDirectory);
			FileUtils.deleteDirectory(mDbFile);
			Logger.onChannel(Channel.DEBUG, "# OLD DB FORCE DELETED SUCCESSFULLY");
			copyDBFileFromAssets();
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Terminate manager.
	 */
	public synchronized void terminateManager()
	{
		// The next getInstance call builds a new manager, reading the path again from the given
		// context.
		dataBaseFileManager = null;
	}
}
