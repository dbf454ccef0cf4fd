/*
 * Serializable body holding a single userID string for kotlinx.serialization encoding.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
internal data class UserIDBodyInput(
    val userID: String,
)
