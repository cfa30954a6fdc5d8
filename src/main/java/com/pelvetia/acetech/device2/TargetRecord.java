/*
 * Builds one stored target record from a database Cursor row. It keeps the two keys and a JSON
 * string of shots, and parses that string into RecordHeader objects when asked.
 */
package com.pelvetia.acetech.device2;

import android.database.Cursor;

import com.pelvetia.acetech.replay.RecordHeader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TargetRecord {

    private Long id;
    private String uid;
    private int key1,key2;
    private String shotsJson;
    /**
     * Reads columns 0 to 4 by position, so the query must select id, uid, key1, key2 and the shots
     * JSON in that order, with the cursor on a row.
     */
    public TargetRecord(Cursor cursor){
        id = cursor.getLong(0);
        uid = cursor.getString(1);
        key1 = cursor.getInt(2);
        key2 = cursor.getInt(3);
        shotsJson= cursor.getString(4);
    }
    public int getKey1(){
        return key1;
    }
    public int getKey2(){
        return key2;
    }
    /**
     * Parses the JSON again on each call and returns a new list; the TypeToken keeps the
     * List<RecordHeader> element type that plain erasure would lose.
     */
    public List<RecordHeader> getRecords(){
        Gson gson = new Gson();
        Type dataType = new TypeToken<List<RecordHeader>>(){}.getType();
        List<RecordHeader> records = gson.fromJson(shotsJson, dataType);
        return records;
    }
    @Override
    public String toString(){
        return "uid:" + uid
                + ", key1:" + key1
                + ", key2:" + key2
                + ", shots=" + shotsJson;
    }

}
