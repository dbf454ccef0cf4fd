package com.dorsavel.sdks.tracking.internal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.DeliveryStop
import com.dorsavel.sdks.tracking.DorsaVel
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceManager
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceParams
import com.dorsavel.sdks.tracking.internal.geofence.RouteController
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore
import com.dorsavel.sdks.tracking.internal.geofence.RouteWatchdogWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground tracking service.
 *
 * Owns:
 *  - the [SensorCollectionManager] sessions
 *  - the anti-throttling GPS location signal
 *  - the integrated WiFi positioning lifecycle
 *  - distance-based route (geofence) monitoring
 *
 * Tracking is driven over Intents ([ACTION_START] / [ACTION_STOP]).
 */
internal class TrackingService : Service(), LocationListener {

    companion object {
        @Volatile private var running = false

        // Reference to the live instance so a debug dump can read the volatile lifecycle
        // fields (active sessions, wake lock, WiFi/FG state). Cleared in onDestroy.
        // WeakReference so a destroyed service is never pinned.
        @Volatile
        private var instanceRef: WeakReference<TrackingService>? = null

        const val ACTION_START = "com.dorsavel.tracking.START"
        const val ACTION_STOP = "com.dorsavel.tracking.STOP"
        const val EXTRA_TARGET = "TARGET"
        const val EXTRA_SESSION = "SESSION_ID"
        const val EXTRA_SKIP_SESSION_START = "SKIP_SESSION_START"

        // Geofence route lifecycle. REGISTER_STOPS promotes the service and starts route
        // monitoring for the persisted stops. CLEAR_STOPS stops that monitoring and clears
        // geofences.
        const val ACTION_REGISTER_STOPS = "com.dorsavel.tracking.REGISTER_STOPS"
        const val ACTION_CLEAR_STOPS = "com.dorsavel.tracking.CLEAR_STOPS"

        // Resumes persisted sessions and an active route.
        const val ACTION_RESUME_SESSIONS = "com.dorsavel.tracking.RESUME_SESSIONS"

        // Geofence transitions routed through the service so it can promote itself to a
        // foreground service first, then reconcile.
        const val ACTION_GEOFENCE_ENTER = "com.dorsavel.tracking.GEOFENCE_ENTER"
        const val ACTION_GEOFENCE_EXIT = "com.dorsavel.tracking.GEOFENCE_EXIT"
        const val EXTRA_DELIVERY_IDS = "DELIVERY_IDS"

        internal const val PREFS_NAME = "DoorstepAISDKPrefs"
        internal const val KEY_NOTIF_TITLE = "notificationTitle"
        internal const val KEY_NOTIF_TEXT = "notificationText"
        private const val KEY_MANUAL_FOREGROUND = "manualForeground"

        // Route lifecycle keys.
        const val KEY_ROUTE_ACTIVE = "routeActive"
        const val KEY_ROUTE_MANUAL_FOREGROUND = "routeManualForeground"

        private const val DEFAULT_NOTIF_TITLE = "Delivery Tracking"
        private const val DEFAULT_NOTIF_TEXT = "Recording location & motion data with WiFi positioning"

        fun isRunning(): Boolean = running

        /**
         * In-process snapshot of live service state for debugging. Reads the current
         * instance's volatile fields directly. Reads are wrapped so a race degrades to a
         * placeholder value instead of throwing.
         */
        internal fun debugSnapshot(): Map<String, Any> {
            // With no live instance only the running flag is reported.
            val service = instanceRef?.get() ?: return mapOf("serviceRunning" to running)
            // activeSessions is a concurrent set, so the copy does not throw; the placeholder stays
            // for any other read failure.
            val activeSessions = runCatching { service.activeSessions.toList() }.getOrDefault(listOf("<read-race>"))
            val wakeLockHeld = runCatching { service.wakeLock?.isHeld == true }.getOrDefault(false)
            return mapOf(
                "serviceRunning" to running,
                "activeSessions" to activeSessions,
                "wakeLockHeld" to wakeLockHeld,
                "wifiPositioningActive" to service.isWifiPositioningActive,
                "foregroundStarted" to service.isForegroundStarted,
            )
        }

        fun startRoute(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_REGISTER_STOPS
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // Foreground starts can be refused by the OS, for example from the background. The
                // failure is logged and the route is not started.
                SDKLogger.w(TAG, "startRoute foreground start blocked: ${e.message}")
            }
        }

