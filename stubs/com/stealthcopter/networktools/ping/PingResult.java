package com.stealthcopter.networktools.ping;

/** Stand-in for AndroidNetworkTools' PingResult: one ping's outcome. */
public class PingResult {
    public final boolean isReachable;
    private final float timeTaken;

    public PingResult(boolean isReachable, float timeTaken) {
        this.isReachable = isReachable;
        this.timeTaken = timeTaken;
    }

    /** Milliseconds the ping took. */
    public float getTimeTaken() {
        return timeTaken;
    }
}
