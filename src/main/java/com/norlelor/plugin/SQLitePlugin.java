/*
 * Lets Unity code use one SQLite database. initialize copies a bundled asset named "data" into the
 * app's database folder the first time. openDB then opens a file by name from that folder, and the
 * query methods run SQL against the open handle. The underscore-prefixed public methods are the
 * entry points Unity calls, and each one forwards to a package-private method.
 */
package com.norlelor.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SQLitePlugin {

	private static final String DATABASE_NAME = "data";
	/**
	 * Null while no database is open, and every query method checks this before running.
	 */
	private SQLiteDatabase mDb;

	public static void initialize(Context ctx, String gameObjectName) {

		/* Create directory to put database in */
		File folder = ctx.getDatabasePath(DATABASE_NAME).getParentFile();
		// Creates the databases folder if it is missing, because the asset copy cannot create the
		// file otherwise.
		folder.mkdirs();

		/*
		 * Read database from %apk%/assets/data and store cached version to
		 * the app's databases/data, where openDB opens it
		 */
		File outfile = ctx.getDatabasePath(DATABASE_NAME);
		// A missing file also reports length 0, so the asset is copied on first run and whenever
		// the file is empty, and never over an existing database.
		if (outfile.length() <= 0)
		{
			AssetManager assets = ctx.getResources().getAssets();
			
			try {
				InputStream is = assets.open(DATABASE_NAME, AssetManager.ACCESS_BUFFER);
				long filesize = is.available();
				byte[] tempdata = new byte[(int)filesize];
				is.read(tempdata);
				is.close();
				outfile.createNewFile();
				FileOutputStream fo = new FileOutputStream(outfile);
				fo.write(tempdata);
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroy() {
		closeDB();
	}

	boolean openDB(String dbFileName) {
		return openDB(dbFileName, null);
	}

	boolean openDB(String dbFileName, String dbDirectory) {
		boolean dbOpenedSuccessfully = false;

		// If db directory specified
		if (dbDirectory != null) {
			// Not yet implemented
		} else {
			// A database that is already open stays open and counts as opened.
			if (mDb == null) {
				// openOrCreateDatabase resolves a bare name inside the app's databases folder, so
				// opening "data" reaches the file that initialize copied.
				mDb = UnityPlayer.currentActivity.openOrCreateDatabase(dbFileName, SQLiteDatabase.OPEN_READWRITE, null);
			}
			if (mDb != null) {
				dbOpenedSuccessfully = true;
			}
			if (!dbOpenedSuccessfully) {
				closeDB();
			}
		}
		return dbOpenedSuccessfully;
	}

	void closeDB() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Returns 0 on success, or -1 when no database is open or the SQL fails.
	 */
	int excuteQuery(String queryString) {
		int queryResult = -1;

		if (mDb != null) {
			queryResult = 0;
			try
			{
				mDb.execSQL(queryString);
			}
			catch (SQLException e)
			{
				queryResult = -1;
			    Log.e("SQLite", "It's Error in SQL");
			}
		}

		return queryResult;
	}

	/**
	 * Flattens the result row by row into an array of "value|" strings. Each cell fills the last
	 * slot and then the array grows by one, so 2 rows of 3 columns give 7 slots with the last one
	 * null. With no open database, no rows or an SQL error, it returns a single null slot, a row
	 * count of 0 and foundRows false.
	 */
	Data excuteRowQuery(String queryString) {
		Cursor c = null;
		int queryResult = -1;
		boolean foundRows = false;
		int uRowCount = 0;
		String[] outRows = new String[1];
		int uColumCount = 0;

		if (mDb != null) {
			queryResult = 0;
			try
			{
				c = mDb.rawQuery(queryString, null);
				uColumCount = c.getColumnCount();
				// An empty result set sets -1 so the copy loop below is skipped.
				if (!c.moveToFirst())
					queryResult = -1;
			}
			catch (SQLException e)
			{
				queryResult = -1;
			    Log.e("SQLite", "It's Error in SQL");
			}
		}
		
		while(queryResult == 0)
		{
			foundRows = true;
			for(int j = 0; j < uColumCount; j++)
			{
				
				String[] temp = new String[outRows.length + 1];
				outRows[outRows.length - 1] = c.getString(j) + "|";
				System.arraycopy(outRows, 0, temp, 0, outRows.length);
				outRows = temp;
			}
			c.moveToNext();
			// Ends the loop after the last row so the cursor is never read past its end.
			if(c.isAfterLast())
				queryResult = -1;
			uRowCount++;
		}
		if (c != null)
			c.close();
		Data data = new Data(outRows, uRowCount, foundRows);
		return data;
	}

	public void _SQLitePlugin_Init(String _gameObjectName) {
		initialize(UnityPlayer.currentActivity.getApplicationContext(),
				_gameObjectName);
	}

	public void _SQLitePlugin_Destroy() {
		destroy();
	}

	public boolean _SQLitePlugin_OpenDB(String dbFilename) {
		return openDB(dbFilename);
	}

	public boolean _SQLitePlugin_OpenDBWithDirectory(String dbFilename,
			String dbDirectory) {
		return true;
	}

	public void _SQLitePlugin_CloseDB() {
		closeDB();
	}

	public int _SQLitePlugin_ExecuteQuery(String queryString) {
		return excuteQuery(queryString);
	}

	public Data _SQLitePlugin_ExecuteRowQuery(String queryString) {
		return excuteRowQuery(queryString);
	}
}
