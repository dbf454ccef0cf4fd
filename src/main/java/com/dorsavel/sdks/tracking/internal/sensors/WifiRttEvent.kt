/*
 * Groups one request timestamp with a list of Wi-Fi RTT result data.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class WifiRttEvent(
    val requestTimestamp: Long,
    val results: List<WifiRttResultData>
)
