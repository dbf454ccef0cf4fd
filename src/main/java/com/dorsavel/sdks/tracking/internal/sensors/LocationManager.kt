/*
 * Collects device location fixes and rotation-vector heading readings, and forwards them to the
 * data manager while recording is on. startUpdates asks the provider resolver which engine to use,
 * registers either the fused client or the platform providers, adds the heading sensor and arms a
 * main-thread stall check that re-registers providers when fixes stop arriving. Both engines, for
 * single and batched deliveries, send each fix through submitLocation, which builds a LocationData
 * and submits it only while recordUpdate is set. applyConfig replaces the request settings and
 * restarts running updates so the new values take effect.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.LocationConfiguration
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The class is itself the platform LocationListener and the SensorEventListener, so
 * removeUpdates(this) and unregisterListener(this) undo the platform and sensor registrations made
 * here. No permission check is done in this class; a missing permission shows up as a
 * SecurityException that is caught and logged.
 */
@SuppressLint("MissingPermission")
class LocationManager(private val context: Context, private val dataManager: DataManager): LocationListener, SensorEventListener {

    /**
     * The safe casts leave these null when a service is unavailable, and every use goes through ?.
     * so registration is then skipped.
     */
    private var locationManager: android.location.LocationManager? = null
    private var sensorManager: SensorManager? = null
    /**
     * Null when the device has no rotation vector sensor, in which case heading registration is
     * skipped.
     */
    private var headingSensor: Sensor? = null
    // Written on start and stop, read where fixes arrive (the executor thread) and in the stall check.
    @Volatile private var recordUpdate = false
    @Volatile private var currentLocation: Location? = null
    /**
     * Set once a provider registration succeeds and cleared on stop or restart; it gates
     * startUpdates, stopUpdates, the stall check and provider re-enable handling. On the pre-S
     * path it becomes true only when the posted registration actually runs.
     */
    private var isUpdateActive = false
    /**
     * These request settings hold the constructor defaults until applyConfig overwrites them. They
     * are read only when a request is built, so a change reaches the providers on the next
     * registration.
     */
    private var gpsIntervalMs: Long = 0
    private var networkIntervalMs: Long = 0
    private var minDistanceMeters: Float = 0f
    private var useNetworkProvider: Boolean = false
    private var locationPriority: Int = 0
    private var platformGpsQuality: Int = 0
    private var waitForAccurateLocation = false
    private var locationGranularity: Int = 0
    private var minUpdateIntervalMs: Long = 0
    private var maxLocationBatchMs: Long = 0
    /**
     * Receives fused callbacks and platform callbacks on S and later; a new one is created per
     * registration and shut down on stop or restart.
     */
    private var locationExecutor: ExecutorService? = null
    private var fusedClient: FusedLocationProviderClient? = null
    private var fusedCallback: LocationCallback? = null
    /**
     * Zero or negative disables the stall check entirely.
     */
    private var stallTimeoutMs: Long = 0
    /**
     * Elapsed-realtime millis of the last fix, or of the last start or restart, so a fresh
     * registration gets a full timeout window before it counts as stalled.
     */
    @Volatile private var lastFixElapsedMs: Long = 0L
    private val recoveryHandler = Handler(Looper.getMainLooper())
    /**
     * Example: with a 30000 ms timeout, a last fix at 100000 and a check at 131000, the gap of
     * 31000 exceeds the timeout, so providers are re-registered and the timestamp is reset. The
     * check then reposts itself 30000 ms later; once recording stops or the timeout is
     * non-positive it returns without reposting, which ends the loop.
     */
    private val stallCheck = object : Runnable {
        override fun run() {
            if (!recordUpdate || !isUpdateActive || stallTimeoutMs <= 0) return
            val now = SystemClock.elapsedRealtime()
            if (lastFixElapsedMs > 0 && now - lastFixElapsedMs > stallTimeoutMs) {
                SDKLogger.w(TAG, "No location for ${now - lastFixElapsedMs}ms — re-registering providers")
                restartUpdates()
            }
            recoveryHandler.postDelayed(this, stallTimeoutMs)
        }
    }

