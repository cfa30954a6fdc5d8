/*
 * Decodes a target system status frame into counts of fixed targets, moving targets, coin devices,
 * scoreboard and itracer parts. The constructor logs the frame, then picks one of two layouts from
 * bytes 0 and 1. The getters return the decoded values, and getTotalTargetNumber and hasItracer
 * derive results from them.
 */
package com.pelvetia.acetech.device2;

import android.util.Log;

import com.pelvetia.acetech.util.StatsUtils;

import java.util.Stack;

public final class TargetSystemStatus{
    private int targetNumber;
    private int movingTargetNumber;
    private int coinDeviceNumber;
    private Stack<Integer> movingTargets;
    private int scoreBoard;
    private int itracerUnit;
    private int itracerScu;

    public TargetSystemStatus(byte[] byteArray){
        movingTargets =  new Stack<>();
        // Reads bytes 0 and 1 before any branch, so the frame must be at least 2 bytes long.
        Log.d("OnLineStatus", StatsUtils.toHexString(byteArray) +
                ", 0:" + ByteUtils.toUnsignedInt( byteArray[0]) +
                ", 1:" + ByteUtils.toUnsignedInt( byteArray[1]));
        // In this layout, bytes 3 to 7 give scoreBoard, targetNumber, movingTargetNumber,
        // itracerUnit and itracerScu. coinDeviceNumber stays 0 and movingTargets stays empty.
        if ( ByteUtils.toUnsignedInt( byteArray[0] ) == 0xaa &&  ByteUtils.toUnsignedInt(byteArray[1]) == 9) {
            scoreBoard = byteArray[3];
            targetNumber = byteArray[4];
            movingTargetNumber = byteArray[5];
            itracerUnit = byteArray[6];
            itracerScu = byteArray[7];
        } else {
            // Other layout: bytes 1 to 3 give the counts, the itracer fields stay 0 so hasItracer
            // is false, and scoreBoard stays 0.
            targetNumber = byteArray[1];
            movingTargetNumber = byteArray[2];
            coinDeviceNumber = byteArray[3];
            // movingTargetNumber is assigned above before this loop reads it as the bound. For
            // example, [x, 3, 2, 1, 7, 8] gives 3 targets, 2 moving targets, 1 coin device and a
            // stack of [7, 8].
            for (int i=4; i<4+getMovingTargetNumber(); i++)
                movingTargets.add((int) byteArray[i]);

        }
    }
    public int getCoinDeviceNumber(){
        return coinDeviceNumber;
    }
    public int getTargetNumber(){
        return targetNumber;
    }
    /**
     * Both itracer counts must be positive; a signed byte at or above 0x80 reads as negative and
     * counts as absent.
     */
    public boolean hasItracer(){
        return itracerUnit>0 && itracerScu>0;
    }

    public int getItracerScu() {
        return itracerScu;
    }

    public int getItracerUnit() {
        return itracerUnit;
    }

    public Stack<Integer> getMovingTargets() {
        return movingTargets;
    }

    public int getMovingTargetNumber() {
        return movingTargetNumber;
    }

    public int getScoreBoard() {
        return scoreBoard;
    }

    /**
     * Adds the fixed and moving target counts; for the example frame above, 3 + 2 = 5.
     */
    public int getTotalTargetNumber(){
        return getTargetNumber() + getMovingTargetNumber();
    }

    @Override
    public String toString() {
        return "TargetSystemStatus> targetNumber:" + getTargetNumber() + ", " +
                        "movingTargetNumber:" + getMovingTargetNumber() + ", " +
                        "coinDeviceNumber:" + getCoinDeviceNumber() + ", " +
                        "scoreBoard:" + getScoreBoard() + ", " +
                        "itracerUnit:" + getItracerUnit() + ", " +
                        "itracerSCU:" + getItracerScu() + ", " +
                        "totalTargetNumber:" + getTotalTargetNumber();
    }
}
