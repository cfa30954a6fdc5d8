package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/** Stand-in for AndroidNetworkTools' PingResult: one ping's outcome. */
public class PingResult {
    public final InetAddress ia;
    public final boolean isReachable;
    private final float timeTaken;

    public PingResult(InetAddress ia, boolean isReachable, float timeTaken) {
        this.ia = ia;
        this.isReachable = isReachable;
        this.timeTaken = timeTaken;
    }

    /** Milliseconds the ping took. */
    public float getTimeTaken() {
        return timeTaken;
    }
}
