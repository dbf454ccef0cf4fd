/*
 * Holds one serializable log record whose level is written as an integer through
 * SDKLogLevelSerializer.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
data class SDKLogEntry(
    @Serializable(with = SDKLogLevelSerializer::class)
    val level: SDKLogLevel,
    val message: String,
    val timestamp: Double
)
