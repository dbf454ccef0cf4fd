/*
 * Holds BLE scan settings as a serializable data class; when it is decoded with
 * kotlinx.serialization, any field missing from the input takes its constructor default.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BleConfiguration(
  val enabled: Boolean = false,
  val scanMode: Int = 2,
  val reportDelayMs: Long = 0L,
  val callbackType: Int = 1,
  val matchMode: Int = 1,
  val numOfMatches: Int = 3,
  val legacyOnly: Boolean = true,
  val restartIntervalMs: Long = 25 * 60 * 1000L,
  val serviceUuids: List<String> = emptyList(),
  val manufacturerIds: List<Int> = emptyList(),
  val cycleScannerEnabled: Boolean = false,
  val cycleIntervalMs: Long = 10_000L
) {
  companion object {
    /**
     * A single shared instance with every field at its default, for example restartIntervalMs of
     * 25 × 60 × 1000 = 1,500,000 ms.
     */
    val default = BleConfiguration()
  }
}
