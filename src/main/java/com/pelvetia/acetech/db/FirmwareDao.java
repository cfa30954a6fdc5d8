package com.pelvetia.acetech.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmware files kept on the phone, one row per model and file select (the firmware index a
 * device asks for). Rows are read back as FirmwareInfo, whose constructor takes the columns in
 * the order of COLUMNS; they are written from FirmwareInfo.toContentValues().
 */
public class FirmwareDao {
    private static final String DB_NAME = "firmware.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "firmware";
    private static final String[] COLUMNS = {"_id", "file", "model", "version", "file_select", "url", "time_stamp"};
    private static final String MODEL_AND_INDEX = "model = ? AND file_select = ?";

    private final Helper helper;

    public FirmwareDao(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    public long insertFirmware(FirmwareInfo info) {
        return helper.getWritableDatabase().insert(TABLE, null, info.toContentValues());
    }

    /**
     * The latest row stored for this model and file select, or null.
     */
    public FirmwareInfo getFirmware(String model, int fileSelect) {
        List<FirmwareInfo> rows = query(MODEL_AND_INDEX, new String[]{model, String.valueOf(fileSelect)});
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /**
     * Of the rows for this model and file select that hold a stored file, the one with the newest
     * version; null when no file is stored.
     */
    public FirmwareInfo getNewerFirmware(String model, int fileSelect) {
        FirmwareInfo newest = null;
        for (FirmwareInfo info : query(MODEL_AND_INDEX + " AND file IS NOT NULL AND file != ''",
                new String[]{model, String.valueOf(fileSelect)})) {
            if (newest == null || !VersionUtils.isNewerVersion(info.getVersion(), newest.getVersion())) {
                newest = info;
            }
        }
        return newest;
    }

    /**
     * Every row stored for this model, oldest first.
     */
    public List<FirmwareInfo> findAllFirmware(String model) {
        return query("model = ?", new String[]{model});
    }

    /**
     * Sets one column (such as "file" or "version") in the rows of this model and file select, and
     * returns how many rows changed.
     */
    public int updateFirmwareField(String model, int fileSelect, String field, String value) {
        ContentValues values = new ContentValues();
        values.put(field, value);
        return helper.getWritableDatabase().update(TABLE, values, MODEL_AND_INDEX,
                new String[]{model, String.valueOf(fileSelect)});
    }

    private List<FirmwareInfo> query(String selection, String[] args) {
        List<FirmwareInfo> rows = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(new FirmwareInfo(cursor));
            }
        }
        return rows;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT,"
                    + " model TEXT NOT NULL, version TEXT NOT NULL, file_select INTEGER,"
                    + " url TEXT NOT NULL, time_stamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
