package com.dorsavel.sdks.tracking

/** A point-in-time view of one live stream. */
data class LiveStreamSnapshot(
    val stream: String,
    val count: Long,
    val rateHz: Double,          // samples recorded in the last ~1 s, i.e. an approx sample rate
    val lastAgeMs: Long,         // ms since the most recent sample (-1 if none)
    val latest: Double?,         // most recent value (null if none)
    val recent: FloatArray,      // up to 128 most-recent values, oldest→newest
)
