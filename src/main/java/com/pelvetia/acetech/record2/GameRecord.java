/*
 * Holds the result of one game: player name, a timestamp in milliseconds, mode, game time, level,
 * round, score and hostage count. It is read from a database cursor or built from values, written
 * back as ContentValues, and formatted for display, with numbers returned as strings.
 */
package com.pelvetia.acetech.record2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.pelvetia.acetech.itarget.TimeFormatter;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;

public final class GameRecord {
    /**
     * 0 until setRowId stores the id returned by the database insert.
     */
    private long rowId;
    private String name;
    private long time;
    private int gameMode;
    private int gameTime;
    private int level;
    private int round;
    private int score;
    private int hostage;

    /**
     * Columns are read by position: 0 rowId, 1 name, 2 time, 3 gameMode, 4 gameTime, 5 level, 6
     * round, 7 score, 8 hostage; a null name throws.
     */
    public GameRecord(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        rowId = cursor.getLong(0);
        String value = cursor.getString(1);
        Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(1)");
        name = value;
        time = cursor.getLong(2);
        gameMode = cursor.getInt(3);
        gameTime = cursor.getInt(4);
        level = cursor.getInt(5);
        round = cursor.getInt(6);
        score = cursor.getInt(7);
        hostage = cursor.getInt(8);
    }

    public GameRecord(String name, int gameMode, long time, int level, int gameTime, int round, int score, int hostage) {
        Intrinsics.checkNotNullParameter(name, "name");
        rowId = 0;
        this.name = name;
        this.time = time;
        this.level = level;
        this.gameMode = gameMode;
        this.gameTime = gameTime;
        this.round = round;
        this.score = score;
        this.hostage = hostage;
    }

    /**
     * rowId is left out, so the inserted row gets its id from the database; key order does not
     * affect the result.
     */
    public final ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("time", time);
        cv.put("game_mode", gameMode);
        cv.put("game_time", gameTime);
        cv.put("level", level);
        cv.put("score", score);
        cv.put("hostage", hostage);
        cv.put("round", round);
        return cv;
    }

    /**
     * TimeFormatter decides the layout of gameTime; a null result throws.
     */
    public final String getDisplayGameTime() {
        String displayTime = TimeFormatter.formatTime(gameTime);
        Intrinsics.checkNotNullExpressionValue(displayTime, "Utils.getDisplayTime(gameTime)");
        return displayTime;
    }

    public final long getRowId() {
        return rowId;
    }

    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public final String getLevel() {
        return String.valueOf(level);
    }

    public final String getName() {
        return name;
    }

    public final String getRound() {
        return String.valueOf(round);
    }

    public final String getScore() {
        return String.valueOf(score);
    }

    /**
     * Formats time in the device's default time zone on a 24-hour clock, for example to seconds as
     * yyyy-MM-dd HH:mm:ss.
     */
    public final String getDateTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
    }
}
