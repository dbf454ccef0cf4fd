/*
 * configure and log share the enabled flag and the queue under the queue's lock. The interval
 * timer and full batches both go through requestFlush, which merges requests into at most one
 * waiting flush, while the flush mutex runs uploads one at a time. Each upload carries a
 * thread-local marker, so lines logged during it, including lines from the network layer, are
 * skipped. configure has to run first, because it supplies the context that sending needs.
 */
package com.dorsavel.sdks.tracking.internal

import android.app.ActivityManager
import android.content.Context
import com.dorsavel.sdks.tracking.BuildConfig
import com.dorsavel.sdks.tracking.internal.network.Network
import com.dorsavel.sdks.tracking.internal.network.SDKLogsBatchBody
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private const val TAG = "RemoteLogger"

/**
 * Sends the SDK's own log lines to the server when the remote config turns remote logging on.
 *
 * [SDKLogger] hands every line to [log]. While enabled, lines at or above the configured minimum
 * level are queued (the oldest dropped past the queue cap) and sent as one [SDKLogsBatchBody]
 * every flush interval, or as soon as a batch is full. Disabled, nothing is queued.
 */
internal object RemoteLogger {

    /** Route of the batch upload, relative to the network layer's base URL. */
    private const val ROUTE = "/v1/logs"

    /**
     * Set by configure; while it is null, sendBatch returns false and queued lines stay where they
     * are.
     */
    @Volatile private var appContext: Context? = null
    /**
     * log reads this without a lock on its fast path; it is written under the queue lock, so no
     * line is added after a disable has cleared the queue.
     */
    @Volatile private var enabled = false
    @Volatile private var minLevel = SDKLogLevel.WARNING
    /**
     * These defaults hold until configure runs; configure raises a batch size below 1 to 1 and a
     * negative queue cap to 0.
     */
    @Volatile private var batchSize = 50
    @Volatile private var maxQueueSize = 1000

    /** Lines waiting to be sent, oldest first. Guarded by itself. */
    private val queue = ArrayDeque<SDKLogEntry>()

    /**
     * SupervisorJob keeps a failed flush from cancelling the timer or later flushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The periodic flush of the current configuration; replaced on every [configure]. */
    private var flushJob: Job? = null

    /** One upload at a time. */
    private val flushMutex = Mutex()

    /** A flush has been requested and has not started yet. */
    private val flushPending = AtomicBoolean(false)

    /**
     * True on the threads running an upload, so the lines logged about the upload itself
     * (here and in the network layer) are not queued again.
     */
    private val uploading = ThreadLocal<Boolean>()

    /**
     * Applies the remote logging settings. Called on every config apply, so it may be called
     * again at any time; it never throws. Turning it off drops what is queued.
     */
    fun configure(
        appContext: Context,
        enabled: Boolean,
        minLevel: SDKLogLevel,
        flushIntervalSeconds: Double,
        batchSize: Int,
        maxQueueSize: Int,
    ) {
        try {
            // Serialises concurrent configure calls so that only one timer survives; the queue
            // lock is taken inside this lock, never the other way round.
            synchronized(this) {
                val wasEnabled = this.enabled
                this.appContext = appContext.applicationContext
                this.minLevel = minLevel
                this.batchSize = batchSize.coerceAtLeast(1)
                // A cap of 0 makes trimQueue drop every queued line at once.
                this.maxQueueSize = maxQueueSize.coerceAtLeast(0)
                synchronized(queue) {
                    this.enabled = enabled
                    // Enabling trims the queue to a cap that may now be smaller; for example, 1200
                    // queued lines with a new cap of 1000 lose their 200 oldest.
                    if (enabled) trimQueue() else queue.clear()
                }
                // Cancelling the old timer leaves alone any flush it has already launched, because
                // each flush runs as its own coroutine in the scope.
                flushJob?.cancel()
                flushJob = null
                if (enabled) {
                    // Initialised here because batchBody reads DeviceIdentifier's UUID for every
                    // batch.
                    DeviceIdentifier.init(appContext)
                    // At least one second, so a zero or missing interval cannot spin.
                    val intervalMs = (flushIntervalSeconds * 1000).toLong().coerceAtLeast(1_000L)
                    // The timer only requests flushes, so replacing it never cuts an upload short.
                    flushJob = scope.launch {
                        while (true) {
                            // For example, an interval of 0.25 seconds gives 250 ms and is raised
                            // to 1000 ms, while 30.0 gives 30000 ms.
                            delay(intervalMs)
                            requestFlush()
                        }
                    }
                }
                if (enabled != wasEnabled) {
                    // This goes through SDKLogger, so the "on" line can itself be queued when INFO
                    // passes the new minimum level.
                    SDKLogger.i(TAG, if (enabled) "Remote logging on (minLevel=$minLevel, every ${flushIntervalSeconds}s or $batchSize lines)" else "Remote logging off")
                }
            }
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Remote logging configure failed: ${e.message}")
        }
    }

