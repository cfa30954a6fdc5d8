/*
 * Reads a target id from byte 3 of a frame.
 */
package com.pelvetia.acetech.device2;

public final class SetTargetId {
    private int targetId;

    public SetTargetId(byte[] byteArray){
        targetId = -1;
        // Read as a signed byte, so values from 0x80 to 0xFF become negative.
        targetId = byteArray[3];
    }

    public int getTargetId() {
        return targetId;
    }

    @Override
    public String toString(){
        return "SetTargetId> " + targetId;
    }
}
