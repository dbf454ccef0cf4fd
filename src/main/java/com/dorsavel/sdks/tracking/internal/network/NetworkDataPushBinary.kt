package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.SDKLogger

import java.util.UUID

/**
 * Sends a dataPush using DSDP binary format with deflate compression.
 *
 * Wire format: DEFLATE(DSDP binary)
 * - Content-Type: application/x-dsdp
 * - Content-Encoding: deflate
 * - X-DorsaVel-Payload-Version: 3
 *
 * Returns the response body on success, or null to fall back to JSON.
 */
private suspend fun Network.dataPushBinaryRequest(
    data: BatchData,
    sessionUUIDs: List<UUID>,
    route: String,
    idempotencyKey: String?,
): String? {
    // The raw size is kept to log the compression ratio.
    val rawBinary = DSDPEncoder.encode(data, sessionUUIDs)
    val compressed = compressBytes(rawBinary)

    // Ratio example: 12000 raw bytes deflated to 3000 logs "4.0x".
    SDKLogger.i("Network", "Binary dataPush: raw=${rawBinary.size}B deflate=${compressed.size}B ratio=${"%.1f".format(rawBinary.size.toDouble() / compressed.size)}x")

    // The compressed=true query flag goes with the deflate Content-Encoding header.
    val url = baseUrl + route + "?compressed=true"
    val headers = buildMap {
        put("Content-Type", "application/x-dsdp")
        put("Content-Encoding", "deflate")
        put("X-DorsaVel-Payload-Version", "3")
        put("Authorization", "Bearer $apiKey")
        // A null or empty key sends no Idempotency-Key header.
        if (!idempotencyKey.isNullOrEmpty()) put("Idempotency-Key", idempotencyKey)
    }

    return try {
        val resp = dataTransport.execute(
            HttpRequest(method = "PATCH", url = url, headers = headers, body = compressed),
        )
        // Counted once any response arrives, whatever its status, but not when the transport
        // throws.
        totalDataSent += compressed.size.toLong()
        SDKLogger.d("Network", "[PATCH] $route (binary) - HTTP ${resp.code}")

        // Every non-2xx status returns null so the caller resends the batch as JSON.
        when (resp.code) {
            in 200..299 -> {
                resp.body
            }
            in 400..499 -> {
                SDKLogger.w("Network", "[PATCH] $route (binary) - client error ${resp.code} body=${resp.body}, falling back to JSON")
                null // fall back to JSON
            }
            else -> {
                SDKLogger.w("Network", "[PATCH] $route (binary) - server ${resp.code}, falling back to JSON")
                null // fall back to JSON
            }
        }
    } catch (e: Exception) {
        // Transport failures also return null, taking the JSON fallback path.
        SDKLogger.w("Network", "[PATCH] $route (binary) - transport error: ${e.message}")
        null // fall back to JSON
    }
}
