package com.pelvetia.acetech.itarget;

/**
 * 射擊紀錄
 */
public final class ShotRecord {
    /**
     * Mutable holder. Id has no setter, so it is fixed once the record is constructed.
     */
    private int maxDistance;
    private int percent;
    private int id;
    private int distance;
    private boolean selected;
    private int progress;

    /**
     * ShotRecord
     *
     * @param id          id
     * @param percent     percent
     * @param distance    distance
     * @param maxDistance maxDistance
     * @param progress    progress
     * @param selected    selected
     */
    public ShotRecord(int id, int percent, int distance, int maxDistance, int progress, boolean selected) {
        // The constructor takes id, percent, distance and maxDistance in that order, not in field order, so
        // positional callers must follow the parameter list.
        this.id = id;
        this.percent = percent;
        this.distance = distance;
        this.maxDistance = maxDistance;
        this.progress = progress;
        this.selected = selected;
    }

    /**
     * getMaxDistance
     *
     * @return maxDistance
     */
    public final int getMaxDistance() {
        return maxDistance;
    }

    /**
     * getPercent
     *
     * @return percent
     */
    public final int getPercent() {
        return percent;
    }

    /**
     * getId
     *
     * @return id
     */
    public final int getId() {
        return id;
    }

    /**
     * getDistance
     *
     * @return distance
     */
    public final int getDistance() {
        return distance;
    }

    /**
     * getSelected
     *
     * @return selected
     */
    public final boolean getSelected() {
        return selected;
    }

    public final int getProgress() {
        return progress;
    }

    /**
     * setMaxDistance
     *
     * @param maxDistance maxDistance
     */
    public final void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }


    /**
     * setPercent
     *
     * @param percent percent
     */
    public final void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * setDistance
     *
     * @param distance distance
     */
    public final void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * setSelected
     *
     * @param selected selected
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * setProgress
     *
     * @param progress progress
     */
    public final void setProgress(int progress) {
        this.progress = progress;
    }
}