        /** Re-arms persisted sessions and an active route. */
        fun resumeSessions(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_RESUME_SESSIONS
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                SDKLogger.w(TAG, "resumeSessions foreground start blocked: ${e.message}")
            }
        }

        fun clearRoute(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_CLEAR_STOPS
            }
            try {
                // startService, not startForegroundService: clearing does not promote the
                // service to the foreground.
                context.startService(intent)
            } catch (e: Exception) {
                SDKLogger.w(TAG, "clearRoute dispatch failed: ${e.message}")
            }
        }

        fun sendGeofenceTransition(context: Context, action: String, deliveryIds: Array<String>) {
            val intent = Intent(context, TrackingService::class.java).apply {
                this.action = action
                putExtra(EXTRA_DELIVERY_IDS, deliveryIds)
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                SDKLogger.w(TAG, "Geofence transition foreground start blocked: ${e.message}")
            }
        }

        private const val TAG = "TrackingService"
        private const val ANTI_THROTTLING_SIGNAL_INTERVAL = 30_000L
        // Register for all GPS updates; they only serve as the throttling signal.
        private const val ANTI_THROTTLING_MIN_DISTANCE = 0f
    }

    internal val dataCollector: SensorCollectionManager = SensorCollectionManager()
    // Read by the delayed shutdown on the IO scope while start and stop commands change it on main.
    internal val activeSessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var wakeLock: PowerManager.WakeLock? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var delayedStopJob: Job? = null
    // The latest start ID; a shutdown only stops the service if no start came after it was scheduled.
    @Volatile
    private var lastStartId = 0
    private lateinit var locationManager: LocationManager

    private var isWifiPositioningActive = false
    // True once promoteToForegroundIfNeeded() called startForeground() or deferred to a
    // host-owned foreground service. Every promotion site gates on this flag.
    private var isForegroundStarted = false
    private var infrastructureReady = false

    // Debounce counters: consecutive fixes outside a stop's exit radius.
    private val outsideCounts = ConcurrentHashMap<String, Int>()
    // Current cadence of route location updates; null when no request is registered.
    @Volatile
    private var currentNear: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        SDKLogger.d(TAG, "onCreate called")
        running = true
        instanceRef = WeakReference(this)
        // Infrastructure initialization happens on the first start command that requires it.
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        try {
            SDKLogger.d(TAG, "onStartCommand called with action: ${intent?.action}")

            // A null intent means the OS restarted this START_STICKY service.
            if (intent == null) {
                return handleStickyRestart()
            }

            when (intent.action) {
                // An explicit resume follows the same path as a null-intent sticky restart.
                ACTION_RESUME_SESSIONS -> return handleStickyRestart()

                ACTION_REGISTER_STOPS -> {
                    if (!promoteToForegroundIfNeeded()) {
                        SDKLogger.e(TAG, "Unable to promote route service to foreground; stopping safely.")
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    if (!initializeInfrastructureIfNeeded()) {
                        SDKLogger.e(TAG, "Unable to initialize tracking infrastructure for route; stopping safely.")
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    startRouteMonitoring()
                    return START_STICKY
                }
                ACTION_CLEAR_STOPS -> {
                    ensureRouteComponents()
                    clearRouteMonitoring()
                    // Sessions still running keep the service up after the route is cleared.
                    if (activeSessions.isEmpty()) scheduleDelayedShutdown()
                    return START_NOT_STICKY
                }
                ACTION_GEOFENCE_ENTER, ACTION_GEOFENCE_EXIT -> {
                    val routeStore = routeStore()
                    // This reads the persisted flag, not the in-memory one. A service freshly
                    // created by a transition has routeActive false even when a route is live.
                    if (!routeStore.isRouteActive()) {
                        // Late event for a cleared route: no foreground promotion, no infra init,
                        // just make sure no geofences linger.
                        SDKLogger.i(TAG, "Geofence transition for an inactive route; clearing stale geofences")
                        ensureRouteComponents()
                        geofenceManager?.clearAll()
                        // Stops only when neither a session nor in-memory route monitoring keeps
                        // this instance busy.
                        if (activeSessions.isEmpty() && !routeActive) stopSelf()
                        return START_NOT_STICKY
                    }
                    if (!promoteToForegroundIfNeeded()) {
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    // The result is ignored here. Route reconciliation does not need the sensor
                    // infrastructure.
                    initializeInfrastructureIfNeeded()
                    // In-memory inactive but persisted active with stops means this is a new
                    // instance for an existing route, so monitoring is restarted rather than only
                    // assembled.
                    if (!routeActive && routeStore.isRouteActive() && routeStore.currentStops().isNotEmpty()) {
                        startRouteMonitoring()
                    } else {
                        ensureRouteComponents()
                    }
                    // Transitions trigger a distance-to-stop reconciliation.
                    reEvaluateByDistance()
                    return START_STICKY
                }
            }

            if (intent.action == ACTION_START) {
                // Promote to foreground first to satisfy OS 5s startForeground() contract.
                if (!promoteToForegroundIfNeeded()) {
                    SDKLogger.e(TAG, "Unable to promote service to foreground; stopping safely.")
                    abortAppSideStart(intent, "fgs_denied")
                    stopSelf()
                    return START_NOT_STICKY
                }

                if (!initializeInfrastructureIfNeeded()) {
                    SDKLogger.e(TAG, "Unable to initialize tracking infrastructure; stopping safely.")
                    abortAppSideStart(intent, "infra_init_failed")
                    stopSelf()
                    return START_NOT_STICKY
                }

                SDKLogger.i(TAG, "start tracking")
                val target = intent.getStringExtra(EXTRA_TARGET)
                if (target.isNullOrBlank()) {
                    SDKLogger.e(TAG, "Missing TARGET; dropping ACTION_START safely")
                    return START_NOT_STICKY
                }
                val sessionId = intent.getStringExtra(EXTRA_SESSION)
                if (sessionId.isNullOrBlank()) {
                    SDKLogger.e(TAG, "Missing SESSION_ID; dropping ACTION_START safely")
                    return START_NOT_STICKY
                }
                val skipSessionStart = intent.getBooleanExtra(EXTRA_SKIP_SESSION_START, false)

                // A duplicate start returns before the registry or watchdog is touched, so
                // registration happens once per session ID.
                if (activeSessions.contains(sessionId)) {
                    SDKLogger.i(TAG, "Session $sessionId is already being tracked. Ignoring duplicate start command.")
                    return START_STICKY
                }

                // When the session was created upstream, only local bookkeeping and persistence
                // happen here.
                if (!skipSessionStart) {
                    dataCollector.start(target, sessionId, StartTrackingResultLogger)
                } else {
                    SDKLogger.d(TAG, "Session already started upstream; skipping session creation.")
                }
                activeSessions.add(sessionId)
                // Persisting the manual-foreground choice lets a sticky restart decide whether to
                // post the SDK notification.
                SessionRegistry.register(applicationContext, sessionId, target, getPrefs().getBoolean(KEY_MANUAL_FOREGROUND, false))
                SessionWatchdogWorker.schedule(applicationContext)

                // WiFi starts only on the transition from zero to one session.
                // startWifiPositioning also ignores repeat calls.
                if (activeSessions.size == 1) {
                    startWifiPositioning()
                }

                // A new session cancels any pending shutdown from an earlier stop.
                delayedStopJob?.cancel()
                delayedStopJob = null
            } else if (intent.action == ACTION_STOP) {
                val sessionId = intent.getStringExtra(EXTRA_SESSION)
                if (sessionId.isNullOrBlank()) {
                    SDKLogger.e(TAG, "Missing SESSION_ID; dropping ACTION_STOP safely")
                    return START_NOT_STICKY
                }
                handleStopSession(sessionId)
            } else {
                SDKLogger.w(TAG, "Unknown action: ${intent.action}. Ignoring safely.")
                return START_NOT_STICKY
            }

            // A handled ACTION_STOP also reaches here and returns START_STICKY.
            return START_STICKY
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Unhandled service command error; stopping safely", e)
            stopSelf()
            return START_NOT_STICKY
        }
    }

    /**
     * Starts the integrated WiFi positioning service.
     */
    @SuppressLint("MissingPermission")
    fun startWifiPositioning() {
        if (isWifiPositioningActive) {
            SDKLogger.i(TAG, "WiFi already active")
            return
        }
        // The config switch is checked before permissions, so a disabled WiFi feature never logs a
        // permission error.
        if (!ConfigManager.current.wifi.enabled) {
            SDKLogger.i(TAG, "WiFi disabled by config")
            return
        }
        // Check all required permissions at once
        if (!hasRequiredPermissions()) {
            SDKLogger.e(TAG, "Missing required permissions for WiFi")
            return
        }

        SDKLogger.i(TAG, "Starting WiFi with anti-throttling location signals")

        try {
            // Start anti-throttling GPS location signal
            startAntiThrottlingLocationSignals()

            // Get WiFi-related components from DataHolder
            val dataHolder = DataHolder.getInstance(this)

            // Start upload timer if not already running
            if (!dataHolder.collecting) {
                SDKLogger.i(TAG, "Starting upload timer for WiFi data transmission")
                dataHolder.dataManager.startUploadTimer()
            }

            // Start real WiFi scanning
            dataHolder.wifiManager.startUpdates()

            isWifiPositioningActive = true
            SDKLogger.i(TAG, "WiFi active - integrated with main tracking service")

        } catch (e: Exception) {
            SDKLogger.e(TAG, "Error starting WiFi: ${e.message}", e)
        }
    }

    /**
     * Starts GPS location signals to prevent WiFi scan throttling
     */
    @SuppressLint("MissingPermission")
    private fun startAntiThrottlingLocationSignals() {
        try {
            // Request location updates to create location signals for WiFi anti-throttling
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                ANTI_THROTTLING_SIGNAL_INTERVAL,
                ANTI_THROTTLING_MIN_DISTANCE,
                this
            )

            SDKLogger.i(TAG, "Anti-throttling location signals started - reducing WiFi scan throttling")

        } catch (e: SecurityException) {
            SDKLogger.e(TAG, "Location permission denied for anti-throttling signals: ${e.message}")
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Error starting anti-throttling location signals: ${e.message}")
        }
    }

    /**
     * Stops WiFi positioning
     */
    fun stopWifiPositioning() {
        if (!isWifiPositioningActive) {
            SDKLogger.i(TAG, "WiFi positioning not active")
            return
        }

        SDKLogger.i(TAG, "Stopping WiFi positioning")

        try {
            // Stop anti-throttling location signals
            stopAntiThrottlingLocationSignals()

            val dataHolder = DataHolder.getInstance(this)
            dataHolder.wifiManager.stopUpdates()

            isWifiPositioningActive = false
            SDKLogger.i(TAG, "WiFi positioning stopped")

        } catch (e: Exception) {
            SDKLogger.e(TAG, "Error stopping WiFi positioning: ${e.message}", e)
        }
    }

    /**
     * Stops anti-throttling GPS location signals
     */
    private fun stopAntiThrottlingLocationSignals() {
        try {
            // This removes only this listener's GPS registration. Route updates use a separate
            // callback on the fused client.
            locationManager.removeUpdates(this)
            SDKLogger.i(TAG, "Anti-throttling location signals stopped")
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Error stopping anti-throttling location signals: ${e.message}", e)
        }
    }

    /**
     * Check if all required permissions are granted (called once at start)
     */
    private fun hasRequiredPermissions(): Boolean {
        val requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
        )

        // All four must be granted. Coarse location alone is not enough.
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SDKLogger.d(TAG, "onDestroy called")
        running = false
        // Stop route location updates, then release the reconcile thread.
        runCatching { fusedClient?.removeLocationUpdates(routeLocationCallback) }
        // This uses the field rather than reconcileHandler, so destroying a service that never did
        // route work does not create and start the thread.
        reconcileThread?.quitSafely()
        reconcileThread = null

        // Stop WiFi positioning first
        stopWifiPositioning()

        activeSessions.forEach { sessionId ->
            dataCollector.stop(sessionId)
        }

        safeReleaseWakeLock()
        // Cancelling the scope also cancels a pending delayed shutdown and any sticky-restart
        // resume still in flight.
        scope.cancel()
        instanceRef = null
    }

    override fun onBind(intent: Intent): Nothing? = null

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val chan = NotificationChannel(
            "doorstep_tracking",
            "Delivery Tracking",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(chan)
        return chan.id
    }

    private fun abortAppSideStart(intent: Intent, reason: String) {
        val sessionId = intent.getStringExtra(EXTRA_SESSION)
        // Without a session ID there is no app-side session to abort.
        if (sessionId.isNullOrBlank()) return
        try {
            // Throwable is caught so a failure here cannot mask the stopSelf that follows.
            DorsaVel.stopDeliveryInternal(sessionId, reason)
        } catch (e: Throwable) {
            // Best-effort cleanup of the app-side session.
            SDKLogger.w(TAG, "abortAppSideStart($sessionId) failed: ${e.message}")
        }
    }

    private fun promoteToForegroundIfNeeded(manualForegroundOverride: Boolean? = null): Boolean {
        // True only once promotion has completed for this instance.
        if (isForegroundStarted) return true

        val prefs = getPrefs()
        val routeActive = prefs.getBoolean(KEY_ROUTE_ACTIVE, false)
        // While a route is active, the route's manual-foreground preference wins over both the
        // override and the session preference. For example, routeActive true with
        // routeManualForeground false and an override of true still calls startForeground().
        val manualForeground = if (routeActive) {
            prefs.getBoolean(KEY_ROUTE_MANUAL_FOREGROUND, false)
        } else {
            manualForegroundOverride ?: prefs.getBoolean(KEY_MANUAL_FOREGROUND, false)
        }
        if (manualForeground) {
            SDKLogger.i(TAG, "manualForeground=true; skipping startForeground() and relying on host FGS")
            // No notification is posted here. The host app must already be running its own
            // foreground service for this path to stay legal.
            isForegroundStarted = true
            return true
        }

        try {
            val title = prefs.getString(KEY_NOTIF_TITLE, DEFAULT_NOTIF_TITLE) ?: DEFAULT_NOTIF_TITLE
            val body = prefs.getString(KEY_NOTIF_TEXT, DEFAULT_NOTIF_TEXT) ?: DEFAULT_NOTIF_TEXT
            // foregroundServiceType was introduced in API 29 — pass 0 (no type) on older API.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = createNotificationChannel()
                NotificationCompat.Builder(this, channelId)
            } else {
                NotificationCompat.Builder(this)
            }
            val notif: Notification = builder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build()

            // Use the type-aware overload only on API 29+; older API uses the 2-arg call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The notification ID is fixed, so repeated promotions across instances replace
                // one notification instead of stacking.
                startForeground(123, notif, type)
            } else {
                startForeground(123, notif)
            }
            isForegroundStarted = true
            return true
        } catch (e: Exception) {
            // ForegroundServiceStartNotAllowedException only exists on API 31+, so check the
            // class name instead of referencing the type.
            val fgsBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                e.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException"
            if (fgsBlocked) {
                SDKLogger.e(TAG, "Foreground start rejected by Android policy", e)
            } else {
                SDKLogger.e(TAG, "Failed to promote service to foreground", e)
            }
            return false
        }
    }

    private fun initializeInfrastructureIfNeeded(): Boolean {
        // Success is remembered per instance. A failure leaves the flag false so the next command
        // retries, and releases any wake lock taken so far.
        if (infrastructureReady) return true
        try {
            // Initialize location manager
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Config-driven: hold a continuous partial wake lock only when misc.holdWakeLock is set.
            if (ConfigManager.current.misc.holdWakeLock) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "DorsaVel::WakeLock"
                )
                // Acquired without a timeout. It is held until safeReleaseWakeLock, delayed
                // shutdown or onDestroy.
                wakeLock?.acquire()
                SDKLogger.i(TAG, "Continuous wake lock acquired (misc.holdWakeLock=true)")
            } else {
                SDKLogger.i(TAG, "Continuous wake lock DISABLED by config (misc.holdWakeLock=false); relying on wake-up sensors + location wake windows")
            }

            SDKLogger.i(TAG, "init data collector")
            dataCollector.init(this, InitializeInfrastructureCallback)

            // A missing key is not fatal. Infrastructure still counts as ready.
            if (!ApiKeyStore.restoreIfNeeded(applicationContext)) {
                SDKLogger.w(TAG, "No persisted API key available; recovery will wait for host re-init")
            }

            infrastructureReady = true
            return true
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Infrastructure initialization failed", e)
            safeReleaseWakeLock()
            return false
        }
    }

    private fun safeReleaseWakeLock() {
        try {
            // Releasing an unheld wake lock throws, so the lock is checked first.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Failed to release wake lock cleanly: ${e.message}")
        }
    }

    private fun handleStopSession(sessionId: String) {
        SDKLogger.i(TAG, "stop tracking for session: $sessionId")
        // An unknown session ID still reaches dataCollector.stop and the registry; nothing checks
        // membership first.
        dataCollector.stop(sessionId)
        activeSessions.remove(sessionId)
        SessionRegistry.unregister(applicationContext, sessionId)

        if (activeSessions.isEmpty()) {
            // An active route keeps the service alive even with no sessions left.
            if (routeActive) {
                // Route monitoring still needs the service. Keep running, but stop
                // WiFi scanning now that no collection session is active.
                SDKLogger.i(TAG, "All sessions stopped but route still active; keeping service alive for geofencing")
                stopWifiPositioning()
            } else {
                SDKLogger.i(TAG, "All sessions stopped")
                // Cancel the watchdog only when no persisted session needs recovery.
                if (SessionRegistry.all(applicationContext).isEmpty()) {
                    SessionWatchdogWorker.cancel(applicationContext)
                }
                scheduleDelayedShutdown()
            }
        }
    }

    // LocationListener implementation
    override fun onLocationChanged(location: Location) {
        // GPS updates only serve as the anti-throttling signal; the fix itself is unused.
    }

    override fun onProviderEnabled(provider: String) {
        SDKLogger.d(TAG, "Location provider enabled: $provider")
    }
    override fun onProviderDisabled(provider: String) {
        SDKLogger.w(TAG, "Location provider disabled: $provider")
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // Deprecated callback; intentionally empty.
    }

    @SuppressLint("MissingPermission")
    private fun scheduleDelayedShutdown() {
        delayedStopJob?.cancel()
        // Even with zero delay the stop runs asynchronously on the IO scope. That is why
        // activeSessions is checked again before stopping.
        val delayMillis = 0L // stop immediately
        val startId = lastStartId
        delayedStopJob = scope.launch {
            SDKLogger.i(TAG, "Delayed shutdown executed")
            // A start that arrived after scheduling keeps the service alive; one that arrives
            // during the wait cancels this job.
            if (activeSessions.isEmpty()) {
                // Grace wait, WiFi stop and the flush worker's drain; stopSelfResult comes last and
                // keeps the service, and its wake lock, when a newer start command has arrived.
                if (delayedShutdown(delayMillis, startId)) safeReleaseWakeLock()
            }
        }
    }

    /**
     * Sticky restart (null intent) or an explicit resume. Sessions come from the persisted
     * registry and a persisted active route resumes route monitoring.
     */
    private fun handleStickyRestart(): Int {
        val registrySessions = SessionRegistry.all(applicationContext)
        val routePending = routeStore().let { it.isRouteActive() && it.currentStops().isNotEmpty() }
        // Nothing persisted to resume, so it returns NOT_STICKY and the OS does not keep
        // restarting an idle service.
        if (registrySessions.isEmpty() && !routePending) {
            SDKLogger.i(TAG, "Sticky restart with nothing to resume; stopping.")
            stopSelf()
            return START_NOT_STICKY
        }
        // A resumed host-owned foreground notification must not be replaced by the SDK notification.
        val resumeManualFgs =
            registrySessions.isNotEmpty() && registrySessions.values.all { it.manualForeground }
        // Short-circuits, so infrastructure is initialized only after promotion succeeded.
        if (!promoteToForegroundIfNeeded(manualForegroundOverride = resumeManualFgs) ||
            !initializeInfrastructureIfNeeded()
        ) {
            // Stop instead of START_STICKY so the OS does not keep re-delivering the same
            // null intent; the watchdog retries later.
            SDKLogger.e(TAG, "Sticky restart could not promote/init; the watchdog will retry.")
            stopSelf()
            return START_NOT_STICKY
        }
        if (routePending) startRouteMonitoring()
        // Sessions this instance already tracks are skipped, so an explicit resume does not
        // duplicate them.
        val toResume = registrySessions.filterKeys { it !in activeSessions }
        if (toResume.isEmpty()) {
            return START_STICKY
        }
        SDKLogger.i(TAG, "Sticky restart: resuming ${toResume.size} session(s): ${toResume.keys}")
        // Config loading and DataHolder setup run off the main thread. Only the state changes
        // below hop back to Main.
        scope.launch {
            try {
                val config = ConfigManager.ensureLoaded()
                val holder = DataHolder.getInstance(this@TrackingService)
                holder.applyConfig(config)
                DeviceIdentifier.init(applicationContext)
                // Service mutations stay on the main thread, same as commands.
                withContext(Dispatchers.Main) {
                    resumeStickySessions(toResume, holder)
                    delayedStopJob?.cancel()
                    delayedStopJob = null
                }
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Sticky-restart resume failed", e)
            }
        }
        return START_STICKY
    }

    // Lazily assembled so no route infrastructure exists until a route needs it.
    @Volatile
    private var fusedClient: FusedLocationProviderClient? = null
    @Volatile
    private var geofenceManager: GeofenceManager? = null
    @Volatile
    private var routeController: RouteController? = null

    private fun routeStore(): RouteStore = RouteStore(applicationContext)

    private fun getPrefs(): SharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    private fun ensureRouteComponents() {
        if (fusedClient == null) fusedClient = LocationServices.getFusedLocationProviderClient(this)

        if (geofenceManager == null) geofenceManager = GeofenceManager(applicationContext)

        if (routeController == null) routeController = RouteController(applicationContext)
    }

    private var routeActive = false

    // Background thread for all route location work; quit in onDestroy.
    @Volatile
    private var reconcileThread: HandlerThread? = null

    // Created on first use; its thread priority comes from remote config.
    private val reconcileHandler: Handler by lazy {
        // The thread is published to reconcileThread so onDestroy can quit it. It only exists once
        // something has touched reconcileHandler.
        val thread = HandlerThread("doorstep-geofence-reconcile", resolveReconcileThreadPriority())
        thread.start()
        reconcileThread = thread
        Handler(thread.looper)
    }

    // Maps misc.geofence.workQueueQosClass to a thread priority; unknown or unreadable values
    // fall back to the userInitiated priority.
    private fun resolveReconcileThreadPriority(): Int {
        // A config read that throws falls back to the userInitiated priority instead of failing
        // thread creation.
        val qosClass = runCatching { ConfigManager.current.misc.geofence.workQueueQosClass }
            .getOrDefault("userInitiated")
            .lowercase(Locale.ROOT)
        // Values are lowercased first, so "UserInitiated" and "userinitiated" map the same way.
        return when (qosClass) {
            "background" -> Process.THREAD_PRIORITY_LOWEST
            "userinitiated" -> Process.THREAD_PRIORITY_FOREGROUND
            "utility" -> Process.THREAD_PRIORITY_BACKGROUND
            "default" -> Process.THREAD_PRIORITY_DEFAULT
            "userinteractive" -> Process.THREAD_PRIORITY_URGENT_DISPLAY
            else -> Process.THREAD_PRIORITY_FOREGROUND
        }
    }

    // Runs tasks on the reconcile thread.
    private val reconcileExecutor: Executor =
        Executor { command ->
            reconcileHandler.post(
                command
            )
        }

    private val reconcileLooper: Looper
        get() =
            reconcileHandler.looper

    private val routeLocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a location leaves the cadence and the counters untouched.
            val fix = result.lastLocation ?: return
            val stops = routeStore().currentStops()
            if (stops.isEmpty()) return
            // Params are re-read on every fix, so remote-config changes reach the geofence manager
            // without restarting the route.
            val p = GeofenceParams.fromRemoteConfig()
            geofenceManager?.let { manager ->
                manager.radiusM = p.radiusM
                manager.responsivenessMs = p.responsivenessMs
                manager.maxActive = p.maxActive
                manager.reRegisterThresholdM = p.reRegisterThresholdM
                manager.maybeReregister(stops, fix)
            }
            val nearestM = reconcileGeofences(fix, stops, p)
            updateCadence(nearestM, p)
        }
    }

    private fun startRouteMonitoring() {
        val store = routeStore()
        val stops = store.currentStops()
        // With no stops the route is neither marked active nor persisted, yet REGISTER_STOPS still
        // returns START_STICKY.
        if (stops.isEmpty()) {
            SDKLogger.w(TAG, "REGISTER_STOPS with no persisted stops; ignoring")
            return
        }
        routeActive = true
        store.setRouteActive(true)
        ensureRouteComponents()
        // Monitoring starts at the near cadence. The first fix then settles the real band through
        // updateCadence.
        requestRouteLocationUpdates(near = true)
        registerInitialGeofences()
        RouteWatchdogWorker.schedule(applicationContext)
        SDKLogger.i(TAG, "Route monitoring started for ${stops.size} stop(s)")
    }

    private fun clearRouteMonitoring() {
        routeActive = false
        runCatching { fusedClient?.removeLocationUpdates(routeLocationCallback) }
        geofenceManager?.clearAll()
        routeController?.clear("route_cleared")

        outsideCounts.clear()
        // Resetting to null forces the next route request to be issued regardless of the last
        // band.
        currentNear = null
        RouteWatchdogWorker.cancel(applicationContext)

        SDKLogger.i(TAG, "Route monitoring cleared")
    }

    @SuppressLint("MissingPermission")
    private fun requestRouteLocationUpdates(near: Boolean, params: GeofenceParams = GeofenceParams.fromRemoteConfig()) {
        if (!hasFineLocation()) {
            SDKLogger.w(TAG, "No location permission; not requesting route location updates")
            return
        }
        val client = fusedClient ?: return
        val interval = if (near) params.intervalNearMs else params.intervalFarMs
        val priority = if (near) params.nearPriority else params.farPriority
        val request = LocationRequest.Builder(priority, interval)
            .setMinUpdateDistanceMeters(0f)
            .setMinUpdateIntervalMillis(minOf(params.fastestIntervalMs, interval))
            .build()
        // Replace any previous request; removal is best-effort.
        runCatching { client.removeLocationUpdates(routeLocationCallback) }
        // Callbacks are delivered on the reconcile thread, not the main thread.
        client.requestLocationUpdates(request, routeLocationCallback, reconcileLooper)
        // Recorded only after a request was actually issued. On a missing permission or a null
        // client it stays unchanged, so the next fix retries the request.
        currentNear = near
    }

    private fun updateCadence(nearestM: Float, p: GeofenceParams) {
        // The boundary is inclusive: exactly nearDistanceM counts as near.
        val near = nearestM <= p.nearDistanceM
        // A null currentNear never equals a Boolean, so the first fix after a clear or a failed
        // request always registers a request. Otherwise a request is re-issued only when the band
        // flips.
        if (near != currentNear) {
            requestRouteLocationUpdates(near, p)
            SDKLogger.i(TAG, "Route cadence -> ${if (near) "NEAR" else "FAR"} (nearest=${nearestM.toInt()}m)")
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerInitialGeofences() {
        // Without an assembled manager no geofences are registered. startRouteMonitoring calls
        // ensureRouteComponents first.
        val gm = geofenceManager ?: return
        val stops = routeStore().currentStops()
        if (stops.isEmpty() || !gm.hasLocationPermission()) return
        // Apply the configured geofence params before registering.
        val p = GeofenceParams.fromRemoteConfig()
        gm.radiusM = p.radiusM
        gm.responsivenessMs = p.responsivenessMs
        gm.maxActive = p.maxActive
        gm.reRegisterThresholdM = p.reRegisterThresholdM
        val client = fusedClient
        SDKLogger.i(TAG, "Registering initial geofences for ${stops.size} stop(s) (radiusM=${gm.radiusM}, maxActive=${gm.maxActive})")
        if (client != null) {
            // The task can succeed with a null location, in which case registerNearest also gets
            // null.
            client.lastLocation
                .addOnSuccessListener { location -> gm.registerNearest(stops, location) }
                .addOnFailureListener { e ->
                    SDKLogger.w(TAG, "lastLocation lookup failed; registering geofences without a center", e)
                    gm.registerNearest(stops, null)
                }
        } else {
            SDKLogger.w(TAG, "No fused location client; registering geofences without a center")
            gm.registerNearest(stops, null)
        }
    }

    // Reconciles the stops against the last known location on the reconcile thread.
    @SuppressLint("MissingPermission")
    private fun reEvaluateByDistance() {
        // This runs on the reconcile thread and creates it on first use.
        reconcileHandler.post {
            val stops = routeStore().currentStops()
            if (stops.isEmpty() || !hasFineLocation()) return@post
            // Best-effort: a failed lookup is ignored.
            runCatching {
                fusedClient?.lastLocation
                    ?.addOnSuccessListener(reconcileExecutor) { location ->
                        if (location != null) {
                            reconcileGeofences(location, stops, GeofenceParams.fromRemoteConfig())
                        }
                    }
            }
        }
    }

    fun reconcileGeofences(location: Location, stops: List<DeliveryStop>, p: GeofenceParams): Float {
        // A fix without accuracy counts as Float.MAX_VALUE. It then passes enterOk and exitOk only
        // if a threshold is itself MAX_VALUE, so such fixes normally cannot enter or exit a stop.
        val acc = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        val enterOk = acc <= p.enterMaxAccuracyM
        val exitOk = acc <= p.exitMaxAccuracyM

        val active = routeStore().activeDeliveryIds()
        val completed = routeStore().completedIds()
        val results = FloatArray(1)
        val toEnter = ArrayList<String>()
        val toExit = ArrayList<String>()
        var nearest = Float.MAX_VALUE
        // Hysteresis is how much wider the exit ring is than the configured enter radius, floored
        // at zero. For example, radiusM 100 and exitRadiusM 150 give 50, so a stop with its own
        // radius of 80 exits only beyond 130 m. If exitRadiusM is below radiusM, the exit ring
        // equals the enter ring.
        val hysteresis = (p.exitRadiusM - p.radiusM).coerceAtLeast(0f)
        for (stop in stops) {
            // Completed stops are skipped entirely and do not count toward nearest. If every stop
            // is completed, nearest stays Float.MAX_VALUE and updateCadence picks FAR. One still
            // registered (its drop-off delay has just run out) is retired.
            if (stop.deliveryId in completed) { geofenceManager?.retire(stop.deliveryId); continue }
            Location.distanceBetween(location.latitude, location.longitude, stop.latitude, stop.longitude, results)
            val dist = results[0]
            if (dist < nearest) nearest = dist
            // A per-stop radius overrides the configured one, and hysteresis is added on top of
            // it.
            val radius = stop.radiusMeters?.toFloat() ?: p.radiusM
            val exitRadius = radius + hysteresis
            val isActive = stop.deliveryId in active
            // Entering requires a non-active stop, a distance within the radius and an acceptable
            // accuracy. It also drops any pending exit count.
            if (!isActive && dist <= radius && enterOk) {
                toEnter.add(stop.deliveryId)
                outsideCounts.remove(stop.deliveryId)
            } else if (isActive && dist > exitRadius && exitOk) {
                // Exit is debounced by counting consecutive fixes beyond the exit radius. With
                // exitDebounceFixes = 3, three such fixes in a row produce an exit. A fix back
                // inside the exit ring resets the count. A fix whose accuracy fails exitOk neither
                // advances nor resets it.
                val n = (outsideCounts[stop.deliveryId] ?: 0) + 1
                outsideCounts[stop.deliveryId] = n
                if (n >= p.exitDebounceFixes) toExit.add(stop.deliveryId)
            } else if (isActive && dist <= exitRadius && exitOk) {
                outsideCounts.remove(stop.deliveryId)
            }
        }
        if (toEnter.isNotEmpty()) {
            routeController?.onEnter(toEnter, "distance")
        }
        if (toExit.isNotEmpty()) {
            // Counters for exiting stops are cleared before the controller runs, so a later
            // re-entry starts debouncing from zero.
            for (id in toExit) outsideCounts.remove(id)
            routeController?.onExitStops(toExit, "distance")
            // Completion is re-read after onExitStops. Only stops the controller actually marked
            // completed get their geofence retired, so a stop that is merely exited stays
            // registered.
            val nowCompleted = routeStore().completedIds()
            for (id in toExit) {
                if (id in nowCompleted) geofenceManager?.retire(id)
            }
        }
        return nearest
    }

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
