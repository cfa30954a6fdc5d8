/*
 * Records how many bytes a write reported, for logging through toString.
 */
package com.pelvetia.acetech.device2;

public final class WriteResult {
    private int writtenLength;
    public WriteResult(int writtenLength) {
        this.writtenLength = writtenLength;

    }

    @Override
	public String toString(){
        return "WriteComplete> " +
                "dataWriteLen:" + writtenLength;
    }
}
