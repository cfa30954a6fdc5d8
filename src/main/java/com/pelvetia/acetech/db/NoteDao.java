package com.pelvetia.acetech.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvetia.acetech.savedrecord2.SavedRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved speed-test records. A row holds the title, the samples as JSON, the three ammo labels
 * joined by ':' (SavedRecord.splitSummary), and two numbers, which SavedRecord reads as rating and
 * accuracy (the record screen shows them as diameter and mass). Rows are read back as SavedRecord,
 * whose constructor takes the columns in the order of COLUMNS.
 */
public class NoteDao {
    private static final String DB_NAME = "note.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "note";
    private static final String[] COLUMNS = {"_id", "time", "name", "data", "summary", "rating", "accuracy"};

    private final Helper helper;

    public NoteDao(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    public long insertNote(String name, String dataJson, String firstField, String secondField,
                           String thirdField, float rating, float accuracy) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("name", name);
        values.put("data", dataJson);
        values.put("summary", firstField + ":" + secondField + ":" + thirdField);
        values.put("rating", rating);
        values.put("accuracy", accuracy);
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Every saved record, oldest first.
     */
    public List<SavedRecord> getAllNotes() {
        List<SavedRecord> notes = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                notes.add(new SavedRecord(cursor));
            }
        }
        return notes;
    }

    public void updateNote(long id, String name, String dataJson) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", dataJson);
        helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteNote(long id) {
        helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " time INTEGER, name TEXT, data TEXT, summary TEXT, rating REAL, accuracy REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
