/*
 * Keeps the current session's records in memory, newest first, and tracks the maximum and minimum
 * rps and speed as records are added. The format methods give these as strings with one decimal,
 * converted for the chosen unit. lapCount and rowOffset are public counters that clear resets.
 * saveRecords writes the list to JSON, oldest first, and stores it through NoteDao together with a
 * title, text fields and numbers from the caller. One shared instance is created lazily by
 * getInstance.
 */
package com.pelvetia.acetech.record;

import android.content.Context;
import android.util.Log;

import com.pelvetia.acetech.db.NoteDao;
import com.pelvetia.acetech.util.StatsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordStore implements RecordList<RecordItem> {
    private static RecordStore instance;
    public int lapCount = 0;
    /**
     * The sentinel starting values mean that no record has been seen yet, and the format methods
     * test for them.
     */
    private int maxRps = Integer.MIN_VALUE;
    private int maxSpeed = Integer.MIN_VALUE;
    private int minRps = Integer.MAX_VALUE;
    private int minSpeed = Integer.MAX_VALUE;
    private List<RecordItem> records = new ArrayList<>();
    public int rowOffset = 0;

    public static RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }
        return instance;
    }

    public void add(RecordItem recordItem) {
        // The newest record goes to index 0.
        this.records.add(0, recordItem);
        if (this.maxRps < recordItem.getRps()) {
            this.maxRps = recordItem.getRps();
        }
        if (this.maxSpeed < recordItem.getSpeed()) {
            this.maxSpeed = recordItem.getSpeed();
        }
        // A zero rps is skipped, so the minimum covers only non-zero rps values.
        if (recordItem.getRps() != 0 && this.minRps > recordItem.getRps()) {
            this.minRps = recordItem.getRps();
        }
        if (this.minSpeed > recordItem.getSpeed()) {
            this.minSpeed = recordItem.getSpeed();
        }
    }

    public void clear() {
        this.records.clear();
        // A positive lapCount restarts at 1, and a lapCount of 0 stays 0.
        if (this.lapCount > 0) {
            this.lapCount = 1;
        }
        this.rowOffset = 0;
        this.maxSpeed = 0;
        this.maxRps = 0;
        this.minRps = Integer.MAX_VALUE;
        this.minSpeed = Integer.MAX_VALUE;
    }

    @Override
    public RecordItem get(int index) {
        return this.records.get(index);
    }

    public String formatAverageRps(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        int sum = 0;
        for (RecordItem recordItem : this.records) {
            sum += recordItem.getRps();
        }
        double average = StatsUtils.average(sum, this.records.size());
        if (unit == 1) {
            // Example with unit 1: an average of 2.5 becomes 150.0.
            average *= 60.0d;
        }
        return String.valueOf(Math.rint(average * 10.0d) / 10.0d);
    }

    public String formatAverageSpeed(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        int sum = 0;
        for (RecordItem recordItem : this.records) {
            sum += recordItem.getSpeed();
        }
        double average = StatsUtils.average(sum, this.records.size());
        if (unit == 1) {
            average = (average * 328.0d) / 100.0d;
        }
        return String.valueOf(Math.rint(average * 10.0d) / 10.0d);
    }

    public String formatMaxRps(int unit) {
        if (this.maxRps == Integer.MIN_VALUE) {
            return "---";
        }
        // Example: a maxRps of 500 gives 5.0, or 300.0 when unit is 1.
        float rps = ((float) this.maxRps) * 0.01f;
        if (unit == 1) {
            rps *= 60.0f;
        }
        return String.valueOf(((double) Math.rint((double) (rps * 10.0f))) / 10.0d);
    }

    public String formatMaxSpeed(int unit) {
        if (this.minSpeed == Integer.MAX_VALUE) {
            return "---";
        }
        float speed = ((float) this.maxSpeed) * 0.01f;
        if (unit == 1) {
            speed = speed * 328.0f / 100.0f;
        }
        return String.valueOf(((double) Math.rint((double) (speed * 10.0f))) / 10.0d);
    }

    public String formatMinRps(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        // Every record had rps 0, which add leaves out of the minimum.
        if (this.minRps == Integer.MAX_VALUE) {
            return "0.0";
        }
        float rps = ((float) this.minRps) * 0.01f;
        if (unit == 1) {
            rps *= 60.0f;
        }
        return String.valueOf(((double) Math.rint((double) (rps * 10.0f))) / 10.0d);
    }

    public String formatMinSpeed(int unit) {
        if (this.minSpeed == Integer.MAX_VALUE) {
            return "---";
        }
        float speed = ((float) this.minSpeed) * 0.01f;
        if (unit == 1) {
            speed = speed * 328.0f / 100.0f;
        }
        return String.valueOf(((double) Math.rint((double) (speed * 10.0f))) / 10.0d);
    }

    public void saveRecords(Context context, String title, String firstField, String secondField, String thirdField, float firstNumber, float secondNumber) {
        JSONArray jsonArray = new JSONArray();
        int size = size();
        // put by index pads the array with nulls as needed, so index size - 1 can be written
        // first; records held as [c, b, a] come out as [a, b, c].
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("RPS", get(i).getRps());
                jsonObject.put("SPEED", get(i).getSpeed());
                // ENG is always written as 0, whatever the record's energy.
                jsonObject.put("ENG", 0);
                jsonObject.put("TIME", get(i).timestamp);
                // Records are kept newest first; store them oldest first
                jsonArray.put(size - i - 1, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("record_test", "save:" + jsonArray.toString());
        // The whole array is stored as one note, together with the caller's title, three text
        // fields and two numbers.
        new NoteDao(context).insertNote(title, jsonArray.toString(), firstField, secondField, thirdField, firstNumber, secondNumber);
    }

    @Override
    public int size() {
        return this.records.size();
    }
}
