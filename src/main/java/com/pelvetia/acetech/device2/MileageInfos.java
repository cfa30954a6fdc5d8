/*
 * Decodes a mileage frame into MileageInfo entries. After one leading byte, the frame holds 9-byte
 * records, each made of an id byte and two 4-byte little-endian integers. Every value is logged as
 * it is decoded.
 */
package com.pelvetia.acetech.device2;

import android.util.Log;

import com.pelvetia.acetech.util.StatsUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class MileageInfos {
    public static final Companion Companion = new Companion();
    private final ArrayList<MileageInfo> mileages;

    public MileageInfos(byte[] byteArray) {
        mileages = new ArrayList<>();
        // Leftover bytes that do not fill a full record are ignored; for example, a 21-byte frame
        // gives (21 - 1) / 9 = 2 records.
        int numMileages = (byteArray.length - 1) / 9;
        for (int i = 0; i < numMileages; i++) {
            int id = (int) byteArray[1 + i * 9];
            // For the record at base b = 1 + 9i, bytes b+4 down to b+1 are reversed into
            // big-endian order, so little-endian 10 27 00 00 reads as 10000.
            byte[] mileageByte = {
                    byteArray[4 + i * 9 + 1],
                    byteArray[3 + i * 9 + 1],
                    byteArray[2 + i * 9 + 1],
                    byteArray[1 + i * 9 + 1]};

            Log.d("MileageInfos", "mileage bytes:" + StatsUtils.toHexString(mileageByte));
            ByteBuffer mileageBuffer = ByteBuffer.wrap(mileageByte);
            int mileage = mileageBuffer.getInt();
            Log.d("MileageInfos", "mileage int:" + mileage);

            // The same reversal is applied to bytes b+8 down to b+5 to get the second integer.
            byte[] absByte = {
                    byteArray[8 + i * 9 + 1],
                    byteArray[7 + i * 9 + 1],
                    byteArray[6 + i * 9 + 1],
                    byteArray[5 + i * 9 + 1]};
            Log.d("MileageInfos", "abs bytes:" + StatsUtils.toHexString(absByte));
            ByteBuffer absBuffer = ByteBuffer.wrap(absByte);
            int abs = absBuffer.getInt();
            Log.d("MileageInfos", "abs int:" + abs);

            mileages.add(new MileageInfo(id, mileage, abs));
        }
    }

    public ArrayList<MileageInfo> getMileages() {
        return mileages;
    }

    /**
     * Empty holder with a private constructor; it is reached only through the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
