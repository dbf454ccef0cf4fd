/*
 * Pairs a flush attempt result with an optional retry delay, null by default, and a response flag.
 */
package com.dorsavel.sdks.tracking.internal.network

internal data class PreparedPushResult(
    val result: FlushAttemptResult,
    val retryAfterMs: Long? = null,
    val hadResponse: Boolean = false,
)
