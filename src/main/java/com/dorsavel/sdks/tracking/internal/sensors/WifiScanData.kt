package com.dorsavel.sdks.tracking.internal.sensors

/**
 * One access point of a scan; level is the signal bar count (0-4), rssi the raw dBm value.
 */
internal data class WifiScanData(
    val bssid: String,
    val ssid: String,
    val rssi: Int,
    val frequency: Int,
    val capabilities: String,
    val channelWidth: Int,
    val centerFreq0: Int,
    val centerFreq1: Int,
    val is80211mcResponder: Boolean,
    val timestamp: Long,
    val isPasspointNetwork: Boolean,
    val operatorFriendlyName: String?,
    val venueName: String?,
    val level: Int
)
