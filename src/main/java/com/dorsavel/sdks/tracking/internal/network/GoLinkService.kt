/*
 * Builds a query URL for the link endpoint and fetches a shareable link from it with a blocking
 * HttpURLConnection run on the IO dispatcher. generateLink rejects an empty key and hands URL
 * assembly to buildUrl, which percent-encodes each value through encodeQueryValue. It then sends a
 * GET with a bearer header and either reads "link" from the JSON body or throws ApiException with
 * the status and a message taken from the body. appendEmbed adds an embed parameter to a returned
 * link, and configuredGoApiKey is shared mutable state marked volatile.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Standalone `GET /v1/link/go` client that builds a shareable tracking link.
 *
 * - [configuredGoApiKey]: API key that callers can store here ahead of
 *   calling [GoLinkService.generateLink].
 */
internal object GoLinkService {

    const val DEFAULT_LINK_API = "https://api.core.doorstep.ai"

    /**
     * Volatile makes a write from one thread visible to readers on other threads, but does not
     * make a read-then-write sequence atomic.
     */
    @Volatile
    var configuredGoApiKey: String? = null

    /** Result from `/v1/link/go`. */
    data class Response(val link: String)

    /**
     * statusCode is 0 for the empty-key check, which runs before any request; otherwise it is the
     * HTTP status from the server.
     */
    class ApiException(val statusCode: Int, detail: String) :
        Exception("Link API $statusCode: $detail")

    suspend fun generateLink(
        linkAPI: String,
        address: String,
        apiKey: String,
        deliveryID: String? = null,
        baseMap: String? = null,
        parkingText: String? = null,
        markerColor: String? = null,
        polygonColor: String? = null,
        parkingColor: String? = null,
    ): Response = withContext(Dispatchers.IO) {
        /**
         * Fails before any URL or network work, and the status 0 keeps this case apart from any
         * real HTTP code.
         */
        if (apiKey.isEmpty()) throw ApiException(0, "API key is empty")
        val requestUrl = buildUrl(
            linkAPI = linkAPI,
            address = address,
            deliveryID = deliveryID,
            baseMap = baseMap,
            parkingText = parkingText,
            markerColor = markerColor,
            polygonColor = polygonColor,
            parkingColor = parkingColor,
        )

        /**
         * Start time for the elapsed milliseconds logged on both the success and failure paths.
         */
        val started = System.currentTimeMillis()
        SDKLogger.d(TAG, "GET $requestUrl")

        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000

            // Reading responseCode sends the request, so the header and timeouts must be set
            // before this line to take effect.
            val code = connection.responseCode
            // Non-2xx bodies arrive on errorStream, which may be null; the safe calls below then
            // yield an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val elapsed = System.currentTimeMillis() - started

            if (code !in 200..299) {
                // Prefers a non-empty JSON "message" field; a body that is not JSON or lacks it
                // falls back to the raw text, or "no response body" when empty. For example, a 401
                // with {"message":"bad key"} throws "Link API 401: bad key".
                val message = try {
                    JSONObject(body).optString("message")
                        .takeIf { it.isNotEmpty() }
                } catch (_: Throwable) {
                    null
                } ?: body.ifEmpty { "no response body" }
                SDKLogger.e(TAG, "$code $requestUrl (${elapsed}ms): $message")
                throw ApiException(code, message)
            }

            SDKLogger.d(TAG, "$code $requestUrl (${elapsed}ms)")
            // getString throws JSONException when "link" is absent, so a 2xx response without it
            // fails instead of returning an empty link.
            val link = JSONObject(body).getString("link")
            Response(link = link)
        } finally {
            // Runs on success and on every exception thrown inside the try, so the connection is
            // always disconnected.
            connection.disconnect()
        }
    }

    fun buildUrl(
        linkAPI: String,
        address: String,
        deliveryID: String? = null,
        baseMap: String? = null,
        parkingText: String? = null,
        markerColor: String? = null,
        polygonColor: String? = null,
        parkingColor: String? = null,
    ): String {
        // Trimming trailing slashes keeps a base ending in one or more slashes from producing a
        // double slash before /v1/link/go.
        val sb = StringBuilder(linkAPI.trimEnd('/')).append("/v1/link/go")
        var first = true
        // The first call writes '?' and every later call writes '&'; address is always appended
        // first, so it always takes the '?'.
        fun append(name: String, value: String) {
            sb.append(if (first) '?' else '&')
            first = false
            sb.append(name).append('=').append(encodeQueryValue(value))
        }

        append("address", address)
        if (deliveryID != null) append("deliveryID", deliveryID)
        if (baseMap != null) {
            // Matching ignores case, so "Satellite" sends satellite=true; each map mode is sent as
            // its own boolean flag.
            when (baseMap.lowercase()) {
                "satellite" -> append("satellite", "true")
                "dark" -> append("dark", "true")
                "light" -> append("light", "true")
                // Any other value adds no map parameter.
            }
        }
        // Unlike the colour parameters, an empty parkingText is dropped entirely, while an empty
        // colour is still sent with an empty value.
        if (!parkingText.isNullOrEmpty()) append("parkingText", parkingText)
        // removePrefix strips only one leading '#', so "#FF0000" is sent as markerColor=FF0000.
        if (markerColor != null) append("markerColor", markerColor.removePrefix("#"))
        if (polygonColor != null) append("polygonColor", polygonColor.removePrefix("#"))
        if (parkingColor != null) append("parkingColor", parkingColor.removePrefix("#"))
        return sb.toString()
    }

    /**
     * Append `embed=<mode>` to a link returned by [generateLink].
     */
    fun appendEmbed(link: String, mode: String): String {
        // Uses '&' when the link already has a query; mode is inserted as given, without
        // percent-encoding.
        val separator = if (link.contains('?')) '&' else '?'
        return "$link${separator}embed=$mode"
    }

    /**
     * `URLEncoder` encodes spaces as `+`; emit them as `%20` instead.
     */
    private fun encodeQueryValue(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private const val TAG = "GoLinkService"
}
