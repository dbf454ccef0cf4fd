/*
 * Kotlinx-serializable start options pairing a localize flag with a position string.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DorsaVelStartOptions(
    val localize: Boolean,
    val localizePosition: String,
)
