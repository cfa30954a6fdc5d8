package com.pelvetia.acetech.device2;

/**
 * One target's entry in a MileageInfos report: the target id, its mileage since the last clear
 * (compared with the odo threshold) and the absolute figure it is shown against.
 */
public final class MileageInfo {
    private final int targetId;
    private final int mileage;
    private final int abs;

    public MileageInfo(int targetId, int mileage, int abs) {
        this.targetId = targetId;
        this.mileage = mileage;
        this.abs = abs;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getMileage() {
        return mileage;
    }

    public int getMaxDistance() {
        return abs;
    }

    @Override
    public String toString() {
        return "MileageInfo> targetId:" + targetId + ", mileage:" + mileage + ", abs:" + abs;
    }
}
