/*
 * Carries one message string, which kotlinx.serialization can encode and decode through its
 * generated serializer.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
data class ValidateTokenResponse(val message: String)
