package com.dorsavel.sdks.tracking.internal

import android.content.Context
import android.os.Build
import com.dorsavel.sdks.tracking.DebugCollectionConfig
import com.dorsavel.sdks.tracking.internal.sensors.AltitudeManager
import com.dorsavel.sdks.tracking.internal.sensors.BleManager
import com.dorsavel.sdks.tracking.internal.sensors.DataManager
import com.dorsavel.sdks.tracking.internal.sensors.GnssManager
import com.dorsavel.sdks.tracking.internal.sensors.InternalSensorManager
import com.dorsavel.sdks.tracking.internal.sensors.LocationManager
import com.dorsavel.sdks.tracking.internal.sensors.WifiManager

/**
 * Singleton entry point for DorsaVel SDK data collection.
 * Creates the collectors and wires them to DataManager.
 */
internal class DataHolder private constructor(context: Context) {

    // Shared data manager — single instance for all collectors + public API; replaceable
    var dataManager = DataManager(context)

    // Collectors — wired to the shared DataManager
    private var motionManager = InternalSensorManager(context, dataManager)
    /**
     * Each collector keeps the dataManager instance passed at construction. Assigning a new
     * dataManager later does not rewire them.
     */
    private var altitudeManager = AltitudeManager(context, dataManager)
    private var locationManager = LocationManager(context, dataManager)
    // GnssManager is only created on API 24+. Below that version the manager stays
    // null and every GNSS path (startCollection, applyConfig, retryGnssCallbacks)
    // null-checks it.
    private val gnssManager: GnssManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // GNSS starts with the default gnss config. The live config reaches it only through
        // applyConfig.
        GnssManager(context, AppConfiguration.default.gnss)
    } else {
        null
    }

    val wifiManager: WifiManager = WifiManager(context, dataManager)
    private val bleManager = BleManager(context, dataManager)

    // Serializes collection start/stop transitions and config updates.
    private val lifecycleGate = CollectionLifecycleGate()

    // Current collection config — defaults until a config is applied
    private var currentConfig = AppConfiguration.default

    /**
     * This is also true while a start is in progress (STARTING), not only once collection is fully
     * started.
     */
    val collecting: Boolean
        get() = lifecycleGate.isCollecting

    /** Start all collectors based on the current configuration. */
    fun startCollection(clientSessionId: String, deviceId: String) {
        // Returns false without running startAction unless fully STOPPED, including during another
        // start or stop. While this holds the gate lock, applyConfig waits.
        val started = lifecycleGate.start(
            startAction = {
                SDKLogger.i("DataHolder", "starting data collection")

                // Clear any leftover data from previous session
                dataManager.clearDataBuffers()

                // Always start the upload timer
                dataManager.startUploadTimer()

                // Start motion based on config
                if (currentConfig.motion.enabled && MotionFieldPolicy.hasAnyEnabledField(currentConfig.motion)) {
                    // Motion needs both the enabled flag and at least one enabled field, the same
                    // rule applyConfig uses.
                    motionManager.startUpdates()
                }
                if (currentConfig.altitude.enabled) {
                    altitudeManager.startUpdates()
                }

                // Start location based on config
                if (currentConfig.location.enabled) {
                    locationManager.startUpdates()
                }

                // Start WiFi based on config or the debug override. When
                // DebugCollectionConfig.forceWifiRttEnabled is set, RTT sampling is
                // forced on top of the current Wi-Fi config.
                if (currentConfig.wifi.enabled || DebugCollectionConfig.forceWifiEnabled) {
                    // The forced RTT setting is applied before startUpdates, so it is already in
                    // place when updates begin. currentConfig itself keeps the unforced value.
                    if (DebugCollectionConfig.forceWifiRttEnabled) {
                        wifiManager.applyConfig(
                            currentConfig.wifi.copy(rttEnabled = true)
                        )
                    }
                    wifiManager.startUpdates()
                }

                // Start BLE based on config
                if (currentConfig.ble.enabled || DebugCollectionConfig.forceBleEnabled) {
                    bleManager.startUpdates()
                }

                // Start GNSS when enabled and available on this API level.
                if (currentConfig.gnss.enabled) {
                    val manager = gnssManager
                    if (manager != null) {
                        SDKLogger.i("DataHolder", "Starting GNSS collection")
                        manager.startCollection()
                    }
                }
            },
            rollbackAction = {
                // Undo a partially completed start.
                dataManager.cancelUploadTimer()
                stopCollectors()
            }
        )

                // If startAction throws, rollback runs and the exception propagates out of this
                // method. This line is reached only on success or refusal.
                if (!started) {
                    SDKLogger.i("DataHolder", "Already collecting data...")
                }
    }

    fun stopCollection() {
        SDKLogger.i("DataHolder", "stopping data collection")

        val stopped = lifecycleGate.stop(
            // Runs even when collection is already stopped, so the upload timer
            // is always cancelled.
            alwaysAction = {
                dataManager.cancelUploadTimer()
            },
            stopAction = {
                stopCollectors()
            }
        )

        // False means the state was already STOPPED; the upload timer has still been cancelled.
        if (!stopped) {
            SDKLogger.i("DataHolder", "Data Collector already stopped")
        }
    }

    /**
     * Every collector is stopped regardless of which ones were started, so this also serves as
     * rollback after a partial start.
     */
    private fun stopCollectors() {
        wifiManager.stopUpdates()
        bleManager.stopUpdates()
        locationManager.stopUpdates()
        altitudeManager.stop()
        motionManager.stop()
        gnssManager?.stopCollection()
    }

    suspend fun flushAndClearData() {
        dataManager.uploadRemainingData()
    }

    /**
     * Re-attempts GNSS callback registration while collection is active.
     * A no-op below API 24, where gnssManager is never constructed.
     */
    fun retryGnssCallbacks() {
        // Retries are skipped unless collection is starting or started.
        if (!collecting) {
            SDKLogger.d("DataHolder", "retryGnssCallbacks ignored: no active collection")
            return
        }
        gnssManager?.retryCallbackRegistration()
    }

    /**
     * Whether GNSS callbacks are currently registered. Always `false` below
     * API 24, where gnssManager is never constructed.
     */
    internal fun debugGnssCallbacksRegistered(): Boolean =
        gnssManager?.debugCallbacksRegistered ?: false

    /** Apply a new collection config to DataManager and the collectors. */
    fun applyConfig(config: AppConfiguration) {
        // Config updates must not interleave with start/stop transitions.
        lifecycleGate.withLock {
            // The config is stored even while stopped, so the next startCollection starts
            // collectors according to it.
            currentConfig = config

            // Forward config to DataManager
            dataManager.applyConfig(config)

            // Motion
            if (config.motion.enabled && MotionFieldPolicy.hasAnyEnabledField(config.motion)) {
                motionManager.applyConfig(config.motion)
            } else {
                // Motion is stopped when it is enabled but no field is enabled.
                motionManager.stop()
            }

            // Altitude
            if (config.altitude.enabled) {
                altitudeManager.applyConfig(config.altitude)
            } else {
                altitudeManager.stop()
            }

            // Location
            if (config.location.enabled) {
                locationManager.applyConfig(config.location)
            } else {
                locationManager.stopUpdates()
            }

            // WiFi
            if (config.wifi.enabled || DebugCollectionConfig.forceWifiEnabled) {
                // DebugCollectionConfig.forceWifiRttEnabled forces RTT sampling on top
                // of the applied config on every apply.
                val effectiveWifi = if (DebugCollectionConfig.forceWifiRttEnabled) {
                    // copy leaves config unchanged, so currentConfig and DataManager keep the
                    // unforced Wi-Fi settings.
                    config.wifi.copy(rttEnabled = true)
                } else {
                    config.wifi
                }
                wifiManager.applyConfig(effectiveWifi)
            } else {
                wifiManager.stopUpdates()
            }

            // BLE — enabled by config or by DebugCollectionConfig.forceBleEnabled.
            if (config.ble.enabled || DebugCollectionConfig.forceBleEnabled) {
                // Debug filters are merged into the configured filters, and the
                // cycle-scanner settings follow the debug overrides when set.
                val mergedBle = config.ble.copy(
                    serviceUuids = (config.ble.serviceUuids + DebugCollectionConfig.bleServiceUuidFilters)
                        .distinct(),
                    manufacturerIds = (config.ble.manufacturerIds + DebugCollectionConfig.bleManufacturerIdFilters)
                        .distinct(),
                    cycleScannerEnabled = DebugCollectionConfig.bleCycleScannerEnabledOverride
                        ?: config.ble.cycleScannerEnabled,
                    cycleIntervalMs = DebugCollectionConfig.bleCycleIntervalMsOverride
                        ?: config.ble.cycleIntervalMs,
                )
                // Example: configured serviceUuids [A, B] plus debug filters [B, C] give [A, B,
                // C]. A null override keeps the configured cycle setting.
                bleManager.applyConfig(mergedBle)
            } else {
                bleManager.stopUpdates()
            }

            // GNSS — null below API 24 (see gnssManager).
            gnssManager?.applyConfig(config.gnss)
            // GNSS always receives the config first, and is then stopped when disabled.
            if (!config.gnss.enabled) {
                gnssManager?.stopCollection()
            }
        }
    }

    companion object {

        @Volatile
        var instance: DataHolder? = null

        /**
         * Only the context from the first call is used; contexts passed to later calls are
         * ignored.
         */
        fun getInstance(context: Context): DataHolder {
            // The second null check inside the lock keeps concurrent first callers from creating
            // two instances.
            return instance ?: synchronized(this) {
                instance ?: DataHolder(context).also { instance = it }
            }
        }
    }
}
