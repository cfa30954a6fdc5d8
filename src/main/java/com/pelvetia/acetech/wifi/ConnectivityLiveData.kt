/*
 * Publishes network state as WifiInfo2 values built from a connected flag, the Wi-Fi SSID and the
 * DHCP gateway address. While the LiveData has active observers, it listens to the default network
 * through a ConnectivityManager callback on API 24 and above, or to connectivity broadcasts below
 * that. onInactive removes the same listener. Both paths use postValue, so updates may come from
 * any thread.
 */
package com.pelvetia.acetech.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.text.format.Formatter
import androidx.lifecycle.LiveData

class ConnectivityLiveData(private val context: Context) : LiveData<WifiInfo2>() {

    private lateinit var networkCallback : ConnectivityManager.NetworkCallback
    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Returns the SSID as WifiManager reports it, or an empty string when there is no connection
     * info or the SSID is empty.
     */
    private fun readWifiSsid() : String{
        val mWifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = mWifi.connectionInfo
        return if(wifiInfo != null && !TextUtils.isEmpty(wifiInfo.ssid)){
            wifiInfo.ssid
        }else{
            ""
        }
    }

    private fun readGatewayIp() : String{
        val mWifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // DhcpInfo holds the gateway as an int; Formatter turns it into a dotted IPv4 string.
        return Formatter.formatIpAddress(mWifi.dhcpInfo.gateway)
    }

    private fun createWifiReceiver() : BroadcastReceiver{
        return object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or extra counts as no connectivity, so the posted flag is
                // false.
                val noConnectivity = intent?.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) ?: true
                postValue(WifiInfo2(!noConnectivity, readWifiSsid(), readGatewayIp()))
            }
        }
    }

    private fun createNetworkCallback() : ConnectivityManager.NetworkCallback{
        return object : ConnectivityManager.NetworkCallback(){

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Connected is posted only when the network has the internet capability and is
                // validated; a network with internet that is not yet validated posts false.
                val noInternet = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val fullNetworkConnect =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                val gatewayIp = readGatewayIp()
                // Non-Wi-Fi transports post an empty SSID but still report the Wi-Fi gateway.
                val ssid = if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                    readWifiSsid()
                }else{
                    ""
                }
                postValue(WifiInfo2(!noInternet && fullNetworkConnect, ssid, gatewayIp))
            }

            override fun onLost(network: Network) {
                postValue(WifiInfo2(false, "", ""))
            }
        }
    }

    override fun onActive() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = createNetworkCallback()
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }else{
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            broadcastReceiver = createWifiReceiver()
            context.registerReceiver(broadcastReceiver, filter)
        }
    }

    /**
     * The lateinit fields are set in onActive, and LiveData calls onInactive only after onActive,
     * so whichever listener matches the API level is initialized here.
     */
    override fun onInactive() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }else{
            context.unregisterReceiver(broadcastReceiver)
        }
    }
}
