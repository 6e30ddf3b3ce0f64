/*
 * Gives activities a shared SQLite database named "im360" that opens and closes around short
 * operations and follows the activity lifecycle. A subclass calls dbInitTables in onCreate; that
 * sets _needsDatabase, creates the tables and closes the connection. After that, onResume reopens
 * the database and onPause closes it. Each helper opens the database through dbMakeSureDBisOpen,
 * runs its statements and closes it again. Helpers store package details, thumbnail cache records
 * and download status rows.
 */
package com.zalvanix.android;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.im360.Config;
import com.im360.ws.entities.IEntity;
import com.im360.ws.entities.PackageEntity;
import com.zalvanix.android.browser.BrowserEntry;
import com.zalvanix.android.downloader.DownloadItem;

public class BaseActivity extends Activity {
	/**
	 * Shared by every helper; null or closed between operations, reopened on demand by dbOpen.
	 */
	protected SQLiteDatabase _db = null;
	/**
	 * Set only by dbInitTables; it decides whether onResume reopens the database.
	 */
	protected boolean _needsDatabase = false;
	
	private static final String TAG = "im360DB_BASE";
	
	// Close the database when the activity is paused
	@Override
	protected void onPause() {
		dbClose();
		super.onPause();
	}

	// Reopen the database when the activity resumes, if it uses one
	@Override
	protected void onResume() {
		super.onResume();
		if (_needsDatabase) {
			dbOpen();
			Log.d(TAG,"onResume() database opened");
		}
	}

	protected void dbOpen() {
		try {
			// Reuses an open connection; a new one is made only when none exists or the last one
			// was closed. If opening throws, _db keeps its previous value.
			if (null == _db || !_db.isOpen()) {
				_db = openOrCreateDatabase("im360", 0, null);
			}
		} catch (SQLException e) {
			Log.d(TAG,"ERROR while trying to OPEN database.");
			e.printStackTrace();
		}
	}

	protected void dbClose() {
		try {
			if (_db != null && _db.isOpen())
				_db.close();
		} catch (SQLException e) {
			Log.d(TAG,"ERROR while trying to CLOSE database.");
			e.printStackTrace();
		}
	}

	// *** MAKE SURE to call this function FIRST inside your onCreate() method.
	protected void dbInitTables() {
		_needsDatabase = true;

		// One catch covers all statements, so if a CREATE fails the remaining statements are
		// skipped; the catch mainly absorbs the ALTER failing once the url column exists.
		try {
			dbOpen();
			_db.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS "
						+"(keyname VARCHAR, valueasstring VARCHAR);");

			_db.execSQL("CREATE TABLE IF NOT EXISTS MYMEDIA "
						+"(name VARCHAR, dateupdated VARCHAR, filename VARCHAR, packageid NUMERIC );");
			
			_db.execSQL("CREATE TABLE IF NOT EXISTS THUMBNAILS "
						+"(id NUMERIC, name VARCHAR, dateupdated VARCHAR, filename VARCHAR);");

			_db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADS "
					+"(id NUMERIC,downloadid NUMERIC, status INT, name VARCHAR, downloadurl VARCHAR, filename VARCHAR);");

			// adds the url column to older tables; fails harmlessly once the column exists
			_db.execSQL("ALTER TABLE THUMBNAILS "
					+"ADD COLUMN url VARCHAR;");
			
		} catch (SQLException e) {
		}
		
		// The connection is closed after setup; later helpers reopen it as needed.
		dbClose();
	}

	protected void dbMakeSureDBisOpen() {
		// Only logs when setup was skipped; the open is still attempted.
		if (!_needsDatabase)
			Log.d(TAG,"ERROR.. did you call dbInitTables() in onCreate()???");
		
		dbOpen();		
	}

	protected String dbGetSettingAsString(String key) {
		return "";
	}

	protected void dbSavePackageDetails(IEntity _entity) {
		dbMakeSureDBisOpen();
		// The cast accepts only PackageEntity; any other entity type throws ClassCastException.
		// Values follow the MYMEDIA column order: name, dateupdated, filename, packageid.
		PackageEntity pe = (PackageEntity)_entity;
		String sql = "INSERT INTO MYMEDIA VALUES (?,?,?,?);";
		
		_db.execSQL(sql, new Object[] { pe.getPackageName(), pe.getPackageDateUpdated(),
						pe.getPackageFile(), pe.getPackageId() });
		dbClose();
	}
	
	public void dbDownloadedThumbnail(BrowserEntry browserEntry) {
		dbMakeSureDBisOpen();
		// Deleting by filename before inserting keeps at most one thumbnail row per file name.
		_db.execSQL("DELETE FROM THUMBNAILS WHERE filename = ?", new Object[] { browserEntry.getThumbFileName() });
		String sql = "INSERT INTO THUMBNAILS (id,name,dateupdated,filename,url) VALUES (?,'',?,?,?);";
		
		_db.execSQL(sql, new Object[] { browserEntry.getId(), browserEntry.getDateUpdated(),
						browserEntry.getThumbFileName(), browserEntry.getThumbUrl() });
		dbClose();
	}

	public boolean dbDoWeHaveCurrentThumbNail(BrowserEntry browserEntry) {
		dbMakeSureDBisOpen();
		browserEntry.getDateUpdated();
		String sql = "SELECT filename,dateupdated FROM THUMBNAILS WHERE url = ?;";
		boolean retVal = false;
		
		// String.valueOf turns a null url into the text "null". The result is true only when a row
		// with this url exists and the cached file is found under the icons.cache directory.
		Cursor c = _db.rawQuery(sql, new String[] { String.valueOf(browserEntry.getThumbUrl()) });
		if (c.getCount() > 0) {
			if (Util.doesFileExist(Config.instance().getString("icons.cache")+browserEntry.getThumbFileName())) {
				retVal = true;
			} 
		}
		
		c.close();
		// The connection is closed only on a false result; on true it stays open until onPause or
		// a later dbClose.
		if (!retVal) {
			Log.d(TAG,"dbHaveCurrentThumbNail() FILE NOT FOUND. downloading. filename:"+browserEntry.getThumbFileName());
			dbClose();
		}
		
		return retVal;
	}
	
	public void dbCreateDownloadEntry(DownloadItem dl) {
		dbMakeSureDBisOpen();
		// enqueue, name, downloadUrl, file, status, id
		try {
			// The name column is always written as an empty string; the other values fill id,
			// downloadid, status, downloadurl and filename in that order.
			String sql = "INSERT INTO DOWNLOADS (id,downloadid,status,name,downloadurl,filename) VALUES (?,?,?,'',?,?);";
			_db.execSQL(sql, new Object[] { dl.getId(), dl.getEnqueue(), dl.getStatus(),
							dl.getDownloadUrl(), dl.getFile() });
		} catch (SQLException e) {
			Log.d(TAG,"dbCreateDownloadEntry ERROR trying to insert into DOWNLOADS");
			e.printStackTrace();
		}
		dbClose();
	}
	
	
	public void dbUpdateStatusForDownload(DownloadItem dl) {
		dbMakeSureDBisOpen();
		try {
			// Values are joined into the statement text; for status 2 and id 7 this gives "UPDATE
			// DOWNLOADS SET status=2 WHERE id=7;", updating every row with that id.
			String sql = "UPDATE DOWNLOADS SET status="
					+dl.getStatus()+" WHERE id="+dl.getId()+";";
			_db.execSQL(sql);
		} catch (SQLException e) {
			Log.d(TAG,"dbUpdateStatusForDownload ERROR trying to update record");
			e.printStackTrace();
		}
		dbClose();
	}
	
}
