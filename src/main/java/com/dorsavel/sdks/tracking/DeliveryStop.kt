/*
 * Describes one delivery stop with coordinates and an optional radius, customer and driver, for
 * serialization.
 */
package com.dorsavel.sdks.tracking

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so input that lacks them still decodes.
 */
@Serializable
data class DeliveryStop(
    val deliveryId: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double? = null,
    val customerId: String? = null,
    val driverId: String? = null
)
