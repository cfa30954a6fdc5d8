package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;

/**
 * Stand-in for AndroidNetworkTools' Ping: pings an address on a
 * background thread (InetAddress.isReachable) a number of times, or without end when times is 0,
 * and reports each result, any error and the totals to a PingListener.
 */
public class Ping {
    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);

        void onError(Exception e);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int delayMillis = 1000;
    private int times = 1;
    private volatile boolean cancelled;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }

    /** 0 pings until cancelled. */
    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    public void cancel() {
        cancelled = true;
    }

    public Ping doPing(final PingListener listener) {
        new Thread(() -> {
            long pings = 0;
            long lost = 0;
            try {
                InetAddress host = InetAddress.getByName(address);
                while (!cancelled && (times == 0 || pings < times)) {
                    long start = System.nanoTime();
                    // Only InetAddress.isReachable is tried in this stub; AndroidNetworkTools
                    // first runs the system ping command and falls back to isReachable when that
                    // fails.
                    boolean reachable = host.isReachable(timeOutMillis);
                    pings++;
                    if (!reachable) {
                        lost++;
                    }
                    if (cancelled) {
                        break;
                    }
                    listener.onResult(new PingResult(reachable, (System.nanoTime() - start) / 1e6f));
                    if (times == 0 || pings < times) {
                        Thread.sleep(delayMillis);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                listener.onError(e);
                return;
            }
            listener.onFinished(new PingStats(pings, lost));
        }, "Ping " + address).start();
        return this;
    }
}
