/*
 * Decodes an upgrade status frame into id/progress pairs, and reports whether every listed upgrade
 * has reached at least 100.
 */
package com.pelvetia.acetech.device2;

import java.util.ArrayList;

public final class UpgradeStatus {
    private ArrayList<UpgradeEntry> entries;

    public UpgradeStatus(byte[] byteArray){
        entries = new ArrayList<>();
        // Pairs start at byte 1 and use bytes 1+2i and 2+2i. The division reserves two bytes, so
        // for a length of 6 there are (6 - 2) / 2 = 2 pairs and the last byte is never read.
        int numEntries = (byteArray.length - 2) / 2;
        for (int i=0; i<numEntries; i++){
            entries.add(new UpgradeEntry((int) byteArray[1+i*2],
                            (int) byteArray[1+i*2+1]));
        }
    }

    public ArrayList<UpgradeEntry> getEntries(){
        return entries;
    }
    /**
     * Stops at the first progress below 100; an empty list counts as complete.
     */
    public boolean isComplete(){
        boolean isComplete = true;
        for (int i = 0; i < entries.size(); i++) {
            if(entries.get(i).getProgress() < 100){
                isComplete = false;
                break;
            }
        }
        return isComplete;
    }

    @Override
    public String toString() {
        String res = "UpgradeStatus>";
        for (int i = 0; i < entries.size(); i++) {
            res = res + String.valueOf(entries.get(i).getId()) +
                    "/" +  String.valueOf(entries.get(i).getProgress()) + " ";
        }
        return res;
    }
}
