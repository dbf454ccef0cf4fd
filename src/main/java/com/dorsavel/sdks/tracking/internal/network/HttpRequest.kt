package com.dorsavel.sdks.tracking.internal.network

/**
 * Request handed to an [HttpTransport].
 */
internal data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val connectTimeoutMs: Int = 30_000,
    val readTimeoutMs: Int = 60_000,
)
