/*
 * Opens the SQLite file holding the payloads that wait to be sent and creates its single table.
 * PyzeStorageEntity reaches it only through getInstance, which keeps one helper per application
 * context, so all reads, writes and deletes share one connection.
 */
package com.valravik.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: one table of payloads waiting to be sent.
 */
public class PyzeDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com.valravik.android.db";
    /**
     * Raising this runs onUpgrade, which drops the table, so every queued payload is lost.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_PAYLOADS = "payloads";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_CLASS_NAME = "className";
    static final String COLUMN_JSON_DATA = "jsonData";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_TYPE = "type";

    private static PyzeDatabaseHelper sInstance;

    private final Context context;

    private PyzeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * One helper for the application, so that every thread shares its connection.
     */
    static synchronized PyzeDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A helper made for another application context is replaced; getApplicationContext maps
        // every Activity or Service of the same app to the same helper.
        if (sInstance == null || sInstance.context != appContext) {
            sInstance = new PyzeDatabaseHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after a delete, so an id still held by a flush
        // cannot name a newer row.
        db.execSQL("CREATE TABLE " + TABLE_PAYLOADS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_CLASS_NAME + " TEXT, "
                + COLUMN_JSON_DATA + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER, "
                + COLUMN_TYPE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAYLOADS);
        onCreate(db);
    }
}
