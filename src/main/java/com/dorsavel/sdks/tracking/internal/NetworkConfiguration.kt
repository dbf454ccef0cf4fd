/*
 * Serializable network settings holding the collection endpoint URI and an HTTP/3 flag;
 * resolvedUri normalises the stored URI.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class NetworkConfiguration(
    val uri: String = "https://collection.api.track.example",
    val http3Enabled: Boolean = false,
) {
    companion object {
        val default: NetworkConfiguration = NetworkConfiguration("https://collection.api.track.example")
    }

    val resolvedUri: String
        get() {
            val trimmed = uri.trim()
            val noTrailingSlash = if (trimmed.endsWith("/")) trimmed.dropLast(1) else trimmed
            // A blank uri or a lone "/" falls back to the default endpoint.
            return if (noTrailingSlash.isEmpty()) "https://collection.api.track.example" else noTrailingSlash
        }
}
