package com.dorsavel.sdks.tracking

/** Per-axis view of one live vector stream: rings oldest→newest and the latest sample of each axis. */
data class LiveAxisSnapshot(
    val x: FloatArray,
    val y: FloatArray,
    val z: FloatArray,
    val latestX: Double?,
    val latestY: Double?,
    val latestZ: Double?,
)
