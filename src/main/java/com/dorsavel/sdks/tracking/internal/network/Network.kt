/*
 * Moves tracking data and session lifecycle calls between the device and the backend over HTTP. A
 * start (newSession) maps a client session id to a server session id in activeDeliveries. Batches
 * of motion, location, Wi-Fi and GNSS data are then serialized to JSON or a columnar binary
 * payload, deflate-compressed, tagged with every active server id and sent by PATCH.
 * completeSession drops the mapping and stops collection once no mapping remains. All requests go
 * through executeHttpWithStatus, which adds auth, compression and payload-version headers, runs
 * the lazily chosen transport and sorts each outcome into success, retryable or permanent failure.
 * reliableHttp caches offline or retryable requests in the flush worker, while the flush and
 * prepared-push paths return the status without caching.
 */
package com.dorsavel.sdks.tracking.internal.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.dorsavel.sdks.tracking.CSVMode
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.MotionFieldPolicy
import com.dorsavel.sdks.tracking.internal.PayloadFormat
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.SessionRegistry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Deflater
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state every call shares: activeDeliveries (read by each batch send, changed by
 * newSession and completeSession), the per-session generation map, an in-flight request counter
 * and a running byte total. apiKey is a var and is read on every request, so a key set after
 * construction applies to the next request. csvEventSink may be null, and then CSV-mode trigger
 * events are neither sent nor recorded.
 */
