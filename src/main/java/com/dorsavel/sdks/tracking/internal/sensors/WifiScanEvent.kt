package com.dorsavel.sdks.tracking.internal.sensors

/**
 * One Wi-Fi scan: its access points with the scan-level fields; scanTimestamp is epoch ms.
 */
internal data class WifiScanEvent(
    val scanResults: List<WifiScanData>,
    val scanTimestamp: Long,
    val scanDurationMs: Long,
    val isSuccessful: Boolean,
    val totalApsFound: Int,
    val deviceWifiEnabled: Boolean
)
