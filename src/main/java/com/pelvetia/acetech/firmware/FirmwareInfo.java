/*
 * Holds one firmware entry: model, version, download URL, a file-select index, a stored file
 * string and a creation time in milliseconds. It can be built from a database cursor, from a JSON
 * object or from plain values, and toContentValues writes it back as a row. The image bytes live
 * in data: setData stores them, and otherwise loadData decodes them once from the file string
 * through BinaryCodec and keeps the result. equals and hashCode compare model, url, version,
 * fileSelect and file, and leave out rowId, timeStamp and data.
 */
package com.pelvetia.acetech.firmware;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvetia.acetech.util.BinaryCodec;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirmwareInfo {
    /**
     * Set only by the cursor constructor; the other constructors leave it 0.
     */
    private long rowId;
    private String model;
    private String url;
    private String version;
    /**
     * Stays 0 when the JSON has no "file select" key.
     */
    private int fileSelect;
    /**
     * Byte cache filled by setData or loadData; toContentValues never writes it.
     */
    private byte[] data;
    /**
     * Input to BinaryCodec.decode; may be null, since the JSON constructor never sets it and the
     * cursor constructor copies column 1 unchecked.
     */
    private String file;
    private long timeStamp;

    /**
     * Columns are read by position: 0 rowId, 1 file, 2 model, 3 version, 4 fileSelect, 5 url, 6
     * timeStamp; a null in column 2, 3 or 5 throws, while a null file is accepted.
     */
    public FirmwareInfo(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        rowId = cursor.getLong(0);
        file = cursor.getString(1);
        String value = cursor.getString(2);
        Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(2)");
        model = value;
        value = cursor.getString(3);
        Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(3)");
        version = value;
        fileSelect = cursor.getInt(4);
        value = cursor.getString(5);
        Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(5)");
        url = value;
        timeStamp = cursor.getLong(6);
    }

    /**
     * Every string, file included, must be non-null; rowId stays 0 and timeStamp is the moment of
     * construction.
     */
    public FirmwareInfo(String model, String url, String version, int fileSelect, String file) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(file, "file");
        this.model = model;
        this.url = url;
        this.version = version;
        this.fileSelect = fileSelect;
        this.file = file;
        timeStamp = System.currentTimeMillis();
    }

    /**
     * getString throws JSONException when model, url or version is missing; file is left null, so
     * loadData returns null until setData is called.
     */
    public FirmwareInfo(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        String value = jsonObject.getString("model");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"model\")");
        model = value;
        value = jsonObject.getString("url");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"url\")");
        url = value;
        value = jsonObject.getString("version");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"version\")");
        version = value;
        if (jsonObject.has("file select")) {
            fileSelect = jsonObject.getInt("file select");
        }
        timeStamp = System.currentTimeMillis();
    }

    /**
     * Uses the default locale and time zone; toString passes a pattern with hh, which is the
     * 12-hour clock.
     */
    private final String formatTime(long timeInMillis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "Calendar.getInstance()");
        calendar.setTimeInMillis(timeInMillis);
        return formatter.format(calendar.getTime());
    }

    /**
     * Keys are the column names; rowId and data are not included.
     */
    public final ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("file", file);
        cv.put("model", model);
        cv.put("version", version);
        cv.put("file_select", fileSelect);
        cv.put("url", url);
        cv.put("time_stamp", timeStamp);
        return cv;
    }

    /**
     * Returns the cached bytes if present, null if there is neither cache nor file, and otherwise
     * decodes the file once, so later calls return the same array.
     */
    public final byte[] loadData() {
        if (data == null) {
            if (file == null) {
                return null;
            }

            BinaryCodec.Companion codec = BinaryCodec.Companion;
            Intrinsics.checkNotNull(file);
            data = codec.decode(file);
        }
        return data;
    }

    public final String getFile() {
        return file;
    }

    public final int getFileSelect() {
        return fileSelect;
    }

    /**
     * The file select index, as getFileSelect gives it.
     */
    public final int getFileIndex() {
        return fileSelect;
    }

    /**
     * The instanceof test alone already rejects null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FirmwareInfo)) {
            return false;
        }
        FirmwareInfo firmwareInfo = (FirmwareInfo)obj;

        // Two entries whose rowId, timeStamp or data differ still compare equal when these five
        // fields match.
        return Intrinsics.areEqual(firmwareInfo.file, file)
                && Intrinsics.areEqual(firmwareInfo.model, model)
                && Intrinsics.areEqual(firmwareInfo.version, version)
                && firmwareInfo.fileSelect == fileSelect
                && Intrinsics.areEqual(firmwareInfo.url, url);
    }

    public final String getModel() {
        return model;
    }

    public final String getUrl() {
        return url;
    }

    public final long getRowId() {
        return rowId;
    }

    /**
     * Mixes the same five fields as equals with the usual 31 multiplier, so equal entries hash
     * alike; a null file adds 0, while model, url and version are never null after any
     * constructor.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + model.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + fileSelect;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }

    public final String getVersion() {
        return version;
    }

    /**
     * Replaces any cached bytes; after this, loadData returns this array without reading the file.
     */
    public final void setData(byte[] _bin) {
        Intrinsics.checkNotNullParameter(_bin, "_bin");
        data = _bin;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("model:");
        sb.append(model);
        sb.append(", url:");
        sb.append(url);
        sb.append(", version:");
        sb.append(version);
        sb.append(", fileSelect:");
        sb.append(fileSelect);
        sb.append(", file:");
        sb.append(file);
        sb.append(", timeStamp:");
        // The time is formatted with formatTime, on a 12-hour clock with milliseconds.
        sb.append(formatTime(timeStamp, "dd/MM/yyyy hh:mm:ss.SSS"));
        return sb.toString();
    }
}
