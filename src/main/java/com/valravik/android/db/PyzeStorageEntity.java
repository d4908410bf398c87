/*
 * Maps one row of the payloads table to an object and back. save inserts a new row and records the
 * id the database gave it, getAll reads every row into fresh objects ordered by timestamp then id,
 * and delete removes a row by that id. Every call goes through the shared PyzeDatabaseHelper, and
 * the id is set only by save or getAll.
 */
package com.valravik.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A payload stored on disk until it can be sent: one row of the payloads table.
 */
public class PyzeStorageEntity {

    /**
     * Zero until save or getAll sets it; db.insert gives -1 when the insert fails, and save stores
     * that value as well.
     */
    private long id;
    private String className;
    private String jsonData;
    /**
     * Stored as given and used only for ordering in getAll; the unit is whatever the caller sets.
     */
    private long timestamp;
    private int type;

    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stores the entity as a new row.
     */
    public static void save(Context context, PyzeStorageEntity entity) {
        ContentValues values = new ContentValues();
        values.put(PyzeDatabaseHelper.COLUMN_CLASS_NAME, entity.className);
        values.put(PyzeDatabaseHelper.COLUMN_JSON_DATA, entity.jsonData);
        values.put(PyzeDatabaseHelper.COLUMN_TIMESTAMP, entity.timestamp);
        values.put(PyzeDatabaseHelper.COLUMN_TYPE, entity.type);
        SQLiteDatabase db = PyzeDatabaseHelper.getInstance(context).getWritableDatabase();
        entity.id = db.insert(PyzeDatabaseHelper.TABLE_PAYLOADS, null, values);
    }

    /**
     * Every stored row, oldest first.
     */
    public static List<PyzeStorageEntity> getAll(Context context) {
        List<PyzeStorageEntity> entities = new ArrayList<>();
        SQLiteDatabase db = PyzeDatabaseHelper.getInstance(context).getWritableDatabase();
        // Ordering by timestamp first and id second keeps rows that share a timestamp in insertion
        // order, since AUTOINCREMENT ids grow. The cursor is closed by try-with-resources even if
        // a column lookup throws.
        try (Cursor cursor = db.query(PyzeDatabaseHelper.TABLE_PAYLOADS, null, null, null, null, null,
                PyzeDatabaseHelper.COLUMN_TIMESTAMP + ", " + PyzeDatabaseHelper.COLUMN_ID)) {
            while (cursor.moveToNext()) {
                PyzeStorageEntity entity = new PyzeStorageEntity();
                entity.id = cursor.getLong(cursor.getColumnIndexOrThrow(PyzeDatabaseHelper.COLUMN_ID));
                entity.className = cursor.getString(cursor.getColumnIndexOrThrow(PyzeDatabaseHelper.COLUMN_CLASS_NAME));
                entity.jsonData = cursor.getString(cursor.getColumnIndexOrThrow(PyzeDatabaseHelper.COLUMN_JSON_DATA));
                entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(PyzeDatabaseHelper.COLUMN_TIMESTAMP));
                entity.type = cursor.getInt(cursor.getColumnIndexOrThrow(PyzeDatabaseHelper.COLUMN_TYPE));
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Deletes the row with the given id.
     */
    public static void delete(Context context, long id) {
        SQLiteDatabase db = PyzeDatabaseHelper.getInstance(context).getWritableDatabase();
        // The id is bound as a parameter; an id with no row deletes nothing.
        db.delete(PyzeDatabaseHelper.TABLE_PAYLOADS, PyzeDatabaseHelper.COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)});
    }
}
