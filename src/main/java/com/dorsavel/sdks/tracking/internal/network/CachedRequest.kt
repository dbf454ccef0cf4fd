package com.dorsavel.sdks.tracking.internal.network

/**
 * A request kept for a later send by [FlushWorker]. ByteArray equality in data classes is by
 * reference, so equal bodies don't make equal requests.
 */
data class CachedRequest(
    val method: String,
    val route: String,
    val jsonData: ByteArray,
    val retryCount: Int = 0,
    val isCompressed: Boolean = false,
)