@Suppress("unused")
class Network(
    private val context: Context,
    internal val flushWorker: FlushWorker,
    var apiKey: String = "",
    /** CSV-mode sink for discrete events.
     *  Signature: `(eventName, sessionId, timestampSec)`. */
    private val csvEventSink: ((String, String, Double) -> Unit)? = null,
)
{

    /**
     * Used for the request bodies of newSession, validateToken and setTriggerEvent and to decode
     * the validation response. prettyPrint adds whitespace only to those bodies. Batch payloads
     * never pass through it, since dataPushBody builds them with org.json.
     */
    private val jsonFormatter = Json {
        prettyPrint = true
    }

    /** Active delivery sessions.
     *  Key: clientSessionID - unique identifier of local delivery
     *  Value: sessionID - identifier of the remote session this delivery is being tracked under */
    val activeDeliveries = ConcurrentHashMap<String, String>()
    
    // Track total bytes sent for performance monitoring
    internal var totalDataSent: Long = 0

    // Number of HTTP requests currently in flight.
    private val pendingRequestsCount = AtomicInteger(0)
    
    
    /**
     * Resolved once when the instance is built, so construction needs a Context that returns the
     * connectivity service; a null service makes the cast throw right here. isNetworkConnected
     * queries it again on every reliableHttp call.
     */
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Runs once, from the lazy dataTransport initializer. When the config asks for HTTP/3 it tries
     * CronetTransport.createOrNull and keeps the result only if it is non-null. A null result and
     * a disabled flag both end in HttpUrlConnectionTransport, with a warning only in the first
     * case. Because lazy caches the choice, a later change to http3Enabled does not switch
     * transports for this instance.
     */
    private fun chooseDataTransport(): HttpTransport {
        if (ConfigManager.current.network.http3Enabled) {
            val cronet = CronetTransport.createOrNull(context)
            if (cronet != null) {
                SDKLogger.i("Network", "Data transport: Cronet (HTTP/3 QUIC enabled)")
                return cronet
            }
            SDKLogger.w("Network", "http3Enabled but Cronet unavailable — using HttpURLConnection (no HTTP/3)")
        }
        return HttpUrlConnectionTransport()
    }

    /**
     * Pluggable HTTP transport for all SDK traffic. Resolved lazily on first request.
     *
     * Uses Cronet (HTTP/3) when the config enables it and the Cronet runtime is
     * available on-device; otherwise HttpURLConnection.
     */
    internal val dataTransport: HttpTransport by lazy { chooseDataTransport() }

    /** Base URI for all API endpoints — always from server config. */
    internal val baseUrl: String get() = ConfigManager.current.network.resolvedUri

    /**
     * Serialize a [BatchData] to wire bytes (JSON or V3 protobuf) and
     * deflate-compress — with no network I/O.
     * Returns null when there are no active deliveries.
     */
    internal fun prepareDataPushBody(data: BatchData): PreparedBody? {
        // Snapshot of the server session ids at this moment. The same array feeds the V3 remainder
        // and the JSON fallback, so sessions added or removed while encoding do not change this
        // batch. Order follows the map's iteration, not insertion.
        val allActive = activeDeliveries.values.toTypedArray()
        // With no active session there is nothing to tag the batch with. Returning null tells the
        // caller to skip the push, and no bytes are serialized.
        if (allActive.isEmpty()) return null

        // V3: columnar protobuf for the HF streams; JSON for the small remainder.
        // Falls back to JSON entirely if anything goes wrong, so a batch always delivers.
        if (ConfigManager.current.misc.resolvedPayloadFormat() == PayloadFormat.V3) {
            // Server ids that don't parse as UUIDs are dropped from the binary header only; e.g.
            // one malformed id and one valid UUID give a one-element list. If none parse, the V3
            // branch is skipped and the whole batch goes out as JSON with all ids.
            val sessionUUIDs = allActive.mapNotNull {
                try { UUID.fromString(it) } catch (e: IllegalArgumentException) { null }
            }
            if (sessionUUIDs.isNotEmpty()) {
                try {
                    // The V3 body is built in three parts: lookup tables from the wifi, GNSS
                    // status, GNSS measurement and BLE streams; JSON bytes for the remainder
                    // streams; and the encoded frame that combines them. Any Throwable from these
                    // steps, including errors that are not exceptions, is logged and the batch
                    // drops to the JSON path below instead of failing.
                    val tables = RemainderTables.build(data.wifi, data.gnssStatus, data.gnssMeasurement, data.ble)
                    val remainder = remainderJsonBytes(data, allActive)
                    val raw = V3Encoder.encode(data, sessionUUIDs, remainder, tables)
                    // The middle field is the uncompressed size, so a caller can compare it with
                    // the compressed array. The label matches a key that contentHeadersFor maps to
                    // a Content-Type and payload version once it is passed to sendPreparedDataPush
                    // as the format.
                    return PreparedBody(compressBytes(raw), raw.size, "v3")
                } catch (t: Throwable) {
                    SDKLogger.w("Network", "v3 encode failed (${t.message}); falling back to JSON for this batch.")
                }
            }
        }

        // Fallback: full JSON.
        val jsonPayload = dataPushBody(DataPushBody(data, allActive))
        val jsonBytes = jsonPayload.toByteArray(Charsets.UTF_8)
        return PreparedBody(compressBytes(jsonBytes), jsonBytes.size, "json")
    }

    /**
     * V3 remainder bytes: the JSON for only the non-bulk keys (location / wifiRtt /
     * gnssNav / gnssEphemeris / gnssSatellitePosition) — empty when all are empty,
     * so the decoder can distinguish.
     */
    private fun remainderJsonBytes(data: BatchData, deliveryIds: Array<String>): ByteArray {
        // The empty array is the "no remainder" marker. With all five streams empty no JSON is
        // built at all, while a single non-empty stream yields a full JSON document.
        if (data.location.isEmpty() && data.wifiRtt.isEmpty() && data.gnssNavMessage.isEmpty() &&
            data.gnssEphemeris.isEmpty() && data.gnssSatellitePosition.isEmpty()
        ) return ByteArray(0)
        // Keep only the remainder streams; every other stream is emptied.
        val remainder = BatchData(
            altitude = emptyList(), location = data.location, wifi = emptyList(), wifiRtt = data.wifiRtt,
            gnssStatus = emptyList(), gnssMeasurement = emptyList(), gnssNavMessage = data.gnssNavMessage,
            gnssEphemeris = data.gnssEphemeris, gnssSatellitePosition = data.gnssSatellitePosition
        )
        // Encoded through the same dataPushBody as the JSON fallback. altitude, wifi, gnssStatus
        // and gnssMeasurement are emptied above, yet they still appear as empty arrays, because
        // dataPushBody writes those four whatever their length. The delivery ids are written into
        // activeDeliveries just as in a full body.
        return dataPushBody(DataPushBody(remainder, deliveryIds)).toByteArray(Charsets.UTF_8)
    }

    /**
     * Send already-prepared (serialized + compressed) data-push bytes via PATCH. No
     * serialization happens here — just network I/O. Returns the flush decision
     * together with the retry hint.
     */
    internal suspend fun sendPreparedDataPush(
        blob: ByteArray,
        idempotencyKey: String? = null,
        format: String = "json",
    ): PreparedPushResult {
        // Same route as dataPush. The blob is taken as already compressed, so isCompressed is
        // always true here and the URL gets the compressed=true query.
        val route = "/v1/session/android"
        // Calls the status-returning core directly instead of reliableHttp, so a failure is not
        // put into the flush cache here. A caller that wants another attempt has to keep the
        // prepared bytes itself.
        val outcome = executeHttpWithStatus(
            method = "PATCH",
            route = route,
            data = blob,
            isCompressed = true,
            idempotencyKey = idempotencyKey,
            format = format
        )
        // Maps one-to-one onto the flush result; e.g. a 429 becomes RetryableFailure and carries
        // the server's retry hint, while a 404 becomes NonRetryableFailure with no hint.
        val result = when (outcome.status) {
            HttpExecutionStatus.SUCCESS -> FlushAttemptResult.Success
            HttpExecutionStatus.RETRYABLE_FAILURE -> FlushAttemptResult.RetryableFailure
            HttpExecutionStatus.NON_RETRYABLE_FAILURE -> FlushAttemptResult.NonRetryableFailure
        }
        // hadResponse separates a server answer from a thrown transport error. Both can be
        // retryable, but only a server answer sets it to true.
        return PreparedPushResult(result, outcome.retryAfterMs, outcome.hadResponse)
    }

    /**
     * Serializes and sends in one call. The JSON step goes through reliableHttp, so a retryable
     * failure there ends in the flush cache. Returns the response body on success, and null when
     * there are no deliveries, when the request failed, or when it was cached.
     */
    internal suspend fun dataPush(data: BatchData, idempotencyKey: String? = null): String? {
        val route = "/v1/session/android"

        // The server ids are copied once, and the emptiness check below runs on this copy, so a
        // session completed after this line is still named in the batch.
        val dataPush = DataPushBody(data, activeDeliveries.values.toTypedArray())
        if (dataPush.activeDeliveries.isEmpty()) {
            SDKLogger.i("Network", "No active deliveries, cancelling...")
            return null
        }
   
        
        // Binary encoding path; falls back to JSON on failure or when no session id is a UUID.
        if (ConfigManager.current.misc.binaryEncoding) {
            // Checked against binaryEncoding, unlike prepareDataPushBody, which checks
            // resolvedPayloadFormat. Both paths end in V3Encoder, and ids that aren't UUIDs are
            // filtered out the same way.
            val sessionUUIDs = dataPush.activeDeliveries
                .mapNotNull { try { UUID.fromString(it) } catch (e: IllegalArgumentException) { null } }
            if (sessionUUIDs.isNotEmpty()) {
                try {
                    // A non-null body returns at once. dataPushBinary yields null for any failed
                    // status and for a success with no body, and that case falls through, so the
                    // same batch is sent again as JSON. An exception from encoding or I/O is
                    // logged and takes the same route.
                    dataPushBinary(route, data, sessionUUIDs, idempotencyKey)?.let { return it }
                } catch (t: Throwable) {
                    SDKLogger.w("Network", "Binary dataPush failed (${t.message}), retrying as JSON.")
                }
            }
        }

        // The JSON path is also the only path when binary encoding is off or no id parsed as a
        // UUID.
        val jsonPayload = dataPushBody(dataPush)
        val jsonBytes = jsonPayload.toByteArray(Charsets.UTF_8)
        
        val originalSize = jsonBytes.size
        SDKLogger.i("DORSAVEL", "Original Request Body Size: $originalSize bytes")
        
        // Deflate-compress the JSON body.
        val compressedPayload = compressBytes(jsonBytes)
        val compressedSize = compressedPayload.size
        SDKLogger.i("DORSAVEL", "Compressed Request Body Size: $compressedSize bytes")
        // The ratio is original size over compressed size with two decimals; e.g. 50,000 JSON
        // bytes compressed to 10,000 log as 5.00x.
        SDKLogger.i("DORSAVEL", "Compression Ratio: ${"%.2f".format(originalSize.toDouble() / compressedSize)}x")
        // Counts the compressed bytes handed to reliableHttp, whether the request then succeeds,
        // is cached or is rejected. Only this JSON path adds to the total.
        totalDataSent += compressedSize
        
        // Shown in mebibytes: 3,145,728 bytes prints as 3.00 MB.
        SDKLogger.i("DORSAVEL", "Total Data Sent: ${"%.2f".format(totalDataSent / (1024.0 * 1024.0))} MB")
        // Unlike sendPreparedDataPush, this goes through reliableHttp. With no network or a
        // retryable status, the compressed bytes are cached in the flush worker and the call
        // returns null.
        return reliableHttp("PATCH", route, compressedPayload, isCompressed = true, idempotencyKey = idempotencyKey)
    }

    // MARK: - Per-session Start/Stop generation (stop-while-starting)
    // A stop request for a session whose start is still in flight can't complete that
    // session inline (no server id yet), so it bumps the session's generation. The
    // in-flight start checks its captured generation before committing; on mismatch it
    // completes its own just-created server session.

    private val sessionGenerations = ConcurrentHashMap<String, Int>()

    /** Called when a start begins. The merged value is the generation this start owns. */
    fun beginStartGeneration(clientSessionId: String): Int =
        sessionGenerations.merge(clientSessionId, 1) { n, _ -> n }!!

    /** Bump so any in-flight start for this session sees a mismatch. Called by stops. */
    fun bumpSessionGeneration(clientSessionId: String) {
        // merge inserts 1 for an unseen id and otherwise adds one. beginStartGeneration uses the
        // same merge but keeps an existing value, so a start on an unseen id captures 1. A stop
        // during that start raises the value to 2; newSession then sees 2 != 1 and completes its
        // orphan. This class never removes entries, so a later start on the same id captures the
        // bumped value.
        sessionGenerations.merge(clientSessionId, 1) { n, _ -> n + 1 }
    }

    /** Current generation (0 for unknown). */
    fun currentGeneration(clientSessionId: String): Int =
        sessionGenerations[clientSessionId] ?: 0

    // Create a new session on server and add to active deliveries
    // Updates activeDeliveries with new mapping: clientSessionID -> sessionID
    //
    // [expectedGeneration] (start-while-stopping): if non-null, the start's captured
    // generation. After the awaited POST returns, re-check it: a mismatch means a stop
    // arrived while we were in-flight, so we just ORPHAN-COMPLETE the server session we
    // created (so it's never left running) and skip the publish. Null = commit
    // unconditionally.
    suspend fun newSession(data: NewSessionBodyInput, expectedGeneration: Int? = null): String? {
        // The body is the pretty-printed JSON of the input. Because it goes through reliableHttp,
        // an offline or retryable failure caches the POST and returns null without a server id,
        // leaving activeDeliveries unchanged.
        val route = "/v1/session"
        val jsonData = jsonFormatter.encodeToString(NewSessionBodyInput.serializer(), data)
        val result = reliableHttp("POST", route, jsonData)
        if (result == null) {
            SDKLogger.e("Network", "DorsaVel.Network.newSession() returned NULL")
            return null
        }
        // The body must be a JSON object; otherwise JSONObject throws and the exception reaches
        // the caller after the request has already succeeded.
        val jsonResponse = JSONObject(result)
        SDKLogger.v("Network", "Network.postRequest() RESPONSE: $jsonResponse")
        // optString yields a blank value when the key is absent. That case returns the raw body
        // without adding a mapping or a registry record.
        val serverSessionId = jsonResponse.optString("id")
        if (serverSessionId.isEmpty()) {
            SDKLogger.e("Network", "DorsaVel.Network.newSession() returned EMPTY sessionId")
            return result
        }

        // Start-while-stopping guard: did a stop (bump) land while we awaited?
        if (expectedGeneration != null &&
            currentGeneration(data.clientSessionId) != expectedGeneration) {
            SDKLogger.w("Network",
                "newSession(${data.clientSessionId}): stopped while in flight " +
                "(gen ${currentGeneration(data.clientSessionId)} != $expectedGeneration) — completing orphan $serverSessionId")
            // The completion PATCH goes through reliableHttp, so when offline it is cached rather
            // than lost. Any thrown error is swallowed, and in every case the server id is not
            // published.
            try { reliableHttp("PATCH", "/v1/session/complete/$serverSessionId", "", isCompressed = false) }
            catch (_: Throwable) { /* best effort */ }
            // Returning here also skips the registry write below, so a client session stopped
            // mid-start leaves neither an in-memory mapping nor a registry record.
            return null // do NOT publish the server id / committed state
        }

        // The mapping is published only after the generation check. A batch built between the POST
        // and this line doesn't include the new session; any later batch snapshot will.
        activeDeliveries[data.clientSessionId] = serverSessionId
        // Persist the server session id for this client session.
        SessionRegistry.recordServerSession(context, data.clientSessionId, serverSessionId)
        SDKLogger.v("Network", "DorsaVel.Network.newSession() = $serverSessionId")
        // Returns the raw response body, not the extracted id.
        return result
    }

    // Complete an in-progress session and update active deliveries
    // Returns without a request if clientSessionID has no active associated session
    suspend fun completeSession(clientSessionID: String)
    {

        // Order matters: bump, read, remove, then request. The bump runs before the null check, so
        // a stop for a session whose start hasn't returned still reaches that start through the
        // generation map. Removing before the PATCH means batches built while it is in flight no
        // longer name this session.
        SDKLogger.i("Network","DorsaVel.Network.completeSession")
        // Bump FIRST: if this session's start is still in flight, the generation
        // mismatch makes it orphan-complete its own server session instead of committing.
        bumpSessionGeneration(clientSessionID)
        val sessionID = activeDeliveries[clientSessionID]
        val route = "/v1/session/complete/$sessionID"

        // eagerly mark as nonexistent. if API fails, whatever
        activeDeliveries.remove(clientSessionID)

        // A null here means no start has committed a server id for this client id, e.g. a second
        // complete call or a start still in flight. Only the generation bump has any effect then,
        // and collection is not stopped.
        if(sessionID == null) {
            SDKLogger.i("Network", "null sessionID, cancelling 'complete' api call")
            return
        }

        // The empty String body becomes a zero-length byte array in executeHttpWithStatus, so a
        // body is still sent. Through reliableHttp, an offline or retryable failure caches the
        // completion; the mapping is already gone either way.
        val result = reliableHttp("PATCH", route, "")

        if (result != null) {
            SDKLogger.v("Network","DorsaVel.Network.completeSession() returned $result")
        } else {
            SDKLogger.w("Network","DorsaVel.Network.completeSession() returned NULL")
        }

        // if completed server session was the only active deliv, 
        // stop data collection
        if(activeDeliveries.values.isEmpty()){
            // Reached only when no mapping remains after the awaited PATCH, whatever its outcome.
            // A session committed by newSession while the PATCH was in flight keeps collection
            // running.
            SDKLogger.i("Network", "No more deliveries, stopping collection")
            DataHolder.getInstance(context).stopCollection()
        } else {
            SDKLogger.i("Network", "other deliveries, keep collecting...")
            SDKLogger.i("Network", activeDeliveries.values.toString())
        }
    }

   
    /**
     * Returns true only on a successful POST whose body either decodes as ValidateTokenResponse
     * or, failing that, is a JSON object whose message contains the dev-mode phrase in any letter
     * case. An unset apiKey, a cached or failed request, an unparseable body or any exception
     * thrown along the way all give false.
     */
    suspend fun validateToken(): Boolean {
        SDKLogger.i("Network", "Validating API token for dev mode access")
        
        if (apiKey.isEmpty()) {
            SDKLogger.w("Network", "Cannot validate token - API key is empty")
            return false
        }
        
        val route = "/v1/validate"
        val requestBody = ValidateTokenBodyInput("devMode")
        
        try {
            val jsonData = jsonFormatter.encodeToString(ValidateTokenBodyInput.serializer(), requestBody)
            SDKLogger.v("Network", "Validate token request: $jsonData")
            
            // Because this uses reliableHttp, a check made while offline caches the validation
            // POST for later and still returns false now.
            val result = reliableHttp("POST", route, jsonData)
            if (result != null) {
                try {
                    // Json's default leaves ignoreUnknownKeys off, so a response with keys the
                    // class doesn't declare fails here and is handled by the raw-JSON fallback
                    // below.
                    val response = jsonFormatter.decodeFromString(ValidateTokenResponse.serializer(), result)
                    SDKLogger.i("Network", "Token validation successful: ${response.message}")
                    return true
                } catch (e: Exception) {
                    SDKLogger.e("Network", "Failed to parse validation response: ${e.message}")
                    // Try to parse as raw JSON unknown response structure
                    val jsonResponse = JSONObject(result)
                    val message = jsonResponse.optString("message", "")
                    // A message such as "DEV MODE IS ENABLED for this key" passes because the
                    // match ignores case; a response without a message key fails.
                    if (message.contains("Dev mode is enabled", ignoreCase = true)) {
                        SDKLogger.i("Network", "Token validation successful (fallback): $message")
                        return true
                    }
                }
            }
            
            SDKLogger.w("Network", "Token validation failed - invalid response or unauthorized")
            return false
            
        } catch (e: Exception) {
            SDKLogger.e("Network", "Error validating token: ${e.message}", e)
            return false
        }
    }
    
    /**
     * Sets a trigger event on the server session.
     * @param clientSessionID Client session id
     * @param event Event type (e.g., "isWalking", "enRoute")
     * @param timestamp Optional timestamp in seconds since epoch (defaults to current time)
     */
    @RequiresApi(Build.VERSION_CODES.M)
    suspend fun setTriggerEvent(clientSessionID: String, event: String, timestamp: Double? = null)
    {
        // CSV mode = local recording only
        if (CSVMode.enabled) {
            // Integer division truncates to whole seconds before the conversion; e.g. 12,345 ms
            // gives 12.0, so a defaulted timestamp has no sub-second part on either path. CSV mode
            // is checked before any session lookup, so an event is recorded even for a client id
            // with no server session. The sink is invoked on Dispatchers.IO, and this call
            // suspends until the sink returns; when csvEventSink is null the invoke is skipped.
            val ts = timestamp ?: (System.currentTimeMillis() / 1000).toDouble()
            // Record the event locally via the CSV sink
            withContext(Dispatchers.IO) { csvEventSink?.invoke(event, clientSessionID, ts) }
            SDKLogger.i("Network", "CSV mode — setTriggerEvent($event) for $clientSessionID recorded locally, not sent")
            return
        }
        // Events are sent only for a committed session. A start still in flight or an already
        // completed session makes this a logged no-op.
        val sessionID = activeDeliveries[clientSessionID]
        SDKLogger.i("Network","DorsaVel.Network.setTriggerEvent( $sessionID, $event )")
        if(sessionID == null) 
        {
            SDKLogger.i("Network", "null sessionID, cancelling 'event' api call")
            return
        }
        val route = "/v1/session/event/$sessionID"

        // Use provided timestamp or default to current time in seconds since epoch
        val finalTimestamp = timestamp ?: (System.currentTimeMillis() / 1000).toDouble()

        val eventData = Event(event, finalTimestamp)

        // The body holds a list, but this method always sends exactly one event per PATCH.
        val input = NewEventBodyInput(listOf(eventData))
        
        // The request below goes through reliableHttp, so an event raised while offline or hit by
        // a retryable status is cached in the flush worker rather than dropped.
        val data = jsonFormatter.encodeToString(NewEventBodyInput.serializer(), input)
        SDKLogger.v("Network", "Generated JSON: $data")
        // Event is still a PATCH to server session
        val result = reliableHttp("PATCH", route, data)
        if (result != null) {
            SDKLogger.v("Network","DorsaVel.Network.setTriggerEvent() returned $result")
        } else {
            SDKLogger.w("Network","DorsaVel.Network.setTriggerEvent() returned NULL")
        }
    }

    
    // MARK: - Binary encoding
    private suspend fun dataPushBinary(
        route: String,
        data: BatchData,
        sessionUUIDs: List<UUID>,
        idempotencyKey: String? = null,
    ): String? = withContext(Dispatchers.IO) {
        // Encode the batch as a V3 payload and send it directly; null means the send failed.
        val tables = RemainderTables.build(data.wifi, data.gnssStatus, data.gnssMeasurement, data.ble)
        // Encoding and the request both run on the IO dispatcher. The remainder is tagged with a
        // fresh snapshot of activeDeliveries, while the binary header uses the sessionUUIDs passed
        // in by the caller.
        val remainder = remainderJsonBytes(data, activeDeliveries.values.toTypedArray())
        val raw = V3Encoder.encode(data, sessionUUIDs, remainder, tables)
        // Goes straight to executeHttpWithStatus, so nothing is cached on failure here.
        // responseBody is null for every non-2xx result and every thrown transport error, which
        // dataPush reads as a signal to try JSON.
        executeHttpWithStatus(
            method = "PATCH",
            route = route,
            data = compressBytes(raw),
            isCompressed = true,
            idempotencyKey = idempotencyKey,
            format = "v3"
        ).responseBody
    }

    // MARK: - Internal Networking
    internal fun compressBytes(input: ByteArray): ByteArray {
        // Level 6 with nowrap=true produces a raw deflate stream with no zlib header or checksum.
        // This is the byte form sent whenever a request sets Content-Encoding: deflate.
        val deflater = Deflater(6, true) // raw deflate, no zlib header
        // The initial capacity is a quarter of the input with a 1024-byte floor; e.g. 100,000
        // input bytes reserve 25,000 and 2,000 reserve 1,024. It only sizes the first buffer, and
        // the stream grows if the output is larger.
        val output = ByteArrayOutputStream(maxOf(input.size / 4, 1024))
        
        try {
            deflater.setInput(input)
            // finish() must come before the loop: it marks the input complete, so finished()
            // eventually turns true and the loop ends. An empty input still yields a short, valid
            // stream.
            deflater.finish()
            
            val buffer = ByteArray(16384)
            while (!deflater.finished()) {
                // Each pass fills up to 16,384 bytes of the buffer, and only the n bytes actually
                // produced are copied out.
                val n = deflater.deflate(buffer)
                output.write(buffer, 0, n)
            }
            
            return output.toByteArray()
        } finally {
            // end() releases the native memory held by the Deflater. It runs even if deflation
            // throws, and the instance is not used afterwards.
            deflater.end()
        }
    }
    
    // MARK: - HTTP Request Status Enumeration
    private enum class HttpExecutionStatus {
        /**
         * executeHttpWithStatus decides these values. Codes outside the 2xx, 4xx and 5xx ranges,
         * such as 3xx, are also treated as retryable.
         */
        SUCCESS,           // 2xx response
        RETRYABLE_FAILURE, // Network connectivity issues, 408/429, 5xx server errors
        NON_RETRYABLE_FAILURE // 4xx client errors, invalid data
    }
    
    // HTTP execution result with status and optional response
    private data class HttpExecutionResult(
        val status: HttpExecutionStatus,
        val responseBody: String? = null,
        val retryAfterMs: Long? = null,
        val hadResponse: Boolean = false,
    )

    /**
     * reliable networking by checking network connectivity first and caching failed requests
     */
    @SuppressLint("MissingPermission", "NewApi")
    private suspend fun reliableHttp(method: String, route: String, data: Any, isCompressed: Boolean = false, idempotencyKey: String? = null): String? {
        /**
         * The counter rises before the connectivity check, so even a request cached offline counts
         * as pending while this call runs. Only reliableHttp touches the counter; requests sent
         * through sendPreparedDataPush, dataPushBinary, executeHttpForFlush or executeHttp are
         * never counted.
         */
        pendingRequestsCount.incrementAndGet()
        SDKLogger.d("Network", "[$method] $route - Starting request. Pending requests: ${pendingRequestsCount.get()}")
        
        try {
            // First check if network is available before attempting any request
            if (!isNetworkConnected()) {
                SDKLogger.i("Network", "[$method] $route - No network connection. Caching request immediately.")
                // data must be a String or a ByteArray. A String is stored as UTF-8 bytes and
                // anything else is cast, so any other type throws ClassCastException here.
                val dataBytes = when (data) {
                    is String -> data.toByteArray(Charsets.UTF_8)
                    else -> data as ByteArray
                }
                // The cached entry holds the method, route, body bytes and compression flag, so a
                // compressed body is stored exactly as it would have been sent.
                val cachedRequest = CachedRequest(method, route, dataBytes, isCompressed = isCompressed)
                flushWorker.cacheRequest(cachedRequest)
                // A cached request and a permanent failure both return null, so a caller can't
                // tell from the return value alone whether a request was kept for a later attempt.
                return null
            }
            
            // Network appears to be available, attempt the request
            val requestResult = executeHttpWithStatus(method, route, data, isCompressed, idempotencyKey)
            
            // The format is left at its json default, so every request from this path carries the
            // JSON Content-Type and no payload-version header, even when the bytes are compressed.
            when (requestResult.status) {
                HttpExecutionStatus.SUCCESS -> {
                    // The body may itself be null when the server sent none. Callers such as
                    // newSession treat a null return as failure.
                    return requestResult.responseBody
                }
                
                HttpExecutionStatus.RETRYABLE_FAILURE -> {
                    SDKLogger.w("Network", "[$method] $route - Retryable network failure. Caching for retry.")
                    // Same conversion and cache entry as the offline branch. Here a request was
                    // actually attempted and got a retryable status, e.g. a 503 or a socket
                    // timeout.
                    val dataBytes = when (data) {
                        is String -> data.toByteArray(Charsets.UTF_8)
                        else -> data as ByteArray
                    }
                    val cachedRequest = CachedRequest(method, route, dataBytes, isCompressed = isCompressed)
                    flushWorker.cacheRequest(cachedRequest)
                    return null
                }
                
                // A 4xx other than 408 or 429, e.g. a 400 or 404, returns null and the request is
                // not kept anywhere.
                HttpExecutionStatus.NON_RETRYABLE_FAILURE -> {
                    SDKLogger.w("Network", "[$method] $route - Permanent failure. Not caching request.")
                    return null
                }
            }
        } finally {
            // The decrement sits in finally, so an exception, a cancellation or an early return
            // cannot leave the count raised.
            val pendingCount = pendingRequestsCount.decrementAndGet()
            SDKLogger.d("Network", "[$method] $route - Request completed. Pending requests: $pendingCount")
        }
    }
    
    // MARK: - Flush-specific HTTP method
    // Returns FlushAttemptResult so callers receive an authoritative status but it does not cache new entries so we avoid infinite loops
    internal suspend fun executeHttpForFlush(method: String, route: String, data: ByteArray, isCompressed: Boolean): FlushAttemptResult {
        // No idempotency key or format is passed, so the request carries the JSON Content-Type and
        // no payload-version header, whatever encoding the stored bytes use. retryAfterMs and
        // hadResponse are dropped; only the status class reaches the caller.
        val result = executeHttpWithStatus(method, route, data, isCompressed)
        return when (result.status) {
            HttpExecutionStatus.SUCCESS -> FlushAttemptResult.Success
            HttpExecutionStatus.RETRYABLE_FAILURE -> FlushAttemptResult.RetryableFailure
            HttpExecutionStatus.NON_RETRYABLE_FAILURE -> FlushAttemptResult.NonRetryableFailure
        }
    }
    
    // Sends a request with the SDK's URL, auth and compression headers and returns
    // only the response body; nothing is cached on failure.
    internal suspend fun executeHttp(method: String, route: String, data: Any, isCompressed: Boolean = false): String? {
        // A failure and a 2xx with no body both return null, and nothing is counted in
        // pendingRequestsCount.
        return executeHttpWithStatus(method, route, data, isCompressed).responseBody
    }
    
    // Core HTTP execution method that returns detailed status information
    // All traffic goes through the pluggable [dataTransport] (HttpUrlConnection by default,
    // Cronet/HTTP3 when enabled and available) with consistent auth and compression headers.
    private suspend fun executeHttpWithStatus(
        method: String,
        route: String,
        data: Any,
        isCompressed: Boolean = false,
        idempotencyKey: String? = null,
        format: String = "json",
    ): HttpExecutionResult {
        // The URL is rebuilt on every request from the current config, so config updates apply to
        // the next call. E.g. route "/v1/session/android" with isCompressed gives baseUrl +
        // "/v1/session/android?compressed=true". The query flag and both encoding headers come
        // from the same flag, which callers in this class set to true only for compressBytes
        // output.
        val fullUrl = baseUrl + route
        val url = if (isCompressed) "$fullUrl?compressed=true" else fullUrl
        // The format picks the Content-Type and the optional version header; e.g. "v3" sends the
        // proto type with version 4, while an unlisted string such as "xml" falls back to JSON
        // with no version header.
        val (contentType, payloadVersion) = contentHeadersFor(format)
        val headers = buildMap {
            put("Content-Type", contentType)
            // apiKey is read at request time rather than captured, so changing the key affects
            // every later request, including replays from the cache.
            put("Authorization", "Bearer $apiKey")
            if (isCompressed) {
                put("Content-Encoding", "deflate")
                put("Accept-Encoding", "deflate")
            }
            if (payloadVersion != null) put("X-DorsaVel-Payload-Version", payloadVersion.toString())
            // Added only for a non-null, non-empty key. Each request builds its own map, so
            // headers never carry over between calls.
            if (!idempotencyKey.isNullOrEmpty()) put("Idempotency-Key", idempotencyKey)
        }

        // A type other than String or ByteArray is sent with no body at all instead of failing,
        // while an empty String becomes a zero-length body rather than null.
        val bodyBytes: ByteArray? = when (data) {
            is String -> data.toByteArray(Charsets.UTF_8)
            is ByteArray -> data
            else -> null
        }

        val response = try {
            // A thrown transport error becomes RETRYABLE_FAILURE with hadResponse false and no
            // retry hint, so callers can tell it apart from a server that answered. Only
            // cancellation escapes this block.
            dataTransport.execute(HttpRequest(method, url, headers, bodyBytes))
        } catch (e: SocketTimeoutException) {
            SDKLogger.w("Network", "[$method] $route - Socket timeout (will retry)", e); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        } catch (e: ConnectException) {
            SDKLogger.w("Network", "[$method] $route - Connection failed (will retry)", e); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        } catch (e: UnknownHostException) {
            SDKLogger.w("Network", "[$method] $route - Unknown host (will retry)", e); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        } catch (e: IOException) {
            SDKLogger.w("Network", "[$method] $route - IO Exception (will retry)", e); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        } catch (e: SSLException) {
            SDKLogger.w("Network", "[$method] $route - SSL Exception (will retry)", e); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        } catch (e: CancellationException) {
            // A cancelled caller is no failed request: nothing is cached and the cancellation goes on.
            throw e
        } catch (t: Throwable) {
            // Every other thrown failure, not only network ones, is classed as retryable, so an
            // unexpected error ends up in the retry cache instead of dropping data.
            SDKLogger.e("Network", "[$method] $route - Unexpected error", t); return HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE)
        }

        // From here on a response arrived, so every result below sets hadResponse to true.
        SDKLogger.d("Network", "[$method] $route - HTTP Response Code: ${response.code}")
        val responseCode = response.code

        // Branch order matters: 408 and 429 fall inside 400..499 but match the earlier branch
        // first. E.g. 429 is retryable with the server's hint, 403 is non-retryable, 503 is
        // retryable with a hint, and 204 is a success carrying whatever body the transport
        // returned.
        return when (responseCode) {
            in 200..299 -> {
                HttpExecutionResult(HttpExecutionStatus.SUCCESS, responseBody = response.body, hadResponse = true)
            }
            408, 429 -> {
                // Client may briefly time out or hit rate limiting; these are retryable.
                val errorMessage = response.body ?: "No error details"
                SDKLogger.w("Network", "[$method] $route - Retryable client error $responseCode (retryAfterMs=${response.retryAfterMs}): $errorMessage")
                HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE, retryAfterMs = response.retryAfterMs, hadResponse = true)
            }
            in 400..499 -> {
                val errorMessage = response.body ?: "No error details"
                SDKLogger.e("Network", "[$method] $route - Client error $responseCode: $errorMessage")
                HttpExecutionResult(HttpExecutionStatus.NON_RETRYABLE_FAILURE, hadResponse = true)
            }
            in 500..599 -> {
                val errorMessage = response.body ?: "No error details"
                SDKLogger.w("Network", "[$method] $route - Server error $responseCode (will retry, retryAfterMs=${response.retryAfterMs}): $errorMessage")
                HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE, retryAfterMs = response.retryAfterMs, hadResponse = true)
            }
            else -> {
                // Codes outside 200..599, such as 1xx and 3xx, end here as retryable without a
                // retry hint.
                SDKLogger.w("Network", "[$method] $route - Unexpected response code: $responseCode")
                HttpExecutionResult(HttpExecutionStatus.RETRYABLE_FAILURE, hadResponse = true)
            }
        }
    }
    
    /** Per-format Content-Type + payload-version header values.
     *  `v3` (columnar protobuf) declares version 4, `dsdpv2` version 3; anything else
     *  is plain JSON without a version header. */
    private fun contentHeadersFor(format: String): Pair<String, Int?> = when (format) {
        "v3" -> "application/x-doorstep-proto" to 4
        "dsdpv2" -> "application/x-dsdp" to 3
        else -> "application/json; charset=UTF-8" to null
    }

    // MARK: - Network Connectivity Check
    /**
     * Checks whether a validated internet connection is available
     */
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    internal fun isConnected(): Boolean {
        // Exposes the same check reliableHttp uses, so other code can skip work while offline.
        // Errors are logged and reported as not connected.
        return isNetworkConnected()
    }
    
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    private fun isNetworkConnected(): Boolean {
        return try {
            // From API 23 the active network needs both INTERNET and VALIDATED, so a link the
            // system hasn't validated counts as offline. Older devices only ask whether the active
            // network is connected. A null network or a null capabilities object gives false.
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } ?: false
            } else {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo?.isConnected == true
            }
            
            if (!result) {
                SDKLogger.d("Network", "Network connectivity check failed - no validated internet connection")
            }
            result
        } catch (e: SecurityException) {
            // Without the permission the check reports offline instead of throwing, so
            // reliableHttp caches every request without ever trying it.
            SDKLogger.e("Network", "Missing ACCESS_NETWORK_STATE permission", e)
            false
        } catch (e: Exception) {
            SDKLogger.e("Network", "Error checking network connectivity", e)
            false
        }
    }

    /**
     * Check if this Network instance has any pending HTTP requests
     */
    fun hasPendingRequests(): Boolean {
        // Reads the atomic counter once; the answer can change as soon as a request on another
        // coroutine starts or finishes.
        return pendingRequestsCount.get() > 0
    }

    /**
     * Get the current count of pending HTTP requests for debugging/monitoring
     */
    fun getPendingRequestsCount(): Int {
        return pendingRequestsCount.get()
    }

    /** Distinct numeric keys whose non-finite value was rewritten to null (logged once each). */
    private val sanitizedNanKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** org.json throws on NaN/Infinity when putting a Double; without this, one such field
     *  would abort the whole batch encode. Writes null for non-finite values so the batch ships. */
    private fun JSONObject.putNum(key: String, v: Double?): JSONObject {
        // Null and non-finite values both become JSON null, and the key is kept. E.g. putNum("x",
        // NaN) writes "x": null and logs the first time key "x" is sanitized on this instance. The
        // set tracks bare key names, so a later NaN in gyro x after one in accel x is not logged
        // again.
        if (v == null) return put(key, JSONObject.NULL)
        if (v.isInfinite() || v.isNaN()) {
            if (sanitizedNanKeys.add(key)) {
                SDKLogger.w("Network", "Sanitized non-finite numeric field '$key' (was $v) -> null")
            }
            return put(key, JSONObject.NULL)
        }
        return put(key, v)
    }
    /**
     * Floats are widened to Double first, so a Float NaN or infinity also ends as null. Finite
     * floats keep their widened value, e.g. 0.1f is written as 0.10000000149011612.
     */
    private fun JSONObject.putNum(key: String, v: Float?): JSONObject = putNum(key, v?.toDouble())

    // Convert the data class into a JSON-formatted string
    // Encode a DataPushBody to JSON string directly from the in-memory payload.
    private fun dataPushBody(data: DataPushBody): String
    {
        // Builds {"data": {...}, "activeDeliveries": [...]}. Motion streams and wifiRtt appear
        // only when non-empty. altitude, location and wifi are always written, even as empty
        // arrays, and so are the GNSS arrays unless the GNSS block throws. The altitude and
        // location field switches are read further down, separately from the motion settings.
        val mainObject = JSONObject()
        val dataObject = JSONObject()

        // The motion config and the dual-timestamp flag are read once, so every motion array in
        // one body follows the same settings.
        val cfg = ConfigManager.current.motion
        val dual = ConfigManager.current.misc.dualTimestamp

        // Sensor/event arrays, each omitted when empty or disabled by the motion config.
        // `timestamp` is always the wall-clock time; with dual timestamps enabled each
        // entry also carries wallClockTimestamp and sensorTimestamp.
        if (data.data.accel.isNotEmpty() && MotionFieldPolicy.wantAccelerometer(cfg)) {
            val a = JSONArray()
            // Each sample becomes one object through appendXYZ, so x, y and z go through putNum
            // and a NaN reading becomes null instead of aborting the batch.
            data.data.accel.forEach { s -> appendXYZ(dual, a, s.wallClockTimestamp, s.sensorTimestamp, s.x, s.y, s.z) }
            dataObject.put("accel", a)
        }
        if (data.data.gyro.isNotEmpty() && MotionFieldPolicy.wantGyroscope(cfg)) {
            val a = JSONArray()
            data.data.gyro.forEach { s -> appendXYZ(dual, a, s.wallClockTimestamp, s.sensorTimestamp, s.x, s.y, s.z) }
            dataObject.put("gyro", a)
        }
        if (data.data.mag.isNotEmpty() && MotionFieldPolicy.wantMagneticField(cfg)) {
            val a = JSONArray()
            data.data.mag.forEach { s -> appendXYZ(dual, a, s.wallClockTimestamp, s.sensorTimestamp, s.x, s.y, s.z) }
            dataObject.put("mag", a)
        }
        if (data.data.accelUncalibrated.isNotEmpty() && MotionFieldPolicy.wantAccelerometerUncalibrated(cfg)) {
            val a = JSONArray()
            // Uncalibrated streams add three correction values per sample. Their key prefix is
            // passed in, so accelerometer and magnetometer entries carry bias keys while the
            // gyroscope below uses drift keys.
            data.data.accelUncalibrated.forEach { s ->
                appendXYZBias(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    "bias",
                    s.biasX,
                    s.biasY,
                    s.biasZ
                )
            }
            dataObject.put("accelUncalibrated", a)
        }
        if (data.data.gyroUncalibrated.isNotEmpty() && MotionFieldPolicy.wantGyroscopeUncalibrated(cfg)) {
            val a = JSONArray()
            data.data.gyroUncalibrated.forEach { s ->
                appendXYZBias(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    "drift",
                    s.driftX,
                    s.driftY,
                    s.driftZ
                )
            }
            dataObject.put("gyroUncalibrated", a)
        }
        if (data.data.magUncalibrated.isNotEmpty() && MotionFieldPolicy.wantMagneticFieldUncalibrated(cfg)) {
            val a = JSONArray()
            data.data.magUncalibrated.forEach { s ->
                appendXYZBias(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    "bias",
                    s.biasX,
                    s.biasY,
                    s.biasZ
                )
            }
            dataObject.put("magUncalibrated", a)
        }
        if (data.data.rotationVector.isNotEmpty() && MotionFieldPolicy.wantRotationVector(cfg)) {
            val a = JSONArray()
            // Rotation vectors carry four components, w included, and each is sanitized on its
            // own.
            data.data.rotationVector.forEach { s ->
                appendQuat(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    s.w
                )
            }
            dataObject.put("rotationVector", a)
        }
        if (data.data.gameRotationVector.isNotEmpty() && MotionFieldPolicy.wantGameRotationVector(cfg)) {
            val a = JSONArray()
            data.data.gameRotationVector.forEach { s ->
                appendQuat(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    s.w
                )
            }
            dataObject.put("gameRotationVector", a)
        }
        if (data.data.geomagneticRotationVector.isNotEmpty() && MotionFieldPolicy.wantGeomagneticRotationVector(cfg)) {
            val a = JSONArray()
            data.data.geomagneticRotationVector.forEach { s ->
                appendQuat(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    s.x,
                    s.y,
                    s.z,
                    s.w
                )
            }
            dataObject.put("geomagneticRotationVector", a)
        }
        if (data.data.gravity.isNotEmpty() && MotionFieldPolicy.wantGravity(cfg)) {
            val a = JSONArray()
            data.data.gravity.forEach { s -> appendXYZ(dual, a, s.wallClockTimestamp, s.sensorTimestamp, s.x, s.y, s.z) }
            dataObject.put("gravity", a)
        }
        if (data.data.linearAccel.isNotEmpty() && MotionFieldPolicy.wantLinearAcceleration(cfg)) {
            val a = JSONArray()
            data.data.linearAccel.forEach { s -> appendXYZ(dual, a, s.wallClockTimestamp, s.sensorTimestamp, s.x, s.y, s.z) }
            dataObject.put("linearAccel", a)
        }

        if (data.data.proximity.isNotEmpty() && MotionFieldPolicy.wantProximity(cfg)) {
            val a = JSONArray()
            // Proximity writes its entry inline with the helpers' timestamp layout. near is a
            // plain value, and only distance is sanitized.
            data.data.proximity.forEach { s ->
                a.put(JSONObject().apply {
                    put("timestamp", s.wallClockTimestamp)
                    if (dual) {
                        put("wallClockTimestamp", s.wallClockTimestamp)
                        put("sensorTimestamp", s.sensorTimestamp)
                    }
                    put("near", s.near)
                    putNum("distance", s.distance)
                })
            }
            dataObject.put("proximity", a)
        }
        if (data.data.stepCounter.isNotEmpty() && MotionFieldPolicy.wantStepCounter(cfg)) {
            val a = JSONArray()
            data.data.stepCounter.forEach { s ->
                a.put(JSONObject().apply {
                    put("timestamp", s.wallClockTimestamp)
                    if (dual) {
                        put("wallClockTimestamp", s.wallClockTimestamp)
                        put("sensorTimestamp", s.sensorTimestamp)
                    }
                    put("count", s.count)
                })
            }
            dataObject.put("stepCounter", a)
        }
        if (data.data.stepDetector.isNotEmpty() && MotionFieldPolicy.wantStepDetector(cfg)) {
            val a = JSONArray()
            // Step-detector and significant-motion samples carry no reading, so each entry holds
            // only its timestamps.
            data.data.stepDetector.forEach { s ->
                appendEvent(
                    dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp
                )
            }
            dataObject.put("stepDetector", a)
        }
        if (data.data.significantMotion.isNotEmpty() && MotionFieldPolicy.wantSignificantMotion(cfg)) {
            val a = JSONArray()
            data.data.significantMotion.forEach { s ->
                appendEvent(
                    dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp
                )
            }
            dataObject.put("significantMotion", a)
        }
        if (data.data.ambientTemperature.isNotEmpty() && MotionFieldPolicy.wantAmbientTemperature(cfg)) {
            val a = JSONArray()
            // Scalar streams store their single reading under the key passed in, here
            // temperatureC, through putNum.
            data.data.ambientTemperature.forEach { s ->
                appendScalar(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    "temperatureC",
                    s.temperatureC
                )
            }
            dataObject.put("ambientTemperature", a)
        }
        if (data.data.light.isNotEmpty() && MotionFieldPolicy.wantLight(cfg)) {
            val a = JSONArray()
            data.data.light.forEach { s ->
                appendScalar(
                    dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    "lux",
                    s.lux
                )
            }
            dataObject.put("light", a)
        }
        if (data.data.pressure.isNotEmpty() && MotionFieldPolicy.wantPressure(cfg)) {
            val a = JSONArray()
            data.data.pressure.forEach { s ->
                appendScalar(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    "pressureHpa",
                    s.pressureHpa
                )
            }
            dataObject.put("pressure", a)
        }
        if (data.data.relativeHumidity.isNotEmpty() && MotionFieldPolicy.wantRelativeHumidity(cfg)) {
            val a = JSONArray()
            data.data.relativeHumidity.forEach { s ->
                appendScalar(dual,
                    a,
                    s.wallClockTimestamp,
                    s.sensorTimestamp,
                    "humidityPercent",
                    s.humidityPercent
                )
            }
            dataObject.put("relativeHumidity", a)
        }

        // Altitude — each field can be switched off by config; values are emitted as numbers.
        val altCfg = ConfigManager.current.altitude.fields
        // Unlike the motion streams, altitude is written even when empty, as []. Each entry holds
        // only the fields the altitude config enables, so with all three disabled every entry is
        // {}.
        val altitudeArray = JSONArray()
        for (alt in data.data.altitude) {
            val obj = JSONObject()
            if (altCfg.timestamp) obj.putNum("timestamp", alt.timestamp)
            if (altCfg.relativeAltitude) obj.putNum("relativeAltitude", alt.relativeAltitude)
            if (altCfg.pressure) obj.putNum("pressure", alt.pressure)
            altitudeArray.put(obj)
        }
        dataObject.put("altitude", altitudeArray)

        // Location data — each field is omitted if a remote config opted out of it.
        // Optional meta fields ship only when present.
        val locCfg = ConfigManager.current.location.fields
        // Location is always written as well. Some config switch names differ from the JSON keys:
        // horizontalAccuracy controls "accuracy" and course controls "bearing".
        val locationArray = JSONArray()
        for (location in data.data.location) {
            val obj = JSONObject()
            if (locCfg.latitude) obj.putNum("latitude", location.latitude)
            if (locCfg.longitude) obj.putNum("longitude", location.longitude)
            if (locCfg.altitude) obj.putNum("altitude", location.altitude)
            if (locCfg.horizontalAccuracy) obj.putNum("accuracy", location.accuracy)
            if (locCfg.speed) obj.putNum("speed", location.speed)
            if (locCfg.speedAccuracy) obj.putNum(
                "speedAccuracyMetersPerSecond",
                location.speedAccuracyMetersPerSecond
            )
            if (locCfg.course) obj.putNum("bearing", location.bearing)
            if (locCfg.courseAccuracy) obj.putNum(
                "bearingAccuracyDegrees",
                location.bearingAccuracyDegrees
            )
            if (locCfg.verticalAccuracy) obj.putNum(
                "verticalAccuracyMeters",
                location.verticalAccuracyMeters
            )
            if (locCfg.timestamp) obj.putNum("timestamp", location.timestamp)
            // meta — provenance fields, always emitted
            obj.put("elapsedRealtimeNanos", location.elapsedRealtimeNanos)
            // These three meta fields ignore the location config and are written for every fix.
            obj.put("provider", location.provider)
            obj.put("isFromMockProvider", location.isFromMockProvider)
            // meta — optional datums, shipped only when actually present
            location.satelliteCount?.let { obj.put("satelliteCount", it) }
            // Each optional datum is written only when non-null, so absence shows as a missing key
            // rather than null, unlike the GNSS clock fields below.
            location.hdop?.let { obj.put("hdop", it) }
            location.vdop?.let { obj.put("vdop", it) }
            location.pdop?.let { obj.put("pdop", it) }
            location.floorLevel?.let { obj.put("floorLevel", it) }
            // extras ships only when the map is non-empty, and null values inside are skipped;
            // e.g. {a=1, b=null} becomes {"a":1}, and a map holding only nulls still writes
            // "extras": {}.
            location.extras?.takeIf { it.isNotEmpty() }?.let { elems ->
                val extras = JSONObject()
                for ((k, v) in elems) {
                    if (v != null) extras.put(k, v)
                }
                obj.put("extras", extras)
            }
            locationArray.put(obj)
        }
        dataObject.put("location", locationArray)

        // WiFi data
        val wifiArray = JSONArray()
        // Each scan keeps its summary fields and a scanResults array even when no AP was found.
        // operatorFriendlyName and venueName are the only optional keys per result.
        for (wifi in data.data.wifi) {
            val wifiObject = JSONObject()
            wifiObject.put("scanTimestamp", wifi.scanTimestamp)
            wifiObject.put("scanDurationMs", wifi.scanDurationMs)
            wifiObject.put("isSuccessful", wifi.isSuccessful)
            wifiObject.put("totalApsFound", wifi.totalApsFound)
            wifiObject.put("deviceWifiEnabled", wifi.deviceWifiEnabled)
            
            val scanResultsArray = JSONArray()
            for (scanResult in wifi.scanResults) {
                val resultObject = JSONObject()
                resultObject.put("bssid", scanResult.bssid)
                resultObject.put("ssid", scanResult.ssid)
                resultObject.put("rssi", scanResult.rssi)
                resultObject.put("frequency", scanResult.frequency)
                resultObject.put("capabilities", scanResult.capabilities)
                resultObject.put("channelWidth", scanResult.channelWidth)
                resultObject.put("centerFreq0", scanResult.centerFreq0)
                resultObject.put("centerFreq1", scanResult.centerFreq1)
                resultObject.put("is80211mcResponder", scanResult.is80211mcResponder)
                resultObject.put("timestamp", scanResult.timestamp)
                resultObject.put("isPasspointNetwork", scanResult.isPasspointNetwork)
                resultObject.put("level", scanResult.level)
                
                scanResult.operatorFriendlyName?.let {
                    resultObject.put("operatorFriendlyName", it)
                }
                scanResult.venueName?.let {
                    resultObject.put("venueName", it)
                }
                
                scanResultsArray.put(resultObject)
            }
            wifiObject.put("scanResults", scanResultsArray)
            wifiArray.put(wifiObject)
        }
        dataObject.put("wifi", wifiArray)

        // Wi-Fi Round-Trip-Time (RTT) ranging events — only emitted if present to keep payloads lean
        if (data.data.wifiRtt.isNotEmpty()) {
            // Each RTT result always has bssid and status. Every other measurement key appears
            // only when non-null, so a result with no distance data carries just those two keys
            // plus any non-null ones.
            val rttArray = JSONArray()
            for (evt in data.data.wifiRtt) {
                val evtObj = JSONObject()
                evtObj.put("requestTimestamp", evt.requestTimestamp)
                val resultsArray = JSONArray()
                for (r in evt.results) {
                    val ro = JSONObject()
                    ro.put("bssid", r.bssid)
                    ro.put("status", r.status)
                    r.distanceMm?.let { ro.put("distanceMm", it) }
                    r.distanceStdDevMm?.let { ro.put("distanceStdDevMm", it) }
                    r.rssi?.let { ro.put("rssi", it) }
                    r.numAttemptedMeasurements?.let { ro.put("numAttemptedMeasurements", it) }
                    r.numSuccessfulMeasurements?.let { ro.put("numSuccessfulMeasurements", it) }
                    r.rangingTimestampMs?.let { ro.put("rangingTimestampMs", it) }
                    resultsArray.put(ro)
                }
                evtObj.put("results", resultsArray)
                rttArray.put(evtObj)
            }
            dataObject.put("wifiRtt", rttArray)
        }

        // GPS and GNSS data
        try {
            // Everything from gnssStatus to gnssSatellitePosition sits in one try. If any put
            // throws, arrays already added stay in dataObject and the rest are left out. E.g. if
            // encoding a measurement throws, gnssStatus stays, while gnssMeasurement and every
            // later GNSS array are missing from this body.
            val gnssStatusArray = JSONArray()
            for (gnssEvt in data.data.gnssStatus) {
                val gnssObj = JSONObject()
                gnssObj.put("timestamp", gnssEvt.timestamp)
                val satArray = JSONArray()
                for (sat in gnssEvt.satellites) {
                    val satObj = JSONObject()
                    satObj.put("svid", sat.svid)
                    satObj.put("constellation", sat.constellation)
                    // Signal strength and the two angles go through putNum, so a non-finite value
                    // in these becomes null. The other satellite fields are written as they are.
                    satObj.putNum("cn0DbHz", sat.cn0DbHz)
                    satObj.putNum("elevationDegrees", sat.elevationDegrees)
                    satObj.putNum("azimuthDegrees", sat.azimuthDegrees)
                    satObj.put("hasEphemeris", sat.hasEphemeris)
                    satObj.put("hasAlmanac", sat.hasAlmanac)
                    satObj.put("usedInFix", sat.usedInFix)
                    // carrier frequency only when present
                    sat.carrier_freq?.let { satObj.putNum("carrier_freq", it) }
                    satArray.put(satObj)
                }
                gnssObj.put("satellites", satArray)
                gnssStatusArray.put(gnssObj)
            }
            dataObject.put("gnssStatus", gnssStatusArray)

            val gnssMeasurementArray = JSONArray()
            // These counters feed only the debug log below and never change the payload.
            var totalMeasurements = 0
            var measurementsWithPseudorange = 0
            var measurementsWithSatellitePosition = 0
            
            for (evt in data.data.gnssMeasurement) {
                val evtObject = JSONObject()
                evtObject.put("timestamp", evt.timestamp)
                // is_full_tracking
                evt.isFullTracking?.let { evtObject.put("is_full_tracking", it) } ?: evtObject.put("is_full_tracking", JSONObject.NULL)
                // clock object
                val clockObj = JSONObject().apply {
                    // Clock keys follow the opposite rule from measurement optionals: a missing
                    // value is written as explicit null, so every clock object has the same key
                    // set. In the x?.let { put(...) } ?: put(NULL) form the fallback runs only
                    // when x is null, because put returns the non-null object.
                    val c = evt.clock
                    put("time_nanos", c.timeNanos)
                    c.timeUncertaintyNanos?.let { put("time_uncertainty_nanos", it) } ?: put("time_uncertainty_nanos", JSONObject.NULL)
                    c.fullBiasNanos?.let { put("full_bias_nanos", it) } ?: put("full_bias_nanos", JSONObject.NULL)
                    c.biasNanos?.let { put("bias_nanos", it) } ?: put("bias_nanos", JSONObject.NULL)
                    c.biasUncertaintyNanos?.let { put("bias_uncertainty_nanos", it) } ?: put("bias_uncertainty_nanos", JSONObject.NULL)
                    c.driftNanosPerSecond?.let { put("drift_nanos_per_second", it) } ?: put("drift_nanos_per_second", JSONObject.NULL)
                    c.driftUncertaintyNanosPerSecond?.let { put("drift_uncertainty_nanos_per_second", it) } ?: put("drift_uncertainty_nanos_per_second", JSONObject.NULL)
                    put("hw_clock_discontinuity_count", c.hardwareClockDiscontinuityCount)
                    // Absent or sentinel values are written as null
                    c.gpsWeek?.let { put("gps_week", it) } ?: put("gps_week", JSONObject.NULL)
                    c.gpsTimeOfWeek?.let { put("gps_time_of_week", it) } ?: put("gps_time_of_week", JSONObject.NULL)
                    c.elapsedRealtimeNanos?.takeIf { it >= 0L }?.let { put("elapsed_realtime_nanos", it) } ?: put("elapsed_realtime_nanos", JSONObject.NULL)
                    c.elapsedRealtimeUncertaintyNanos?.takeIf { it >= 0.0 }?.let { put("elapsed_realtime_uncertainty_nanos", it) } ?: put("elapsed_realtime_uncertainty_nanos", JSONObject.NULL)
                    // E.g. leapSecond -1 gives null and 5 gives 5. takeIf turns negative
                    // elapsed-realtime values and a blank reference code into null the same way.
                    c.leapSecond?.takeIf { it != -1 }?.let { put("leap_second", it) } ?: put("leap_second", JSONObject.NULL)
                    c.referenceCarrierFreqHzForLsb?.takeIf { it >= 0.0 }?.let { put("reference_carrier_freq_hz_for_lsb", it) } ?: put("reference_carrier_freq_hz_for_lsb", JSONObject.NULL)
                    c.referenceCodeForLsb?.takeIf { it.isNotEmpty() }?.let { put("reference_code_for_lsb", it) } ?: put("reference_code_for_lsb", JSONObject.NULL)
                    c.referenceConstellationTypeForLsb?.takeIf { it != -1 }?.let { put("reference_constellation_type_for_lsb", it) } ?: put("reference_constellation_type_for_lsb", JSONObject.NULL)
                }
                evtObject.put("clock", clockObj)
                val measurementsArray = JSONArray()
                for (m in evt.satellites) {
                    val mObj = JSONObject()
                    mObj.put("svid", m.svid)
                    mObj.put("constellation", m.constellation)
                    mObj.put("time_offset_nanos", m.timeOffsetNanos)
                    mObj.put("state", m.state)
                    mObj.put("received_sv_time_nanos", m.receivedSvTimeNanos)
                    mObj.put("received_sv_time_uncertainty_nanos", m.receivedSvTimeUncertaintyNanos)
                    mObj.put("cn0dbhz", m.cn0DbHz)
                    // From here, optional measurement fields are left out when null instead of
                    // being written as null.
                    m.basebandCn0DbHz?.let { mObj.put("baseband_cn0dbhz", it) }
                    // Pseudorange rate and uncertainty
                    mObj.put("pseudo_range_rate", m.pseudorangeRateMetersPerSecond)
                    mObj.put("pseudo_range_rate_uncertainty", m.pseudorangeRateUncertaintyMetersPerSecond)
                    // Accumulated delta range
                    mObj.put("accumulated_delta_range", m.accumulatedDeltaRangeMeters)
                    mObj.put("accumulated_delta_range_state", m.accumulatedDeltaRangeState)
                    // Optional fields (omit when absent)
                    m.accumulatedDeltaRangeUncertaintyMeters?.let { mObj.put("accumulated_delta_range_uncertainty", it) }
                    m.carrierFrequencyHz?.let { mObj.put("carrier_freq", it) }
                    m.carrierPhase?.let { mObj.put("carrier_phase", it) }
                    m.carrierPhaseUncertainty?.let { mObj.put("carrier_phase_uncertainty", it) }
                    m.codeType?.let { mObj.put("code", it) }
                    m.codePhase?.let { mObj.put("code_phase", it) }
                    m.fullInterSignalBiasNanos?.let { mObj.put("full_inter_signal_bias_nanos", it) }
                    m.fullInterSignalBiasUncertaintyNanos?.let { mObj.put("full_inter_signal_bias_uncertainty_nanos", it) }
                    m.multipathIndicator?.let { mObj.put("multipath_indicator", it) }
                    m.satelliteInterSignalBiasNanos?.let { mObj.put("satellite_inter_signal_bias_nanos", it) }
                    m.satelliteInterSignalBiasUncertaintyNanos?.let { mObj.put("satellite_inter_signal_bias_uncertainty_nanos", it) }
                    // SNR (if available)
                    m.snrInDb?.let { mObj.put("snr_in_db", it) }
                    // Computed fields
                    m.pseudorangeMeters?.let { pr ->
                        mObj.put("pseudorange_meters", pr)
                        // Counted only when a pseudorange exists; e.g. 3 events of 10 satellites
                        // with 7 pseudoranges in total log totalMeasurements=30 and
                        // withPseudorange=7.
                        measurementsWithPseudorange++
                    }
                    m.pseudorangeUncertaintyMeters?.let { prUncertainty ->
                        mObj.put("pseudorange_uncertainty_meters", prUncertainty)
                    }

                    // Add satellite positions and velocities when present
                    m.satellitePositionECEF?.let { pos ->
                        mObj.put("satellite_position_x", pos.x)
                        mObj.put("satellite_position_y", pos.y)
                        mObj.put("satellite_position_z", pos.z)
                        measurementsWithSatellitePosition++
                    }
                    m.satelliteVelocityECEF?.let { vel ->
                        mObj.put("satellite_velocity_x", vel.x)
                        mObj.put("satellite_velocity_y", vel.y)
                        mObj.put("satellite_velocity_z", vel.z)
                    }
                    m.satelliteClockBias?.let { bias ->
                        mObj.put("satellite_clock_bias", bias)
                    }
                    m.satelliteClockDrift?.let { drift ->
                        mObj.put("satellite_clock_drift", drift)
                    }
                    measurementsArray.put(mObj)
                    totalMeasurements++
                }
                evtObject.put("measurements", measurementsArray)
                val agcsArray = JSONArray()
                // A null agc list still writes "agcs": []. Each entry lists only its non-null
                // fields, so an all-null entry becomes {}.
                evt.agc?.forEach { agc ->
                    val obj = JSONObject()
                    agc.carrierFrequencyHz?.let { obj.put("carrier_frequency_hz", it) }
                    agc.constellationType?.let { obj.put("constellation_type", it) }
                    agc.levelDb?.let { obj.put("level_db", it) }
                    agcsArray.put(obj)
                }
                evtObject.put("agcs", agcsArray)
                gnssMeasurementArray.put(evtObject)
            }
            dataObject.put("gnssMeasurement", gnssMeasurementArray)
            if (data.data.gnssMeasurement.isNotEmpty()) {
                SDKLogger.d("Network", "Transmitting GNSS data: " +
                    "events=${data.data.gnssMeasurement.size}, " +
                    "totalMeasurements=$totalMeasurements, " +
                    "withPseudorange=$measurementsWithPseudorange, " +
                    "withSatellitePositions=$measurementsWithSatellitePosition")
            }

            // Navigation messages: raw data as Base64, plus length, a hex preview of the
            // first 32 bytes and a readable message type.
            val navMsgArray = JSONArray()
            for (nm in data.data.gnssNavMessage) {
                val nmObj = JSONObject()
                nmObj.put("timestamp", nm.timestamp)
                nmObj.put("type", nm.type)
                nmObj.put("svid", nm.svid)
                nmObj.put("status", nm.status)
                nmObj.put("messageId", nm.messageId)
                nmObj.put("submessageId", nm.submessageId)
                // NO_WRAP gives a single Base64 line without newlines. rawDataLength is the
                // decoded byte count, not the length of the Base64 text.
                nmObj.put("rawData", Base64.encodeToString(nm.data, Base64.NO_WRAP))
                nmObj.put("rawDataLength", nm.data.size)
                // A preview of at most 32 bytes as space-separated lowercase pairs. Formatting a
                // Byte with %02x prints its unsigned form, so bytes 0x8B and 0x00 show as "8b 00".
                nmObj.put("rawDataHex", nm.data.take(32).joinToString(" ") { "%02x".format(it) })
                // Only a readable label; the numeric type is sent as well. Unlisted codes get a
                // generic label, e.g. type 999 gives "Unknown (999)".
                val messageTypeDesc = when (nm.type) {
                    1 -> "GPS L1 C/A"
                    2 -> "GPS L2 CNAV"
                    3 -> "GPS L5 CNAV"
                    4 -> "GPS CNAV2"
                    101 -> "GLONASS L1 C/A"
                    102 -> "GLONASS L2 C/A"
                    201 -> "Galileo E1B"
                    202 -> "Galileo E1C"
                    203 -> "Galileo E5A"
                    204 -> "Galileo E5B"
                    205 -> "Galileo E5I"
                    206 -> "Galileo E5Q"
                    207 -> "Galileo E6B"
                    208 -> "Galileo E6C"
                    301 -> "BeiDou D1"
                    302 -> "BeiDou D2"
                    303 -> "BeiDou B1I"
                    304 -> "BeiDou B1C"
                    305 -> "BeiDou B2I"
                    306 -> "BeiDou B2AI"
                    307 -> "BeiDou B2BI"
                    308 -> "BeiDou B2A"
                    309 -> "BeiDou B2B"
                    401 -> "QZSS L1 C/A"
                    402 -> "QZSS L1C"
                    403 -> "QZSS L2 CNAV"
                    404 -> "QZSS L5 CNAV"
                    405 -> "QZSS L5S"
                    406 -> "QZSS L6D"
                    407 -> "QZSS L6E"
                    501 -> "NavIC L5"
                    502 -> "NavIC S"
                    else -> "Unknown (${nm.type})"
                }
                nmObj.put("messageTypeDescription", messageTypeDesc)
                navMsgArray.put(nmObj)
            }
            // The JSON key is gnssNav, while the stream it comes from is gnssNavMessage.
            dataObject.put("gnssNav", navMsgArray)
            if (data.data.gnssNavMessage.isNotEmpty()) {
                SDKLogger.d("Network", "Transmitting ${data.data.gnssNavMessage.size} GNSS navigation messages")
            }

            // GPS ephemerides
            val ephArray = JSONArray()
            // Ephemeris fields are copied one-to-one with plain put. An exception here drops this
            // array and gnssSatellitePosition but keeps the GNSS arrays added before it.
            for (eph in data.data.gnssEphemeris) {
                val o = JSONObject()
                o.put("prn", eph.prn)
                o.put("week", eph.week)
                o.put("toe", eph.toe)
                o.put("toc", eph.toc)
                o.put("rootOfA", eph.rootOfA)
                o.put("e", eph.e)
                o.put("i0", eph.i0)
                o.put("omega0", eph.omega0)
                o.put("omega", eph.omega)
                o.put("m0", eph.m0)
                o.put("deltaN", eph.deltaN)
                o.put("iDot", eph.iDot)
                o.put("omegaDot", eph.omegaDot)
                o.put("crc", eph.crc)
                o.put("crs", eph.crs)
                o.put("cuc", eph.cuc)
                o.put("cus", eph.cus)
                o.put("cic", eph.cic)
                o.put("cis", eph.cis)
                o.put("af0", eph.af0)
                o.put("af1", eph.af1)
                o.put("af2", eph.af2)
                o.put("tgd", eph.tgd)
                o.put("iodc", eph.iodc)
                o.put("iode", eph.iode)
                o.put("svHealth", eph.svHealth)
                o.put("svAccuracyM", eph.svAccuracyM)
                ephArray.put(o)
            }
            dataObject.put("gnssEphemeris", ephArray)

            // Satellite positions and velocities (ECEF)
            val satPosArray = JSONArray()
            // Position and velocity are nested objects here, unlike the flat satellite_position_x
            // style keys on measurements.
            for (sp in data.data.gnssSatellitePosition) {
                val o = JSONObject()
                o.put("svid", sp.svid)
                val pos = JSONObject()
                pos.put("x", sp.positionECEF.x)
                pos.put("y", sp.positionECEF.y)
                pos.put("z", sp.positionECEF.z)
                o.put("positionECEF", pos)
                val vel = JSONObject()
                vel.put("x", sp.velocityECEF.x)
                vel.put("y", sp.velocityECEF.y)
                vel.put("z", sp.velocityECEF.z)
                o.put("velocityECEF", vel)
                o.put("clockBias", sp.clockBias)
                o.put("clockDrift", sp.clockDrift)
                satPosArray.put(o)
            }
            dataObject.put("gnssSatellitePosition", satPosArray)
            if (data.data.gnssEphemeris.isNotEmpty() || data.data.gnssSatellitePosition.isNotEmpty()) {
                SDKLogger.d("Network", "Transmitting ${data.data.gnssEphemeris.size} ephemerides, ${data.data.gnssSatellitePosition.size} satellite positions")
            }

        } catch (t: Exception) {
            // Isolate GNSS problems: never kill the whole data-push because of a single bad
            // Double (e.g. NaN/Infinity) anywhere in the GNSS streams. Log and continue sending
            // the rest of the batch (other sensors + activeDeliveries still flow).
            SDKLogger.w("Network", "GNSS section skipped this tick due to encode error (likely a non-finite GNSS value): ${t.message}")
        }

        // The data object is attached only after the GNSS block, so a partial GNSS section still
        // leaves every other stream in the body.
        mainObject.put("data", dataObject)

        // Add activeDeliveries array
        val activeDeliveriesArray = JSONArray()
        // The ids written here are the server session ids passed in, in the order of that array.
        for (delivery in data.activeDeliveries) {
            activeDeliveriesArray.put(delivery)
        }
        mainObject.put("activeDeliveries", activeDeliveriesArray)

        // toString() emits compact JSON without extra whitespace, unlike the pretty-printed bodies
        // from jsonFormatter.
        return mainObject.toString()
    }

    // ── Array entry helpers: timestamp, optional dual timestamps, then the values ──
    private fun appendXYZ(dual: Boolean, arr: JSONArray, ts: Double, sensorTs: Double, x: Double, y: Double, z: Double) {
        // Layout shared by all the helpers: timestamp is always the wall-clock value, and with
        // dual on that value is repeated as wallClockTimestamp next to sensorTimestamp. E.g. ts
        // 10.5 and sensorTs 3.2 give timestamp 10.5, wallClockTimestamp 10.5, sensorTimestamp 3.2,
        // then x, y and z. Timestamps use plain put, while readings go through putNum.
        arr.put(JSONObject().apply {
            put("timestamp", ts)
            if (dual) { put("wallClockTimestamp", ts); put("sensorTimestamp", sensorTs) }
            putNum("x", x); putNum("y", y); putNum("z", z)
        })
    }
    /**
     * Key names are built by appending X, Y and Z to the prefix, so "bias" yields biasX and
     * "drift" yields driftX. All six values pass through putNum.
     */
    private fun appendXYZBias(dual: Boolean, arr: JSONArray, ts: Double, sensorTs: Double, x: Double, y: Double, z: Double, biasKey: String, biasX: Double, biasY: Double, biasZ: Double) {
        arr.put(JSONObject().apply {
            put("timestamp", ts)
            if (dual) { put("wallClockTimestamp", ts); put("sensorTimestamp", sensorTs) }
            putNum("x", x); putNum("y", y); putNum("z", z)
            putNum("${biasKey}X", biasX); putNum("${biasKey}Y", biasY); putNum("${biasKey}Z", biasZ)
        })
    }
    /**
     * Quaternion entry: four components, each turned into null when non-finite.
     */
    private fun appendQuat(dual: Boolean, arr: JSONArray, ts: Double, sensorTs: Double, x: Double, y: Double, z: Double, w: Double) {
        arr.put(JSONObject().apply {
            put("timestamp", ts)
            if (dual) { put("wallClockTimestamp", ts); put("sensorTimestamp", sensorTs) }
            putNum("x", x); putNum("y", y); putNum("z", z); putNum("w", w)
        })
    }
    /**
     * valueKey names the single reading, so one helper serves the temperature, light, pressure and
     * humidity streams.
     */
    private fun appendScalar(dual: Boolean, arr: JSONArray, ts: Double, sensorTs: Double, valueKey: String, value: Double) {
        arr.put(JSONObject().apply {
            put("timestamp", ts)
            if (dual) { put("wallClockTimestamp", ts); put("sensorTimestamp", sensorTs) }
            putNum(valueKey, value)
        })
    }
    /**
     * Only timestamps: with dual off, an entry is just {"timestamp": ts}.
     */
    private fun appendEvent(dual: Boolean, arr: JSONArray, ts: Double, sensorTs: Double) {
        arr.put(JSONObject().apply {
            put("timestamp", ts)
            if (dual) { put("wallClockTimestamp", ts); put("sensorTimestamp", sensorTs) }
        })
    }

}
