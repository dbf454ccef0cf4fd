package com.dorsavel.sdks.tracking

/** A device seen on a device stream, with its latest RSSI + age. [extra] holds additional key/value details. */
data class LiveDeviceEntry(
    val id: String,
    val label: String?,
    val rssi: Int,
    val ageMs: Long,
    val extra: Map<String, String>,
)
