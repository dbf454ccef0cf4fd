/*
 * Holds a request body for kotlinx serialization: five required strings plus optional metadata,
 * coordinates and identifiers.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.LatLngObject
import com.dorsavel.sdks.tracking.internal.DeviceMetadata
import kotlinx.serialization.Serializable

/**
 * The null defaults let callers omit the optional fields, and decoding fills in null for absent
 * keys.
 */
@Serializable
data class NewSessionBodyInput(
    val address: String,
    val device: String,
    val uuid: String,
    val clientSessionId: String,
    val sdkVersion: String,
    val metadata: DeviceMetadata? = null,
    val coordinates: LatLngObject? = null,
    val group: String? = null,
    val customerId: String? = null,
    val driverId: String? = null,
)
