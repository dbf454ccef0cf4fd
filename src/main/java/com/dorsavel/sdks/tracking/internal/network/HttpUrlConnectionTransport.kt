package com.dorsavel.sdks.tracking.internal.network

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default transport backed by [HttpURLConnection]. Reuses the platform's TLS stack
 * and system trust store — no extra HTTP client dependency.
 */
internal class HttpUrlConnectionTransport : HttpTransport {

    /**
     * Blocking socket I/O runs on the IO dispatcher, so callers on any thread can suspend here.
     */
    override suspend fun execute(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
        val conn = (URL(request.url).openConnection() as HttpURLConnection).apply {
            requestMethod = request.method
            connectTimeout = request.connectTimeoutMs
            readTimeout = request.readTimeoutMs
            useCaches = false
            instanceFollowRedirects = true
            for ((k, v) in request.headers) setRequestProperty(k, v)
            // Output is enabled only when a body will actually be written.
            if (request.body != null) doOutput = true
        }
        try {
            if (request.body != null) {
                conn.outputStream.use { os ->
                    os.write(request.body)
                    os.flush()
                }
            }

            // Full body buffered after reading the status code.
            val statusCode = conn.responseCode
            // Read after responseCode so the response headers are available; null when the header
            // is absent or unparseable.
            val retryAfterMs = parseRetryAfterMs(conn)
            // Error statuses expose their body through errorStream; inputStream throws for them.
            val bodyStr = if (statusCode in 200..299) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                try {
                    // errorStream may be null or fail mid-read; the status code is still returned,
                    // with a null body.
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                } catch (_: Exception) {
                    null
                }
            }
            HttpResponse(statusCode, bodyStr, retryAfterMs)
        } catch (t: Throwable) {
            // No force disconnect in the happy path — only drop the connection on failure.
            runCatching { conn.disconnect() }
            throw t
        }
    }
}
