/*
 * Adapts Cronet's callback-driven UrlRequest to a suspending call that returns a status code, a
 * UTF-8 body and an optional Retry-After delay in milliseconds. execute builds a request on the
 * shared engine and registers a callback whose methods run on a four-thread daemon pool. It then
 * suspends until onSucceeded, onFailed or onCanceled resumes the continuation. Response bytes pile
 * up in a per-call stream across repeated read cycles. Instances come only from createOrNull,
 * which yields null when no engine can be built.
 */
package com.dorsavel.sdks.tracking.internal.network

import android.content.Context
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * [HttpTransport] backed by the Cronet network stack, with HTTP/2 and QUIC enabled.
 *
 * The Cronet API is callback-based; this implementation adapts it to a Kotlin
 * suspending function via [suspendCancellableCoroutine].
 */
internal class CronetTransport private constructor(
    private val engine: CronetEngine,
) : HttpTransport {

    /**
     * Daemon threads keep this pool from holding the process open; the same pool serves callbacks
     * and upload providers for every request.
     */
    private val executor = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "CronetTransport").apply { isDaemon = true }
    }

    override suspend fun execute(request: HttpRequest): HttpResponse {
        return suspendCancellableCoroutine { cont ->
            val responseBody = ByteArrayOutputStream()

            val callback = object : UrlRequest.Callback() {

                override fun onRedirectReceived(
                    request: UrlRequest,
                    info: UrlResponseInfo,
                    newLocationUrl: String,
                ) {
                    // Every redirect is followed.
                    request.followRedirect()
                }

                override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
                    // One direct 16 KiB buffer per response, reused by every later read in
                    // onReadCompleted.
                    val buffer = ByteBuffer.allocateDirect(16 * 1024)
                    request.read(buffer)
                }

                override fun onReadCompleted(
                    request: UrlRequest,
                    info: UrlResponseInfo,
                    byteBuffer: ByteBuffer,
                ) {
                    // flip makes remaining() equal to the bytes Cronet just wrote, so 5000 bytes
                    // read copies exactly 5000; clear then resets it and the next read continues
                    // until Cronet reports success.
                    byteBuffer.flip()
                    val bytes = ByteArray(byteBuffer.remaining())
                    byteBuffer.get(bytes)
                    responseBody.write(bytes)
                    byteBuffer.clear()
                    request.read(byteBuffer)
                }

                override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
                    // A cancelled continuation must not be resumed, so late callbacks are dropped
                    // here and in the failure paths.
                    if (!cont.isActive) return
                    val body = try {
                        // A decoding error gives a null body instead of failing the call, so the
                        // status code still reaches the caller.
                        responseBody.toString("UTF-8")
                    } catch (_: Exception) {
                        null
                    }
                    cont.resume(
                        HttpResponse(
                            code = info.httpStatusCode,
                            body = body,
                            retryAfterMs = parseRetryAfter(info),
                        )
                    )
                }

                override fun onFailed(
                    request: UrlRequest,
                    info: UrlResponseInfo?,
                    error: CronetException,
                ) {
                    if (cont.isActive) cont.resumeWithException(error)
                }

                override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
                    if (cont.isActive) {
                        cont.resumeWithException(IOException("Cronet request canceled"))
                    }
                }
            }

            val builder = engine.newUrlRequestBuilder(request.url, callback, executor)
                .setHttpMethod(request.method)

            for ((k, v) in request.headers) {
                builder.addHeader(k, v)
            }

            // Requests with no body skip the upload provider entirely.
            request.body?.let { bytes ->
                val provider = UploadDataProviders.create(bytes)
                builder.setUploadDataProvider(provider, executor)
            }

            val urlRequest = builder.build()
            // Registered before start, so cancelling the coroutine cancels the network request;
            // runCatching absorbs any error from cancel.
            cont.invokeOnCancellation { runCatching { urlRequest.cancel() } }
            urlRequest.start()
        }
    }

    private fun parseRetryAfter(info: UrlResponseInfo): Long? {
        val headers = info.allHeaders
        // The header map keeps the server's casing, so only these two spellings are found. "30"
        // gives 30000 ms, "-5" is clamped to 0, and an HTTP-date fails toLongOrNull and gives
        // null.
        val raw = (headers["Retry-After"] ?: headers["retry-after"])
            ?.firstOrNull()
            ?.trim()
            ?: return null
        if (raw.isEmpty()) return null
        val seconds = raw.toLongOrNull() ?: return null
        return (seconds * 1000).coerceAtLeast(0L)
    }

    override fun shutdown() {
        runCatching { executor.shutdown() }
    }

    companion object {
        /**
         * Returns a [CronetTransport] if the engine can be built, or null if it cannot.
         */
        fun createOrNull(context: Context): CronetTransport? {
            return try {
                // The application context is used so that the engine does not retain the caller's
                // context.
                val engine = CronetEngine.Builder(context.applicationContext)
                    .enableHttp2(true)
                    .enableQuic(true)
                    .build()
                SDKLogger.i("CronetTransport", "Cronet engine ready: ${engine.versionString}")
                CronetTransport(engine)
            } catch (t: Throwable) {
                SDKLogger.w("CronetTransport", "Cronet unavailable (${t.message}); will use HttpURLConnection")
                null
            }
        }
    }
}
