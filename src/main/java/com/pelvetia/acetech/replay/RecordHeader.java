/*
 * Reads a replay record header from a byte array: a 16-bit index from bytes 3–4, a time in seconds
 * from 5–8 and a bullet count from 9–12. arr therefore needs at least 13 bytes.
 */
package com.pelvetia.acetech.replay;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordHeader
{
    private int time;
    private int bulletCount;
    public int index;

    public RecordHeader(byte[] arr)
    {
        // Fields are stored little-endian, so the bytes are reversed before reading
        index = ByteBuffer.wrap(new byte[]{arr[4], arr[3]}).getShort();
        time = ByteBuffer.wrap(new byte[]{arr[8], arr[7], arr[6], arr[5]}).getInt();
        bulletCount = ByteBuffer.wrap(new byte[]{arr[12], arr[11], arr[10], arr[9]}).getInt();
    }

    public int getBulletCount()
    {
        return bulletCount;
    }

    public String formatDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Multiplying by 1000L widens to long before the product, so the millisecond value cannot
        // overflow int; the date uses the default time zone.
        return sdf.format(new Date(time * 1000L));
    }

    public String toString()
    {
        return "index:" + index + ", time:" + time + ", bulletCount:" + bulletCount;
    }
}
