package com.pelvetia.acetech.wifi;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable holder; ssid and gatewayIp go through checkNotNullParameter with their field names before they are
 * stored.
 */
public final class WifiInfo2 {
    private final boolean connected; //wifi连接状态
    private final String ssid; //wifi名称
    private final String gatewayIp; //wifi的ip

    public WifiInfo2(boolean connected, String ssid, String gatewayIp) {
        Intrinsics.checkNotNullParameter(ssid, "ssid");
        Intrinsics.checkNotNullParameter(gatewayIp, "gatewayIp");
        this.connected = connected;
        this.ssid = ssid;
        this.gatewayIp = gatewayIp;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public boolean isInternetAvailable() {
        return connected;
    }

    public String getSsid() {
        return ssid;
    }
}
