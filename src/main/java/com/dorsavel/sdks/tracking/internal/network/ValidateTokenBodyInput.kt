/*
 * Serializable body holding a single type string for kotlinx.serialization encoding.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidateTokenBodyInput(
    val type: String,
)
