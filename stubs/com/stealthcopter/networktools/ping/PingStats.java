package com.stealthcopter.networktools.ping;

/** Stand-in for AndroidNetworkTools' PingStats: totals of a run of pings. */
public class PingStats {
    private final long noPings;
    private final long packetsLost;

    public PingStats(long noPings, long packetsLost) {
        this.noPings = noPings;
        this.packetsLost = packetsLost;
    }

    public long getNoPings() {
        return noPings;
    }

    public long getPacketsLost() {
        return packetsLost;
    }
}
