package com.pelvetia.acetech.device2;

import android.content.Context;

import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//Holds the known devices and the connected one

public class DeviceManager {
    private static DeviceManager instance;
    List<DeviceConnection> devices = new ArrayList<>();
    private DeviceConnection connectedDevice = null;
    private Context context;

    private DeviceManager(Context context){
        this.context = context;
    }

    /**
     * Returns the instance of this singleton
     * @return the singleton instance
     */
    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }
    //adds the device to the list unless one with the same name is already there
    public void addDevice(DeviceConnection device){
        for(DeviceConnection d : this.devices){
            if (d.getName().equals(device.getName())){
                return;
            }
        }
        this.devices.add(device);
    }
    /**
     * An empty list reports DISCONNECTED. Otherwise n must be a valid index or get throws.
     */
    public ConnectionState getStatus(int n){
        if (this.devices.size()==0){
            return ConnectionState.DISCONNECTED;
        }else{
            return this.devices.get(n).getConnectionState();
        }
    }
    public DeviceConnection getCurrentDevice() {
        return connectedDevice;
    }

    /**
     * Returns null only for an empty list; an out-of-range n throws.
     */
    public DeviceConnection getDevice(int n){
        if (this.devices.size()==0){
            return null;
        }else{
            return this.devices.get(n);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect the manager.
     */
    public List<DeviceConnection> getDevices() {
        return devices;
    }

    public int getDeviceCount(){
        return this.devices.size();
    }
    //returns the index of the updated device, or -1 when a new device was added
    public int updateDevice(ScanResult value){

        String serial = value.getBleDevice().getMacAddress();
        for (int i=0; i< devices.size(); i=i+1){
            if (devices.get(i).getSessionId().equals(serial)){
                devices.get(i).updateScanResult(value);
                return i;
            }
        }
        // The new device is appended, so its index is getDeviceCount()-1 afterwards.
        devices.add(new DeviceConnection(value, context));
        return -1;
    }
    /**
     * Removes every device with this name, not just the first; removing through the iterator
     * avoids ConcurrentModificationException. Quotes are dropped, as DeviceConnection drops them
     * from its name, so the quoted SSID Android gives matches its Wi-Fi device.
     */
    public void removeDevice(String name){
        Iterator<DeviceConnection> iter = this.devices.iterator();
        while(iter.hasNext()){
            if (iter.next().getName().equals(name.replace("\"", ""))){
                iter.remove();
            }
        }
    }

    public void removeWifiDevices() {
        Iterator<DeviceConnection> iter = this.devices.iterator();
        while(iter.hasNext()){
            if (iter.next().getConnectionType() == ConnectionType.Wifi){
                iter.remove();
            }
        }
    }

    /**
     * Removing devices does not clear this, so callers must reset it themselves.
     */
    public void setCurrentDevice(DeviceConnection connectedDevice) {
        this.connectedDevice = connectedDevice;
    }
}
