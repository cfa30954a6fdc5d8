/*
 * Immutable snapshot of one game's state: its GameMode and its hit, miss, bad, score and time
 * counts. All fields are final and set once in the constructor, and the getters return them
 * unchanged. toString prints every field in constructor order for logging.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.itarget.GameMode;

public final class GameStatusReport {
    private final GameMode gameMode;
    private final int hit;
    private final int miss;
    private final int bad;
    private final int score;
    private final int time;
    public GameStatusReport(GameMode gameMode,
                    int hit,
                    int miss,
                    int bad,
                    int score,
                    int time) {
       this.gameMode = gameMode;
       this.hit = hit;
       this.miss = miss;
       this.bad = bad;
       this.score = score;
       this.time = time;
    }

    public int getBad() {
        return bad;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public int getHit() {
        return hit;
    }

    public int getMiss() {
        return miss;
    }

    public int getScore() {
        return score;
    }

    public int getTime() {
        return time;
    }

    /**
     * Uses the getters, so the output always matches what callers read.
     */
    @Override
    public String toString() {
        return "GameStatusReport> " +
                "gameMode:" + getGameMode() + ", " +
                "hit:" + getHit() + ", " +
                "miss:" + getMiss() + ", " +
                "bad:" + getBad() + ", " +
                "score:" + getScore() + ", " +
                "time:" + getTime();
    }
}
