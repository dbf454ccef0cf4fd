package com.dorsavel.sdks.tracking.internal.sensors

/** Per-step timestamp emission. */
data class StepDetectorData(
    val sensorTimestamp: Double,
    val wallClockTimestamp: Double,
)