    /** Queues one SDK log line when enabled and at or above the minimum level. */
    fun log(level: SDKLogLevel, tag: String, msg: String) {
        // Cheap checks before the lock: the line is skipped when logging is disabled, below the
        // minimum level, or logged on a thread running an upload.
        if (!enabled || level.priority < minLevel.priority || uploading.get() == true) return
        try {
            val waiting = synchronized(queue) {
                // Checked again under the lock, since configure may have turned it off meanwhile.
                if (!enabled) return
                // The timestamp is in epoch seconds with a fraction; for example, 12 345 ms
                // becomes 12.345.
                queue.addLast(SDKLogEntry(level, "$tag: $msg", System.currentTimeMillis() / 1000.0))
                trimQueue()
                queue.size
            }
            // The size is read under the lock but compared outside it; a racing flush only costs
            // one extra pass that finds a short or empty queue.
            if (waiting >= batchSize) requestFlush()
        } catch (_: Exception) {
            // Logging must never fail the caller.
        }
    }

    /** Drops the oldest lines past the queue cap. Called with the queue's lock held. */
    private fun trimQueue() {
        // Removes lines from the front, so the newest lines survive.
        while (queue.size > maxQueueSize) queue.removeFirst()
    }

    /** Starts a flush unless one is already requested and not yet started. */
    private fun requestFlush() {
        // compareAndSet lets at most one flush wait: requests made while one is waiting are
        // absorbed, and a request made after it has started schedules another.
        if (flushPending.compareAndSet(false, true)) scope.launch { flush() }
    }

    /** Sends one batch, then more while full batches wait. */
    private suspend fun flush() = flushMutex.withLock {
        // Cleared only after the mutex is taken, so lines logged during this upload can request a
        // follow-up flush, which waits for this one.
        flushPending.set(false)
        // Keeps going only while each send succeeds and a full batch remains; for example,
        // batchSize 50 with 120 queued sends 50 and 50, then leaves 20 for the timer.
        do {
            val sent = sendBatch()
        } while (sent && synchronized(queue) { queue.size } >= batchSize)
    }

    /**
     * Takes up to a batch of queued lines and posts them as one [SDKLogsBatchBody]. Returns
     * whether a batch was sent; a batch that fails to send is dropped.
     */
    private suspend fun sendBatch(): Boolean {
        // Without a context, lines stay queued.
        val ctx = appContext ?: return false
        // Lines leave the queue before sending, so a failed upload loses them instead of retrying
        // them.
        val batch = synchronized(queue) { List(minOf(batchSize, queue.size)) { queue.removeFirst() } }
        if (batch.isEmpty()) return false
        // asContextElement sets the marker on every thread this coroutine resumes on, which keeps
        // the upload's own log lines out of the queue.
        return withContext(uploading.asContextElement(true)) {
            try {
                val network = DataHolder.getInstance(ctx).dataManager.network
                val body = Json.encodeToString(SDKLogsBatchBody.serializer(), batchBody(ctx, network, batch))
                // A null response from executeHttp counts as a failed upload.
                val sent = network.executeHttp("POST", ROUTE, body) != null
                if (!sent) SDKLogger.w(TAG, "Dropped ${batch.size} log lines: upload failed")
                sent
            } catch (e: Exception) {
                SDKLogger.w(TAG, "Dropped ${batch.size} log lines: ${e.message}")
                false
            }
        }
    }

    /** The batch with the app and device state the SDK already reads. */
    private fun batchBody(ctx: Context, network: Network, batch: List<SDKLogEntry>): SDKLogsBatchBody {
        // Metadata is collected fresh for every batch, using the current config.
        val meta = MetadataCollector.collect(ctx, ConfigManager.current)
        val state = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the struct; an importance at or below IMPORTANCE_FOREGROUND
        // counts as foreground, anything higher as background, and a throwing call as unknown.
        val appState = when {
            runCatching { ActivityManager.getMyMemoryState(state) }.isFailure -> "unknown"
            state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
            else -> "background"
        }
        return SDKLogsBatchBody(
            logs = batch,
            sdkVersion = BuildConfig.SDK_VERSION_NAME,
            deviceId = DeviceIdentifier.getOrCreateUUID(),
            appVersion = meta.appVersion,
            buildNumber = meta.buildNumber,
            activeDeliverySessions = network.activeDeliveries.values.toList(),
            // The SDK keeps no id for its metadata snapshots.
            metadataId = null,
            appState = appState,
            lowPowerModeEnabled = meta.lowPowerModeEnabled ?: false,
            // PowerManager.THERMAL_STATUS_* in order, from 0.
            thermalState = meta.thermalStatus?.let {
                // getOrNull turns an out-of-range status into null, which then reads "unknown",
                // the same as a missing status.
                listOf("none", "light", "moderate", "severe", "critical", "emergency", "shutdown").getOrNull(it)
            } ?: "unknown",
            pendingRemoteLogsCount = synchronized(queue) { queue.size },
            pendingNetworkRequestsCount = network.getPendingRequestsCount(),
            androidApiLevel = meta.androidApiLevel,
            deviceModel = meta.deviceModel,
            deviceManufacturer = meta.deviceManufacturer,
            networkType = meta.networkType,
            networkMetered = meta.networkMetered,
            batteryLevel = meta.batteryLevel,
            batteryState = meta.batteryState,
            locationServicesEnabled = meta.locationServicesEnabled,
        )
    }
}
