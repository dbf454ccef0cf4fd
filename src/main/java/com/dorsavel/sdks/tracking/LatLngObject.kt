package com.dorsavel.sdks.tracking

import kotlinx.serialization.Serializable

/**
 * A latitude/longitude pair in degrees, sent as a new session's coordinates.
 */
@Serializable
data class LatLngObject(
    val latitude: Double,
    val longitude: Double
)
