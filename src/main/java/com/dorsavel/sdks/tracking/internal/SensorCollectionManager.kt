package com.dorsavel.sdks.tracking.internal

import android.content.Context
import com.dorsavel.sdks.tracking.BuildConfig
import com.dorsavel.sdks.tracking.LatLngObject
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore
import com.dorsavel.sdks.tracking.internal.network.NewSessionBodyInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Opens and completes the server sessions of deliveries and starts data collection for them.
 */
internal class SensorCollectionManager {

    @Volatile
    private var context: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Keeps the application context and prepares the device id and the collectors. */
    fun init(context: Context, callback: (Result<Unit>) -> Unit) {
        val result = runCatching {
            val appContext = context.applicationContext
            DeviceIdentifier.init(appContext)
            DataHolder.getInstance(appContext)
            this.context = appContext
        }
        result.exceptionOrNull()?.let { SDKLogger.e(TAG, "init failed: ${it.message}", it) }
        callback(result)
    }

    /**
     * Opens a server session for [sessionId] with [target] as its address, then starts collection
     * when it is not running. [callback] gets the server's answer or a failure.
     */
    fun start(target: String, sessionId: String, callback: (Result<String>) -> Unit) {
        val ctx = context
        if (ctx == null) {
            callback(Result.failure(SdkError.Unknown(IllegalStateException("SensorCollectionManager.init was not called"))))
            return
        }
        val holder = DataHolder.getInstance(ctx)
        val network = holder.dataManager.network
        // Taken before the request, so a stop that lands while it is in flight makes newSession
        // complete the session it created instead of publishing it.
        val generation = network.beginStartGeneration(sessionId)
        scope.launch {
            val result = try {
                val config = ConfigManager.current
                // A route stop's session carries the stop's coordinates and ids.
                val stop = RouteStore(ctx).currentStops().firstOrNull { it.deliveryId == sessionId }
                val body = NewSessionBodyInput(
                    address = target,
                    device = "android",
                    uuid = DeviceIdentifier.getOrCreateUUID(),
                    clientSessionId = sessionId,
                    sdkVersion = BuildConfig.SDK_VERSION_NAME,
                    metadata = MetadataCollector.collect(ctx, config),
                    group = config.group,
                    coordinates = stop?.let { LatLngObject(it.latitude, it.longitude) },
                    customerId = stop?.customerId,
                    driverId = stop?.driverId,
                )
                val answer = network.newSession(body, generation)
                when {
                    answer == null -> Result.failure(SdkError.NetworkError)
                    // newSession publishes the server id only when its answer carries one.
                    network.activeDeliveries[sessionId] == null -> Result.failure(SdkError.UnexpectedOutput)
                    else -> {
                        if (!holder.collecting) holder.startCollection(sessionId, DeviceIdentifier.getOrCreateUUID())
                        Result.success(answer)
                    }
                }
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Session start failed for $sessionId: ${e.message}", e)
                Result.failure(e as? SdkError ?: SdkError.Unknown(e))
            }
            callback(result)
        }
    }

    /** Completes the server session of [sessionId]; collection stops when no delivery is left. */
    fun stop(sessionId: String) {
        // A STOP can reach a service that never initialised this manager.
        val ctx = context ?: ConfigManager.appContext ?: return
        val holder = DataHolder.getInstance(ctx)
        val network = holder.dataManager.network
        // After a process restart the server id may be known only from the registry.
        SessionRegistry.all(ctx)[sessionId]?.serverSessionId?.let { network.activeDeliveries.putIfAbsent(sessionId, it) }
        scope.launch {
            try {
                // The samples buffered since the last upload tick go out before the session ends.
                holder.flushAndClearData()
                network.completeSession(sessionId)
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Session stop failed for $sessionId: ${e.message}", e)
            }
        }
    }

    companion object {
        private const val TAG = "SensorCollectionManager"
    }
}
