/*
 * Holds one BLE scan result as an immutable record: two timestamps, signal strength and advertised
 * data.
 */
package com.dorsavel.sdks.tracking.internal.sensors

internal data class BleScanData(
    val wallClockTimestamp: Double,
    val monotonicTimestamp: Double,
    val deviceId: String,
    val name: String?,
    val rssi: Int,
    val txPower: Int?,
    val serviceUuids: String,
    val manufacturerData: String?,
    val isConnectable: Boolean,
)