    /**
     * Batch delay and stall timeout come from the configuration current at construction; the
     * remaining defaults stay fixed until applyConfig.
     */
    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        headingSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        gpsIntervalMs = 500L
        networkIntervalMs = 1000L
        useNetworkProvider = true
        locationPriority = Priority.PRIORITY_HIGH_ACCURACY
        platformGpsQuality = android.location.LocationRequest.QUALITY_HIGH_ACCURACY
        locationGranularity = Granularity.GRANULARITY_FINE
        maxLocationBatchMs = ConfigManager.current.location.batchMaxDelayMs
        stallTimeoutMs = ConfigManager.current.location.stallTimeoutMs
    }

    /**
     * Called only from startUpdates; restartUpdates leaves the sensor registered, so heading keeps
     * flowing across provider restarts.
     */
    private fun registerHeadingSensor() {
        // Heading events are delivered on the dedicated sensor callback thread.
        headingSensor?.let {
            sensorManager?.registerListener(
                this,
                it,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorCallbackThread.handler
            )
        }
    }

    fun startUpdates() {
        if (isUpdateActive) return
        SDKLogger.i(TAG, "Start Location Updates")
        recordUpdate = true

        // Pick the fused or the platform engine for the current configuration.
        val provider = LocationProviderResolver.resolve(context, ConfigManager.current.location)
        SDKLogger.i(TAG, "Location provider resolved = $provider")
        if (provider == "fused") startFusedUpdates() else startPlatformUpdates()

        registerHeadingSensor()
        // The stall check ignores a zero timestamp, so seeding it with the start time is what lets
        // the first stall be detected even if no fix ever arrives.
        lastFixElapsedMs = SystemClock.elapsedRealtime()
        // Removing a pending check first keeps a single stall loop running across repeated starts.
        recoveryHandler.removeCallbacks(stallCheck)
        if (stallTimeoutMs > 0) recoveryHandler.postDelayed(stallCheck, stallTimeoutMs)
    }

    /** Re-register providers after a provider re-enable or a stall. Does nothing unless recording. */
    private fun restartUpdates() {
        // Only the provider registrations are rebuilt; the heading sensor and the stall loop stay
        // as they are. The resolver is asked again, so a restart can switch between the fused and
        // platform engines. Because isUpdateActive is cleared first, a failed re-registration
        // leaves the manager marked inactive.
        if (!recordUpdate) return
        // Unregister whichever engine was active before re-resolving.
        locationManager?.removeUpdates(this)
        fusedCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedCallback = null
        fusedClient = null
        locationExecutor?.shutdown()
        locationExecutor = null
        isUpdateActive = false
        val provider = LocationProviderResolver.resolve(context, ConfigManager.current.location)
        if (provider == "fused") startFusedUpdates() else startPlatformUpdates()
        lastFixElapsedMs = SystemClock.elapsedRealtime()
    }

    private fun startPlatformUpdates() {
        locationManager?.let {
            try {
                // On S and later the executor-based request API is used, and the GPS and network
                // registrations share one single-thread executor, so their fixes reach
                // submitLocation one at a time. A max update delay above the interval lets the
                // platform hold fixes and deliver them together through the list overload of
                // onLocationChanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val executor = Executors.newSingleThreadExecutor()
                    locationExecutor = executor
                    val gpsRequest = android.location.LocationRequest.Builder(gpsIntervalMs)
                        .setQuality(platformGpsQuality)
                        .setMinUpdateIntervalMillis(if (minUpdateIntervalMs > 0) minUpdateIntervalMs else gpsIntervalMs)
                        .setMinUpdateDistanceMeters(minDistanceMeters)
                        .setMaxUpdateDelayMillis(maxLocationBatchMs)
                        .build()
                    it.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, gpsRequest, executor, this)
                    // A network registration failure is only logged; the GPS registration stands
                    // and updates are still marked active.
                    if (useNetworkProvider) {
                        try {
                            val networkRequest = android.location.LocationRequest.Builder(networkIntervalMs)
                                .setQuality(android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                                .setMinUpdateDistanceMeters(minDistanceMeters)
                                .setMaxUpdateDelayMillis(maxLocationBatchMs)
                                .build()
                            it.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, networkRequest, executor, this)
                        } catch (ne: Exception) { SDKLogger.e(TAG, "Network provider not available: ${ne.message}") }
                    }
                    SDKLogger.i(TAG, "Location updates requested (platform batched, maxDelay=${maxLocationBatchMs}ms)")
                    isUpdateActive = true
                } else {
                    // The legacy overload without an executor delivers callbacks on the calling
                    // thread's Looper, so registration is posted to the main thread, which always
                    // has one; fixes on this path therefore arrive on the main thread, and
                    // isUpdateActive is set later than startUpdates returns.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        // A stop before this ran cleared recordUpdate; nothing is registered then.
                        if (!recordUpdate) return@post
                        try {
                            it.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, gpsIntervalMs, minDistanceMeters, this)
                            if (useNetworkProvider) {
                                try { it.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, networkIntervalMs, minDistanceMeters, this) }
                                catch (ne: Exception) { SDKLogger.e(TAG, "Network provider not available: ${ne.message}") }
                            }
                            SDKLogger.i(TAG, "Location updates requested (legacy)")
                            isUpdateActive = true
                        } catch (pe: SecurityException) { SDKLogger.e(TAG, "Location permission not granted: ${pe.message}") }
                    }
                }
            } catch (se: SecurityException) { SDKLogger.e(TAG, "Location permission not granted: ${se.message}") }
            catch (e: Exception) { SDKLogger.e(TAG, "Error requesting location updates: ${e.message}") }
        } ?: SDKLogger.e(TAG, "LocationManager service not available")
    }

    /**
     * A SecurityException is only logged and leaves updates inactive. Any other failure, such as
     * the client being unusable, falls back to the platform engine, which then overwrites
     * locationExecutor with its own.
     */
    private fun startFusedUpdates() {
        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            fusedClient = client
            val executor = Executors.newSingleThreadExecutor()
            locationExecutor = executor
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // A batched result may hold several fixes; each is submitted in list order.
                    result.locations.forEach { submitLocation(it) }
                }
            }
            fusedCallback = callback
            // Default the fastest interval to the requested one when unset.
            val fastest = if (minUpdateIntervalMs > 0) minUpdateIntervalMs else gpsIntervalMs
            // Priority and granularity come from the mapped configuration strings; batching and
            // the distance filter use the same values as the platform path.
            val fusedRequest = com.google.android.gms.location.LocationRequest.Builder(locationPriority, gpsIntervalMs)
                .setMinUpdateIntervalMillis(fastest)
                .setMinUpdateDistanceMeters(minDistanceMeters)
                .setMaxUpdateDelayMillis(maxLocationBatchMs)
                .setWaitForAccurateLocation(waitForAccurateLocation)
                .setGranularity(locationGranularity)
                .build()
            client.requestLocationUpdates(fusedRequest, executor, callback)
            SDKLogger.i(TAG, "Location updates requested (fused/GMS, maxDelay=${maxLocationBatchMs}ms)")
            isUpdateActive = true
        } catch (se: SecurityException) {
            SDKLogger.e(TAG, "Location permission not granted: ${se.message}")
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Fused location failed (${e.message}); falling back to platform")
            startPlatformUpdates()
        }
    }

    fun stopUpdates() {
        // A legacy registration still posted is not active yet; clearing recordUpdate skips it.
        if (!isUpdateActive) { recordUpdate = false; return }
        SDKLogger.i(TAG, "Stop Location Updates")
        // Drain FLP-batched fixes before unregistering.
        if (fusedCallback != null) {
            fusedClient?.let { client ->
                try {
                    // Tasks.await throws on the main thread, so there the flush is only started
                    // and not awaited. Off the main thread it blocks for up to 2 seconds, then
                    // sleeps briefly so fixes delivered on the executor can be submitted.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Tasks.await(client.flushLocations(), 2, TimeUnit.SECONDS)
                        // Give delivered results time to drain.
                        Thread.sleep(150)
                    } else {
                        client.flushLocations()
                    }
                    SDKLogger.i(TAG, "Flushed FLP-batched fixes before unregister")
                } catch (e: Exception) {
                    SDKLogger.w(TAG, "flushLocations failed/timed out: ${e.message}")
                }
            }
        }
        // Clearing the flag only after the flush lets the drained fixes pass the gate in
        // submitLocation; any fix arriving after this point is dropped there.
        recordUpdate = false
        recoveryHandler.removeCallbacks(stallCheck)
        locationManager?.removeUpdates(this)
        fusedCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedCallback = null
        fusedClient = null
        sensorManager?.unregisterListener(this)
        locationExecutor?.shutdown()
        locationExecutor = null
        isUpdateActive = false
        SDKLogger.i(TAG, "Location updates stopped")
    }

    override fun onLocationChanged(location: Location) {
        submitLocation(location)
    }

    /**
     * Platform batched delivery; fixes are submitted in list order, the same as single fixes.
     */
    override fun onLocationChanged(locations: MutableList<Location>) {
        SDKLogger.i(TAG, "Batched location: ${locations.size} fixes")
        locations.forEach { submitLocation(it) }
    }

    /** Submit one fix. Used by both platform and fused delivery paths (single and batched). */
    private fun submitLocation(location: Location) {
        // The cached fix and the stall timestamp are updated even when not recording, so stale-fix
        // detection does not depend on the recording flag.
        currentLocation = location
        lastFixElapsedMs = SystemClock.elapsedRealtime()
        SDKLogger.i(TAG, "New Location Data")
        // Accuracy fields that need Android O fall back to -1f on older versions. The time is
        // converted from epoch millis to fractional seconds, so 12345 ms becomes 12.345, and a
        // non-positive time falls back to the wall clock. Extras become a key-to-value map that
        // drops null values, or null when the fix has no extras; satelliteCount is always null.
        val locationData = LocationData(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            accuracy = location.accuracy,
            speed = location.speed,
            speedAccuracyMetersPerSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.speedAccuracyMetersPerSecond else -1f,
            bearing = location.bearing,
            bearingAccuracyDegrees = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.bearingAccuracyDegrees else -1f,
            verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else -1f,
            timestamp = if (location.time > 0) location.time / 1000.0 else System.currentTimeMillis() / 1000.0,
            elapsedRealtimeNanos = location.elapsedRealtimeNanos,
            provider = location.provider ?: "unknown",
            isFromMockProvider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider,
            satelliteCount              = null,
            extras                      = location.extras?.keySet()
                ?.mapNotNull { key -> @Suppress("DEPRECATION") location.extras?.get(key)?.let { key to it } }?.toMap()
        )
        // Fixes that arrive after stop or shutdown are built but never submitted.
        if (recordUpdate) dataManager.submitLocationUpdates(locationData)
    }

    @Deprecated(
        message = "Deprecated in Java",
        replaceWith = ReplaceWith(expression = "")
    )
    /**
     * Intentionally empty; status changes play no part in recovery here.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
        SDKLogger.i(TAG, "Provider enabled: $provider — re-registering")
        // Posting to the same main-thread handler as the stall check keeps restarts from both
        // sources serialized on one thread.
        if (recordUpdate && isUpdateActive) recoveryHandler.post { restartUpdates() }
    }

    override fun onProviderDisabled(provider: String) {
        // Only logged; if no fixes arrive afterwards, the stall check is what re-registers
        // providers.
        SDKLogger.e(TAG, "Provider disabled: $provider")
    }

    /**
     * Runs on the sensor callback thread, separate from the location threads.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is the azimuth in radians from -π to π; negatives are shifted into 0
            // to 360, so -90 degrees becomes 270.
            var azimuth = Math.toDegrees(orientation[0].toDouble())
            if (azimuth < 0) azimuth += 360
            // Raw rotation vector components, defaulting to 0 when the event carries fewer values.
            val x = if (event.values.isNotEmpty()) event.values[0].toDouble() else 0.0
            val y = if (event.values.size > 1) event.values[1].toDouble() else 0.0
            val z = if (event.values.size > 2) event.values[2].toDouble() else 0.0
            // trueHeading is set to -1.0 because only the magnetic azimuth is computed;
            // headingAccuracy carries the sensor's accuracy status as a float.
            val headingData = HeadingData(
                trueHeading = -1.0,
                magneticHeading = azimuth,
                headingAccuracy = event.accuracy.toFloat(),
                x = x,
                y = y,
                z = z,
                timestamp = System.currentTimeMillis() / 1000.0
            )
            if (recordUpdate) dataManager.submitHeadingUpdates(headingData)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Same teardown as stopUpdates but with no flush, so it never blocks; batched fused fixes
     * still pending are not drained.
     */
    fun shutdown() {
        recordUpdate = false
        recoveryHandler.removeCallbacks(stallCheck)
        locationManager?.removeUpdates(this)
        fusedCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedCallback = null
        fusedClient = null
        sensorManager?.unregisterListener(this)
        locationExecutor?.shutdown()
        locationExecutor = null
    }

    /**
     * Matching is case-insensitive; any unrecognised or empty value maps to high accuracy.
     */
    private fun mapLocationPriority(p: String): Int = when (p.lowercase()) {
        "balanced" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
        "passive" -> Priority.PRIORITY_PASSIVE
        "low_power" -> Priority.PRIORITY_LOW_POWER
        else -> Priority.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Case-insensitive; anything other than coarse or permission yields fine granularity.
     */
    private fun mapLocationGranularity(g: String): Int = when (g.lowercase()) {
        "coarse" -> Granularity.GRANULARITY_COARSE
        "permission" -> Granularity.GRANULARITY_PERMISSION_LEVEL
        else -> Granularity.GRANULARITY_FINE
    }

    /**
     * Platform counterpart of the priority mapping: passive and low_power both map to low power
     * quality, and unknown values map to high accuracy.
     */
    private fun mapLocationQuality(p: String): Int = when (p.lowercase()) {
        "balanced" -> android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY
        "passive", "low_power" -> android.location.LocationRequest.QUALITY_LOW_POWER
        else -> android.location.LocationRequest.QUALITY_HIGH_ACCURACY
    }

    fun applyConfig(config: LocationConfiguration) {
        // Clamped floors: a configured 100 ms GPS interval becomes 250, a 200 ms network interval
        // becomes 500, and a negative batch delay or minimum interval becomes 0. The stall timeout
        // is left as is, so a non-positive value turns the stall check off.
        gpsIntervalMs = config.gpsIntervalMs.coerceAtLeast(250L)
        networkIntervalMs = config.networkIntervalMs.coerceAtLeast(500L)
        minDistanceMeters = config.minDistanceMeters
        useNetworkProvider = config.useNetworkProvider
        maxLocationBatchMs = config.batchMaxDelayMs.coerceAtLeast(0L)
        stallTimeoutMs = config.stallTimeoutMs
        locationPriority = mapLocationPriority(config.priority)
        platformGpsQuality = mapLocationQuality(config.priority)
        waitForAccurateLocation = config.waitForAccurateLocation
        locationGranularity = mapLocationGranularity(config.granularity)
        minUpdateIntervalMs = config.minUpdateIntervalMs.coerceAtLeast(0L)
        // Running updates are restarted through stopUpdates and startUpdates, which flushes fused
        // batches first and rebuilds every request with the new values; when inactive, the
        // settings take effect at the next start.
        if (isUpdateActive) {
            stopUpdates()
            startUpdates()
        }
    }

    companion object {
        private const val TAG = "LocationManager"
    }
}
