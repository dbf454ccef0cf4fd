/*
 * Bundles body bytes with an original size and a format string; data-class equality compares the
 * array by reference, not content.
 */
package com.dorsavel.sdks.tracking.internal.network

internal data class PreparedBody(
    val blob: ByteArray,
    val originalSize: Int,
    val format: String,
)
