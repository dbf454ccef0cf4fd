/*
 * Declares the contract for turning an HttpRequest into an HttpResponse, with shutdown as an
 * optional no-op hook. It also provides a helper that turns a Retry-After header into a delay in
 * milliseconds, suited to HttpResponse.retryAfterMs.
 */
package com.dorsavel.sdks.tracking.internal.network

import java.net.HttpURLConnection

internal interface HttpTransport {
    suspend fun execute(request: HttpRequest): HttpResponse

    fun shutdown() {}
}

/** Parse `Retry-After` (seconds or HTTP date) → milliseconds. Null if missing or unparseable. */
internal fun parseRetryAfterMs(conn: HttpURLConnection): Long? {
    val raw = conn.getHeaderField("Retry-After")?.trim()
    if (raw.isNullOrEmpty()) return null
    // Numeric form is taken as seconds: "120" gives 120000, and negative values clamp to 0.
    raw.toLongOrNull()?.let { return (it * 1000L).coerceAtLeast(0) }
    val dateMs = conn.getHeaderFieldDate("Retry-After", -1L)
    // A non-positive result, including the -1 default for an unparseable date, means no usable
    // delay.
    if (dateMs <= 0) return null
    // A date already in the past gives 0, meaning retry immediately.
    return (dateMs - System.currentTimeMillis()).coerceAtLeast(0)
}
