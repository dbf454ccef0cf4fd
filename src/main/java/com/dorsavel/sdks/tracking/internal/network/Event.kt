/*
 * Kotlinx-serializable event record pairing a name with a Double timestamp.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
internal data class Event(
    val name: String,
    val timestamp: Double,
)
