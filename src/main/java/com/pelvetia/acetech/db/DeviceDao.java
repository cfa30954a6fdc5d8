/*
 * Stores per-device data in SQLite, keyed by MAC address in the unique uid column. saveKey and
 * saveRecords each write only their own columns through save, which updates the existing row or
 * else inserts one, so key and records can be stored in either order without erasing each other.
 * getRecord reads the row back in COLUMNS order.
 */
package com.pelvetia.acetech.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.pelvetia.acetech.device2.TargetRecord;
import com.pelvetia.acetech.replay.RecordHeader;

import java.util.List;

/**
 * One row per BLE device (by MAC): its pairing key and its shot-record headers as JSON. Rows are
 * read back as TargetRecord, whose constructor takes the columns in the order of COLUMNS.
 */
public class DeviceDao {
    private static final String DB_NAME = "device.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "device";
    private static final String[] COLUMNS = {"_id", "uid", "key1", "key2", "shots"};

    private final Helper helper;

    public DeviceDao(Context context) {
        // The application context keeps the helper from holding a short-lived Activity.
        helper = new Helper(context.getApplicationContext());
    }

    public void saveKey(String mac, int key1, int key2) {
        ContentValues values = new ContentValues();
        values.put("key1", key1);
        values.put("key2", key2);
        save(mac, values);
    }

    public void saveRecords(String mac, List<RecordHeader> records) {
        ContentValues values = new ContentValues();
        // The whole list replaces the stored JSON; an empty list is stored as "[]".
        values.put("shots", new Gson().toJson(records));
        save(mac, values);
    }

    /**
     * The device's row, or null when nothing was stored for this MAC.
     */
    public TargetRecord getRecord(String mac) {
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, COLUMNS, "uid = ?", new String[]{mac}, null, null, null)) {
            // uid is UNIQUE, so at most one row matches; the cursor is closed after TargetRecord
            // is built from it.
            return cursor.moveToFirst() ? new TargetRecord(cursor) : null;
        }
    }

    private void save(String mac, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // update returns the number of rows changed; 0 means this MAC has no row yet, so uid is
        // added and a row inserted. Example: a first saveKey inserts, and a later saveRecords
        // updates only shots.
        if (db.update(TABLE, values, "uid = ?", new String[]{mac}) == 0) {
            values.put("uid", mac);
            db.insert(TABLE, null, values);
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uid TEXT UNIQUE NOT NULL, key1 INTEGER, key2 INTEGER, shots TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
