package com.pelvetia.acetech.itarget;

/**
 * 射擊紀錄
 */
public final class ShotRecord {
    /**
     * Mutable holder. Hits has no setter, so it is fixed once the record is constructed.
     */
    private int score;
    private int misses;
    private int hits;
    private int ammo;
    private boolean finished;
    private int timeLeft;

    /**
     * ShotRecord
     *
     * @param hits     hits
     * @param misses   misses
     * @param ammo     ammo
     * @param score    score
     * @param timeLeft timeLeft
     * @param finished finished
     */
    public ShotRecord(int hits, int misses, int ammo, int score, int timeLeft, boolean finished) {
        // The constructor takes hits, misses, ammo and score in that order, not in field order, so
        // positional callers must follow the parameter list.
        this.hits = hits;
        this.misses = misses;
        this.ammo = ammo;
        this.score = score;
        this.timeLeft = timeLeft;
        this.finished = finished;
    }

    /**
     * getScore
     *
     * @return score
     */
    public final int getScore() {
        return score;
    }

    /**
     * getMisses
     *
     * @return misses
     */
    public final int getMisses() {
        return misses;
    }

    /**
     * getHits
     *
     * @return hits
     */
    public final int getHits() {
        return hits;
    }

    /**
     * getAmmo
     *
     * @return ammo
     */
    public final int getAmmo() {
        return ammo;
    }

    /**
     * isFinished
     *
     * @return finished
     */
    public final boolean isFinished() {
        return finished;
    }

    public final int getTimeLeft() {
        return timeLeft;
    }

    /**
     * setScore
     *
     * @param score score
     */
    public final void setScore(int score) {
        this.score = score;
    }


    /**
     * setMisses
     *
     * @param misses misses
     */
    public final void setMisses(int misses) {
        this.misses = misses;
    }

    /**
     * setAmmo
     *
     * @param ammo ammo
     */
    public final void setAmmo(int ammo) {
        this.ammo = ammo;
    }

    /**
     * setFinished
     *
     * @param finished finished
     */
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * setTimeLeft
     *
     * @param timeLeft timeLeft
     */
    public final void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }
}
