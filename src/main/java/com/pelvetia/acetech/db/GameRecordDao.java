package com.pelvetia.acetech.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvetia.acetech.itarget.GameMode;
import com.pelvetia.acetech.record2.GameRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The iTarget game records in SQLite. Rows are read with the columns in the order GameRecord's
 * cursor constructor takes them: rowid, name, time, game_mode, game_time, level, round, score,
 * hostage.
 */
public class GameRecordDao {
    private static final String TABLE = "game_record";
    private static final String[] COLUMNS = {
            "rowid", "name", "time", "game_mode", "game_time", "level", "round", "score", "hostage"};

    private final Helper helper;

    public GameRecordDao(Context context) {
        helper = new Helper(context);
    }

    /**
     * The records of one game mode, in the given order ("time DESC", "score ASC"...); an empty
     * order leaves the database's order.
     */
    public List<GameRecord> getGameRecords(GameMode gameMode, String orderBy) {
        List<GameRecord> records = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, "game_mode = ?",
                new String[]{String.valueOf(gameMode.getValue())}, null, null,
                orderBy == null || orderBy.isEmpty() ? null : orderBy)) {
            while (cursor.moveToNext()) {
                records.add(new GameRecord(cursor));
            }
        }
        return records;
    }

    public long insertGameRecord(GameRecord record) {
        return helper.getWritableDatabase().insert(TABLE, null, record.toContentValues());
    }

    public void deleteGameRecord(long rowId) {
        helper.getWritableDatabase().delete(TABLE, "rowid = ?", new String[]{String.valueOf(rowId)});
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "game_record.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (name TEXT NOT NULL, time INTEGER, game_mode INTEGER,"
                    + " game_time INTEGER, level INTEGER, round INTEGER, score INTEGER, hostage INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
