/*
 * Keeps a queue of song downloads and a list of marked song ids in a local SQLite database. The
 * helper is a single instance from getInstance, and the open database lives in the static db field
 * that all instances share. Each write method takes the Lock monitor, opens the database, runs one
 * transaction and closes the database again. The read methods and insertMarkSong use db as it
 * stands, so the caller must call open() first and must not let a write method close it before the
 * reads finish. The status column drives the queue: 0 marks a pending row, and other values are
 * reset or purged by the bulk methods.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Public so that callers can synchronize on the same monitor as the write methods; a String
     * literal is interned, so every use of "dblock" refers to this one object.
     */
    public static final String Lock = "dblock";
    private static final String DEBUG_TAG = "DbAdapter";
    private static final String DB_DL_TABLE = "downloads";
    private static final String DB_MARK_TABLE = "marks";
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "downloads";
    private static DatabaseHelper dbHelper;
    /**
     * Static, so every DatabaseHelper shares one connection, and close() on any instance closes it
     * for all of them.
     */
    private static SQLiteDatabase db;
    //DOWNLOAD TABLE
    private final static String ID = "id";
    private final static String SONG_ID = "song_id";
    private final static String RAW_SONG_ID = "song_raw_id";
    private final static String TITLE = "title";
    private final static String URL = "url";
    private final static String SIZE = "size";
    private final static String STATUS = "status";
    private final static String DURATION = "duration";
    private final static String FILE_PATH = "file_path";
    private static final String DATE = "date";
    private Context context;

    public DatabaseHelper(Context context) {
        // The schema version passed here is 4, not DB_VERSION, and onUpgrade's cases are keyed to
        // that number.
        super(context, DB_NAME, null, 4);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status defaults to 0, and checkForDownload treats 0 as pending, so a new row is queued
        // at once; date is filled in by SQLite when the row is inserted.
        String dl_qry = "CREATE TABLE " + DB_DL_TABLE + " (" + ID + " INTEGER PRIMARY KEY autoincrement,"
                + SONG_ID + " TEXT NOT NULL, "
                + RAW_SONG_ID + " TEXT NOT NULL, "
                + TITLE + " TEXT NOT NULL, "
                + URL + " TEXT NOT NULL, "
                + SIZE + " DOUBLE, "
                + STATUS + " INTEGER default" + " 0, "
                + DURATION + " TEXT NOT NULL, "
                + FILE_PATH + " TEXT NOT NULL, "+ DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ");";
        db.execSQL(dl_qry);

        String mark_qry = "CREATE TABLE " + DB_MARK_TABLE + " (" + ID + " INTEGER PRIMARY KEY autoincrement," + SONG_ID + " TEXT NOT NULL)";
        db.execSQL(mark_qry);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("test", "test");
        // Only an upgrade from version 3 changes anything, by adding file_path; fresh installs get
        // that column from onCreate instead.
        switch (oldVersion) {
            case 3:
                db.execSQL("ALTER TABLE " + DB_DL_TABLE + " ADD COLUMN " + FILE_PATH + " TEXT");
                //other cases here, but don't put breaks, so it will update any further version
        }
    }

    /**
     * Stores the application context instead of the caller's, so a short-lived Activity is not
     * held by the singleton; open() depends on dbHelper having been set here.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return dbHelper;
    }

    /**
     * Reopens when db is null or has been closed, which happens after every write method.
     */
    public void open() {
        synchronized (Lock) {
            if (db == null) {
                db = dbHelper.getWritableDatabase();
            }
            if (!db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }
        }
    }

    @Override
    public void close() {
        synchronized (Lock) {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void destroy() {
        if (db != null && db.isOpen()) {
            db.close();
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /**
     * SIZE and FILE_PATH get placeholder values because file_path is NOT NULL in onCreate; the
     * return value is the new row id, or -1 if the insert fails.
     */
    public long insertDownload(String songId, String title, String url, String duration, String songRawId) {
        synchronized (Lock) {
            open();
            long rowId = 0;
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(SONG_ID, songId);
            cv.put(RAW_SONG_ID, songRawId);
            cv.put(TITLE, title);
            cv.put(URL, url);
            cv.put(DURATION, duration);
            cv.put(SIZE, 0);
            cv.put(FILE_PATH, "");
            rowId = db.insert(DB_DL_TABLE, null, cv);
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return rowId;
        }
    }

    public void updateFilePath(long id, String path) {
        synchronized (Lock) {
            open();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(FILE_PATH, path);
            db.update(DB_DL_TABLE, cv, ID + "=" + id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return;
        }
    }

    /**
     * Runs without open() or the lock, so db must already be open.
     */
    public long insertMarkSong(String id) {
        ContentValues cv = new ContentValues();
        cv.put(SONG_ID, id);
        return db.insert(DB_MARK_TABLE, null, cv);
    }

    /**
     * Returns a cursor positioned on the first match, which the caller must close, or null when
     * the song is not marked.
     */
    public Cursor getMark(String id) {
        String qry = "SELECT * FROM " + DB_MARK_TABLE + " WHERE " + SONG_ID + " = ?";
        Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Returns every download ordered by id, positioned on the first row, or null for an empty
     * table; db must already be open.
     */
    public Cursor getDownloadList() {
        synchronized (Lock) {
            Cursor cursor;
            String qry = new StringBuilder().append("select * from ").append(DB_DL_TABLE).append(" order by id").toString();
            cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor;
                } else {
                    cursor.close();
                }
            }
            return null;

        }
    }

    /**
     * Puts rows in states 1, 10, 12, 99 and 100 back to 0, so checkForDownload picks them up
     * again.
     */
    public void clearNotFinishedDownloads() {
        synchronized (Lock) {
            open();
            db.beginTransaction();
            db.execSQL("UPDATE " + DB_DL_TABLE + " SET " + STATUS + " = " + 0 + "" + "  WHERE " + STATUS + " IN (1,99,100,10,12)");
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
        }
    }

    /**
     * True only when a row with that id existed and was removed.
     */
    public boolean deleteDownload(long rowId) {
        synchronized (Lock) {
            open();
            boolean res;
            db.beginTransaction();
            res = db.delete(DB_DL_TABLE, ID + "=" + rowId, null) > 0;
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return res;
        }
    }

    /**
     * Uses db without opening it, so it needs an open connection from the caller.
     */
    public int countAllDownloads() {
        SQLiteStatement q = db.compileStatement("select count(*) from " + DB_DL_TABLE);
        int count = (int) q.simpleQueryForLong();
        q.close();
        return count;
    }
	
	/**
	 * Removes every row whose status is 2 or more, which also covers 10, 12, 99 and 100; returns
	 * true if any row was deleted.
	 */
	public boolean deleteAllFinished() {
		synchronized (Lock) {
			open();
			boolean res;
			db.beginTransaction();
			res = db.delete(DB_DL_TABLE, "status >= 2" , null) > 0;
			db.setTransactionSuccessful();
			db.endTransaction();
			close();
			return res;
		}
	}

    /**
     * Picks the oldest pending row, meaning status 0 with the lowest id, so downloads run in
     * insertion order; returns null when none are waiting.
     */
    public Cursor checkForDownload() {
        synchronized (Lock) {
            Cursor cursor;
            String qry = " select * FROM " + DB_DL_TABLE + " WHERE " + STATUS + " = " + 0 + " ORDER BY " + ID + " ASC LIMIT 1";
            cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor;
                } else {
                    cursor.close();
                }
            }
            return null;

        }

    }

    /**
     * Status changes go through here and close the shared connection afterwards, which also ends
     * any reads started after open().
     */
    public void updateStatus(long id, int status) {
        synchronized (Lock) {
            open();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(STATUS, status);
            db.update(DB_DL_TABLE, cv, ID + "=" + id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return;
        }

    }

    /**
     * Overwrites the url column with the given value; a row that does not match the id is silently
     * ignored.
     */
    public void updateFileUrl(long id, String prefix) {
        synchronized (Lock) {
            open();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(URL, prefix);
            db.update(DB_DL_TABLE, cv, ID + "=" + id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return;
        }

    }

    /**
     * The id is written into the SQL as a quoted literal, and SQLite's integer affinity on the id
     * column still matches it; returns null when no row exists.
     */
    public Cursor getSongById(long id) {
        String qry = "SELECT * FROM " + DB_DL_TABLE + " WHERE " + ID + " = " + "'" + id + "'";
        Cursor cursor = db.rawQuery(qry, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor;
        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }


    /**
     * Stores the size as a double in the size column, which insertDownload sets to 0 at first.
     */
    public void updateDownloadSize(long id, double size) {
        synchronized (Lock) {
            open();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(SIZE, size);
            db.update(DB_DL_TABLE, cv, ID + "=" + id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            close();
            return;
        }

    }
}
