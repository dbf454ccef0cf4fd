/*
 * Keeps outgoing requests in a persistent store and replays them through an injected executor
 * while the device has a validated internet connection. A flush starts when the worker starts,
 * when any network becomes available, on a periodic timer, and after each newly cached request. An
 * atomic flag lets only one flush run at a time, and overlapping triggers are dropped rather than
 * queued. Each flush claims batches from the store and deletes, marks or releases each entry by
 * its result. One-shot completion callbacks run whenever a flush ends with the store empty, or at
 * registration if it is already empty.
 */
package com.dorsavel.sdks.tracking.internal.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresPermission
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The executor receives method, route, payload bytes and the compressed flag, and returns a
 * FlushAttemptResult. Any throwable it raises during a flush is counted as a retryable failure.
 */
class FlushWorker internal constructor(
    private val context: Context,
    private val networkExecutor: suspend (String, String, ByteArray, Boolean) -> FlushAttemptResult
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * SupervisorJob keeps one failed flush coroutine from cancelling its siblings. stop cancels
     * only the children, so the scope can still launch work after a later start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var periodicFlushJob: Job? = null

    /**
     * Set by the compareAndSet in flushCachedRequests and cleared in its finally block, so a
     * cancelled or failed flush still releases it.
     */
    private val flushInProgress = AtomicBoolean(false)
    private val started = AtomicBoolean(false)

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val store = CachedRequestStore(context)

    /**
     * Memory threshold for flush optimization (75%).
     *
     * When memory usage exceeds this threshold, we pause processing and wait
     * for memory to become available before continuing.
     */
    private val MEMORY_THRESHOLD_FRACTION = 0.75

    /**
     * Configurable batch size for flush operations.
     * Updated via applyConfig().
     */
    private var batchSize: Int = 100

    /**
     * Delay between memory checks (milliseconds).
     */
    private val MEMORY_CHECK_DELAY = 5_000L

    /**
     * Configurable flush interval in milliseconds.
     * Updated via applyConfig().
     */
    private var flushIntervalMs: Long = 20_000L

    /**
     * Guarded by completionMutex. The list is emptied each time it is notified, so each callback
     * runs at most once.
     */
    private val completionCallbacks = mutableListOf<suspend () -> Unit>()
    private val completionMutex = Mutex()

    /**
     * Callback to check if there are pending user-initiated network requests.
     */
    private var pendingRequestsChecker: (() -> Boolean)? = null

    /**
     * Returns true after [start] has been called and until [stop] is called.
     */
    fun isStarted(): Boolean = started.get()

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun start() {
        // Repeated start calls are no-ops until stop resets the flag.
        if (!started.compareAndSet(false, true)) return

        // The legacy files are removed and stale processing is recovered before the first flush,
        // because these steps run in order inside one coroutine.
        scope.launch {
            deleteLegacyJsonlCacheIfPresent()
            store.recoverStaleProcessing()
            flushCachedRequests()
        }

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            @SuppressLint("MissingPermission")
            override fun onAvailable(network: Network) {
                // onAvailable runs on a ConnectivityManager thread, so the flush is moved into the
                // worker scope. If a flush is already running, this trigger is skipped.
                scope.launch { flushCachedRequests() }
            }
        }

        try {
            val callback = networkCallback
            if (callback != null) {
                val request = NetworkRequest.Builder().build()
                connectivityManager.registerNetworkCallback(request, callback)
            } else {
                SDKLogger.w("FlushWorker", "Network callback was unexpectedly null during registration.")
            }
        } catch (e: Exception) {
            // A failed registration is only logged. Flushes still come from the periodic loop and
            // from cacheRequest.
            SDKLogger.w("FlushWorker", "Unable to register network callback: ${e.message}")
        }

        startPeriodicFlush()
    }

    /**
     * Starts a background loop that triggers flush cycles every [flushIntervalMs].
     */
    @SuppressLint("MissingPermission")
    private fun startPeriodicFlush() {
        periodicFlushJob?.cancel()
        // Any previous loop is cancelled first, so applyConfig leaves only one timer. The delay
        // comes before the flush, so the first periodic flush runs one full interval after the
        // call.
        periodicFlushJob = scope.launch {
            while (isActive) {
                delay(flushIntervalMs)
                flushCachedRequests()
            }
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        periodicFlushJob?.cancel()
        periodicFlushJob = null
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
        // This cancels any in-flight flush together with the callback-triggered launches. The
        // flush's finally block still resets flushInProgress.
        scope.coroutineContext[Job]?.cancelChildren()
    }

    /**
     * Returns true when at least one request is currently cached and waiting for flush.
     */
    suspend fun hasCachedRequests(): Boolean = store.hasAny()

    /**
     * Returns true when a flush cycle is currently in progress.
     */
    fun isProcessingCache(): Boolean = flushInProgress.get()

    /**
     * Deletes legacy JSONL cache files, if present. Their contents are not migrated.
     */
    private fun deleteLegacyJsonlCacheIfPresent() {
        val names = listOf(
            "network_cache.jsonl",
            "network_cache.jsonl.processing",
            "network_cache.jsonl.failed",
            "network_cache.jsonl.corrupt",
        )
        for (name in names) {
            val f = File(context.filesDir, name)
            // Missing files are skipped. A false result from delete is logged and does not stop
            // the loop.
            if (!f.exists()) continue
            try {
                if (f.delete()) {
                    SDKLogger.i("FlushWorker", "Removed legacy cache file: $name")
                } else {
                    SDKLogger.w("FlushWorker", "Legacy cache file still present (delete returned false): $name")
                }
            } catch (e: Exception) {
                SDKLogger.w("FlushWorker", "Could not delete legacy cache file $name: ${e.message}")
            }
        }
    }

    /**
     * If the store is empty when the callback is registered, notifyCompletion runs it at once,
     * along with every other pending callback.
     */
    suspend fun registerCompletionCallback(callback: suspend () -> Unit) {
        completionMutex.withLock {
            completionCallbacks.add(callback)
            SDKLogger.d("FlushWorker", "Registered completion callback. Total callbacks: ${completionCallbacks.size}")
        }

        if (!hasCachedRequests()) {
            SDKLogger.d("FlushWorker", "No cached requests - triggering callback immediately")
            notifyCompletion()
        }
    }

    private suspend fun notifyCompletion() {
        // The list is copied and cleared under the lock, and the callbacks run after the lock is
        // released. Kotlin's Mutex is not reentrant, so a callback that calls
        // registerCompletionCallback would otherwise deadlock.
        val callbacksToRun = completionMutex.withLock {
            if (completionCallbacks.isEmpty()) return
            SDKLogger.d("FlushWorker", "Notifying ${completionCallbacks.size} completion callbacks")
            val callbacks = completionCallbacks.toList()
            completionCallbacks.clear()
            callbacks
        }

        callbacksToRun.forEach { callback ->
            try {
                // Each callback has its own try, so an exception in one is logged and the
                // remaining callbacks still run.
                callback()
            } catch (e: Exception) {
                SDKLogger.e("FlushWorker", "Error in completion callback", e)
            }
        }
    }

    suspend fun cacheRequest(req: CachedRequest) {
        SDKLogger.i("FlushWorker", "🔄 Caching request: ${req.method} ${req.route} (retry count: ${req.retryCount})")
        try {
            // A failure to persist is logged and not rethrown. A flush is still launched for
            // whatever is already stored.
            store.enqueue(req)
        } catch (t: Throwable) {
            SDKLogger.e("FlushWorker", "❌ Failed to persist cached request to SQLite", t)
        }
        scope.launch { flushCachedRequests() }
    }

    suspend fun clearCache() {
        try {
            store.clearAll()
            SDKLogger.i("FlushWorker", "All cached requests cleared.")
        } catch (t: Throwable) {
            SDKLogger.e("FlushWorker", "Failed to clear cached requests.", t)
        }
    }

    /**
     * Checks if memory is available for processing.
     *
     * Monitors heap memory usage and returns false if usage exceeds threshold.
     */
    private fun isMemoryAvailable(): Boolean {
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val maxMemory = runtime.maxMemory()
        // For example, 150 MB used of a 256 MB max is about 0.59, so memory counts as available.
        // 200 MB of 256 MB is about 0.78, which is at or above the 0.75 limit, so it does not.
        val memoryUsageFraction = usedMemory.toDouble() / maxMemory

        SDKLogger.d("FlushWorker", "Memory usage: ${usedMemory / 1024 / 1024} MB used of ${maxMemory / 1024 / 1024} MB max (${(memoryUsageFraction * 100).toInt()}%)")

        return memoryUsageFraction < MEMORY_THRESHOLD_FRACTION
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    internal suspend fun flushCachedRequests() {
        if (!flushInProgress.compareAndSet(false, true)) {
            SDKLogger.i("FlushWorker", "Flush already in progress, skipping.")
            return
        }

        try {
            // This early return still runs the finally block. The flag is reset, and completion
            // callbacks can fire offline if the store is empty.
            if (!isNetworkConnected()) {
                SDKLogger.i("FlushWorker", "No network connection. Skipping flush.")
                return
            }
            // Stale processing is recovered again before each flush, not only at start.
            store.recoverStaleProcessing()
            processBatchLoop()
        } finally {
            flushInProgress.set(false)
            if (!hasCachedRequests()) {
                notifyCompletion()
            }
        }
    }

    private suspend fun processBatchLoop() {
        var successCount = 0
        var retryableFailures = 0
        var discardedCount = 0
        var processedCount = 0
        var consecutiveRetryableFailures = 0

        try {
            // The connection is checked before each batch is claimed. Losing it ends the flush,
            // and the store stays as it is.
            while (isNetworkConnected()) {
                // Memory optimization: check memory every batchSize requests and wait if needed
                if (processedCount > 0 && processedCount % batchSize == 0) {
                    while (!isMemoryAvailable()) {
                        delay(MEMORY_CHECK_DELAY)
                        if (!isNetworkConnected()) break
                    }
                }

                // This claims up to batchSize entries. An empty batch means nothing is left to
                // claim, and the loop ends.
                val batch = store.claimBatch(batchSize)
                if (batch.isEmpty()) break
                val claimedIds = batch.map { it.id }

                for ((index, entity) in batch.withIndex()) {
                    // Every 10 requests, hand the rest of the batch back if the network dropped
                    if (processedCount > 0 && processedCount % 10 == 0 && !isNetworkConnected()) {
                        store.release(batch.drop(index).map { it.id })
                        break
                    }

                    // The request is rebuilt from the stored row. The entity's payload becomes
                    // jsonData for the executor.
                    val req = CachedRequest(
                        entity.method,
                        entity.route,
                        entity.payload,
                        entity.retryCount,
                        entity.isCompressed,
                    )

                    var failure: Throwable? = null
                    try {
                        // Success and NonRetryableFailure both delete the entry and reset the
                        // consecutive counter. RetryableFailure keeps the entry and stores its
                        // retry count plus one.
                        val result = networkExecutor(req.method, req.route, req.jsonData, req.isCompressed)
                        when (result) {
                            FlushAttemptResult.Success -> {
                                successCount++
                                consecutiveRetryableFailures = 0
                                store.delete(listOf(entity.id))
                            }
                            FlushAttemptResult.NonRetryableFailure -> {
                                discardedCount++
                                consecutiveRetryableFailures = 0
                                store.delete(listOf(entity.id))
                            }
                            FlushAttemptResult.RetryableFailure -> {
                                retryableFailures++
                                consecutiveRetryableFailures++
                                store.markRetryableFailure(entity.id, entity.retryCount + 1)
                            }
                        }
                    } catch (err: Throwable) {
                        failure = err
                    }

                    // The thrown error is counted like RetryableFailure. Because it is handled
                    // after the try, an exception from markRetryableFailure here is not caught by
                    // that catch and ends the flush.
                    failure?.let {
                        retryableFailures++
                        consecutiveRetryableFailures++
                        store.markRetryableFailure(entity.id, entity.retryCount + 1)
                        SDKLogger.e("FlushWorker", "Unexpected request replay failure.", it)
                    }

                    processedCount++

                    if (consecutiveRetryableFailures >= 10) {
                        // Ten retryable failures in a row end the whole flush. For example, if the
                        // tenth comes at index 14, entries from index 15 onward are released. Any
                        // success or discard resets the count.
                        store.release(batch.drop(index + 1).map { it.id })
                        return
                    }
                }

                if (!isNetworkConnected()) {
                    // If the connection dropped during the batch, every claimed id in this batch
                    // is passed to release, including entries already deleted or marked.
                    store.release(claimedIds)
                    return
                }
            }
        } finally {
            // The summary is logged on every exit path, including early returns and exceptions.
            SDKLogger.i(
                "FlushWorker",
                "Flush complete. Success=$successCount Retryable=$retryableFailures Discarded=$discardedCount Processed=$processedCount",
            )
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private fun isNetworkConnected(): Boolean {
        return try {
            // From API 23 the active network must have both the INTERNET and VALIDATED
            // capabilities. Older versions only check isConnected on the deprecated NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                @Suppress("DEPRECATION")
                connectivityManager.activeNetworkInfo?.isConnected ?: false
            }
        } catch (e: SecurityException) {
            // A check that fails counts as disconnected, so flushes skip or stop instead of
            // throwing.
            SDKLogger.e("FlushWorker", "Missing ACCESS_NETWORK_STATE permission.", e)
            false
        } catch (e: Exception) {
            SDKLogger.e("FlushWorker", "Network connectivity check failed.", e)
            false
        }
    }

    /**
     * Sets a callback to check if there are pending user-initiated network requests.
     */
    fun setPendingRequestsChecker(checker: () -> Boolean) {
        pendingRequestsChecker = checker
    }

    /**
     * Checks if there are pending user-initiated network requests.
     */
    fun hasPendingNetworkRequests(): Boolean {
        // Returns false while no checker has been set.
        return pendingRequestsChecker?.invoke() ?: false
    }

    /**
     * Apply network settings.
     *
     * @param flushIntervalSeconds How often to flush cached requests (seconds)
     * @param batchSize Number of cached requests claimed per batch
     */
    fun applyConfig(flushIntervalSeconds: Long, batchSize: Int) {
        // The inputs are clamped to a floor. An interval of 2 s becomes 5 s, which is 5000 ms, and
        // a batchSize of 3 becomes 10. A running loop is restarted, so its next flush comes a full
        // new interval after this call.
        this.flushIntervalMs = flushIntervalSeconds.coerceAtLeast(5) * 1000L
        this.batchSize = batchSize.coerceAtLeast(10)
        // Restart periodic flush with new interval; a stopped worker takes it at its next start
        if (started.get()) startPeriodicFlush()
    }
}
