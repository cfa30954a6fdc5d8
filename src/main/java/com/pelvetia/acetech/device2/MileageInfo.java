package com.pelvetia.acetech.device2;

/**
 * One target's entry in a MileageInfos report: the target id, its mileage since the last clear
 * (compared with the odo threshold) and the maximum it is shown against (the report's abs figure).
 */
public final class MileageInfo {
    private final int targetId;
    private final int mileage;
    private final int maxDistance;

    public MileageInfo(int targetId, int mileage, int maxDistance) {
        this.targetId = targetId;
        this.mileage = mileage;
        this.maxDistance = maxDistance;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getMileage() {
        return mileage;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    @Override
    public String toString() {
        return "MileageInfo> targetId:" + targetId + ", mileage:" + mileage + ", maxDistance:" + maxDistance;
    }
}
