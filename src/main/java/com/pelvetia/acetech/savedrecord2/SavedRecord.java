/*
 * Holds one saved record read from a database cursor row, plus a selection flag that starts false
 * and is kept only in memory. It turns the millisecond timestamp into a display date, the JSON
 * data into a list of RecordItem samples, and the colon-separated summary into parts.
 */
package com.pelvetia.acetech.savedrecord2;

import android.database.Cursor;
import android.text.format.DateFormat;

import com.pelvetia.acetech.record.RecordItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedRecord {

    private Long recordId, timestamp;
    private String name, dataJson, summaryText;
    private final float rating, accuracy;
    private boolean selected;

    public SavedRecord(Cursor cursor) {
        // extract data from cursor
        recordId = cursor.getLong(0);
        timestamp = cursor.getLong(1);
        name = cursor.getString(2);
        dataJson = cursor.getString(3);
        summaryText = cursor.getString(4);
        rating = cursor.getFloat(5);
        accuracy = cursor.getFloat(6);
    }

    public String getDataJson() {
        return dataJson;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Format the timestamp to human readable date/time
     * @return date and time as "dd MMM yyyy hh:mm a"
     */
    public String getFormattedDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // hh gives a 12-hour clock and a the AM/PM marker, e.g. a time of 14:30 shows as 02:30 PM.
        return DateFormat.format("dd MMM yyyy hh:mm a", cal).toString();
    }

    public long getRecordId() {
        return recordId;
    }

    /**
     * Split the JSON string into samples
     * @return a list of samples
     */
    public List<RecordItem> parseSamples() {
        List<RecordItem> samples = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(dataJson);
            for (int i = 0 ; i < jsonArray.length() ; ++i) {
                // Each element needs integer RPS, SPEED and ENG; TIME is optional and becomes 0. A
                // JSONException stops the loop but keeps earlier rows, e.g. if the third object
                // lacks SPEED the list holds two samples.
                JSONObject object = (JSONObject) jsonArray.get(i);
                RecordItem row = new RecordItem(
                        object.getInt("RPS"),
                        object.getInt("SPEED"),
                        object.getInt("ENG"),
                        object.has("TIME") ? object.getLong("TIME") : 0
                );
                samples.add(row);
            }
        } catch (JSONException e) {
            // keep the samples parsed so far
        }
        return samples;
    }

    /**
     * Split the summary string into sub-strings
     * @return a string array of sub-strings
     */
    public String[] splitSummary() {
        // String.split drops trailing empty parts, e.g. "a:b:c" gives three parts and "a::" gives
        // one.
        return summaryText.split(":");
    }

    public String getTitle() {
        return name;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }
}
