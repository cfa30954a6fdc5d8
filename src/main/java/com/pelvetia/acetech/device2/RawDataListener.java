/*
 * Callback that receives an unparsed byte frame.
 */
package com.pelvetia.acetech.device2;

public interface RawDataListener {
    void onRawData(byte[] rawData);
}
