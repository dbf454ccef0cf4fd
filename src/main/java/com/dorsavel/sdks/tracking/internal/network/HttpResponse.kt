package com.dorsavel.sdks.tracking.internal.network

/**
 * Response returned by an [HttpTransport].
 */
internal data class HttpResponse(
    val code: Int,
    val body: String?,
    val retryAfterMs: Long? = null,
)
