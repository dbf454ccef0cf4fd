package com.dorsavel.sdks.tracking.internal.sensors

/**
 * One peer's RTT ranging result; the measurement fields are null unless status is success.
 */
data class WifiRttResultData(
    val bssid: String,
    val status: Int,
    val distanceMm: Int?,
    val distanceStdDevMm: Int?,
    val rssi: Int?,
    val numAttemptedMeasurements: Int?,
    val numSuccessfulMeasurements: Int?,
    val rangingTimestampMs: Long?
)
