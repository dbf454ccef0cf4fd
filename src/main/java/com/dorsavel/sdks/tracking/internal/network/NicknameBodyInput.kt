/*
 * Wraps one nickname string so kotlinx.serialization can encode and decode it.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

/**
 * Encodes as an object with one "nickname" key.
 */
@Serializable
data class NicknameBodyInput(val nickname: String)
