/*
 * The two transports a device connection can use: Ble or Wifi.
 */
package com.pelvetia.acetech.device2;

public enum ConnectionType {
    Ble, Wifi;
    private ConnectionType(){

    }
}
