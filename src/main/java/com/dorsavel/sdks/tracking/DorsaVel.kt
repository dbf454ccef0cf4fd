/*
 * Public entry point of the tracking SDK; init must succeed before the other calls, which
 * otherwise fail through onComplete or return early. A delivery start checks the API key and the
 * server config on an IO coroutine, launches the foreground tracking service, then opens the
 * server session through the session manager. A stop clears the app-side state first and only then
 * tells the service. Auto-stop alarms are keyed by delivery id and their deadlines are persisted.
 * Permission helpers keep asked and denied flags in their own preferences, and routes are saved
 * before the tracking service is told to run them.
 */
package com.dorsavel.sdks.tracking

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.internal.ApiKeyStore
import com.dorsavel.sdks.tracking.internal.AutoStopReceiver
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.SdkError
import com.dorsavel.sdks.tracking.internal.SensorCollectionManager
import com.dorsavel.sdks.tracking.internal.SessionRegistry
import com.dorsavel.sdks.tracking.internal.TrackingService
import com.dorsavel.sdks.tracking.internal.WifiPositioningService
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore
import com.dorsavel.sdks.tracking.internal.network.GoLinkService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** The SDK's entry point: a host app calls it to track deliveries. */
object DorsaVel {
    private const val TAG = "DorsaVel"

    /**
     * Set at the end of a successful init, or by the alarm and route paths in a process the host
     * never initialised; while it is null, the public calls fail or do nothing.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed start or event from cancelling the scope for later calls;
     * callbacks invoked directly inside these coroutines run on an IO thread, not the caller's.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handles the per-delivery server session starts; initialised by init or attachIfNeeded before
     * appContext is set.
     */
    private val sessions = SensorCollectionManager()

    /** Deliveries whose server session is open. */
    internal val activeDeliveries: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Deliveries whose start is in flight. */
    internal val startingDeliveries: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Prepares the SDK. Texts left out fall back to the tracking notification's defaults. Does not
     * wait for the config, whose first fetch waits for [setAPIKey].
     */
    fun init(
        context: Context,
        notificationTitle: String? = null,
        notificationText: String? = null,
        onComplete: (Result<Unit>) -> Unit,
    ) {
        // Every step runs inside runCatching, so a failure skips the remaining steps, leaves
        // appContext null and reaches onComplete as a failure instead of being thrown.
        val result = runCatching {
            val ctx = context.applicationContext
            val editor = ctx.getSharedPreferences(TrackingService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            // A null text removes the stored value instead of keeping an older one, so calling
            // init again without texts brings back the notification defaults.
            if (notificationTitle != null) editor.putString(TrackingService.KEY_NOTIF_TITLE, notificationTitle)
            else editor.remove(TrackingService.KEY_NOTIF_TITLE)
            if (notificationText != null) editor.putString(TrackingService.KEY_NOTIF_TEXT, notificationText)
            else editor.remove(TrackingService.KEY_NOTIF_TEXT)
            editor.apply()
            ConfigManager.init(ctx)
            // DeviceIdentifier.init and DataHolder.getInstance.
            sessions.init(ctx) { it.getOrThrow() }
            ApiKeyStore.restoreIfNeeded(ctx)
            ConfigManager.preloadAsync()
            // Set last, so the other entry points treat the SDK as ready only after every step
            // above has succeeded.
            appContext = ctx
        }
        // init never throws to its caller: a failure is logged and also handed to onComplete.
        result.exceptionOrNull()?.let { SDKLogger.e(TAG, "init failed: ${it.message}", it) }
        onComplete(result)
    }

    /** Sets the API key for every request, persists it and releases the config fetch. */
    fun setAPIKey(key: String) {
        // Unlike the start and stop calls, which report a missing init through onComplete, this
        // call throws IllegalStateException.
        val ctx = checkNotNull(appContext) { "DorsaVel.init must be called before setAPIKey" }
        DataHolder.getInstance(ctx).dataManager.network.apiKey = key
        ApiKeyStore.persist(ctx, key)
        // A blank key is still set and persisted but does not release the config fetch, and
        // startDelivery keeps failing with Unauthorized while the key is blank.
        if (key.isNotBlank()) ConfigManager.markApiKeyAvailable()
    }

    /**
     * The three start variants differ only in how the target string is formed; a place id and a
     * plus code pass through unchanged.
     */
    fun startDeliveryByPlaceID(
        placeId: String,
        deliveryId: String,
        timeoutSeconds: Double? = null,
        onComplete: (Result<String>) -> Unit,
    ) = startDelivery(placeId, deliveryId, timeoutSeconds, onComplete)

    /**
     * An address whose parts are all blank becomes an empty target and fails the blank check in
     * startDelivery.
     */
    fun startDeliveryByAddressType(
        targetAddress: AddressType,
        deliveryId: String,
        timeoutSeconds: Double? = null,
        onComplete: (Result<String>) -> Unit,
    ) = startDelivery(targetAddress.toTarget(), deliveryId, timeoutSeconds, onComplete)

    fun startDeliveryByPlusCode(
        plusCode: String,
        deliveryId: String,
        timeoutSeconds: Double? = null,
        onComplete: (Result<String>) -> Unit,
    ) = startDelivery(plusCode, deliveryId, timeoutSeconds, onComplete)

    /**
     * Starts the tracking service for [deliveryId] and opens its server session. A null
     * [timeoutSeconds] takes the config's misc.defaultSessionTimeoutSeconds.
     */
    private fun startDelivery(target: String, deliveryId: String, timeoutSeconds: Double?, onComplete: (Result<String>) -> Unit) {
        // The checks before the launch fail synchronously on the caller's thread; everything after
        // the launch reports from the IO coroutine.
        val ctx = appContext
        if (ctx == null) {
            onComplete(Result.failure(IllegalStateException("DorsaVel.init must be called before starting a delivery")))
            return
        }
        if (target.isBlank() || deliveryId.isBlank()) {
            onComplete(Result.failure(IllegalArgumentException("Target and deliveryId must not be blank")))
            return
        }
        scope.launch {
            // Without a key the config wait below has no end, and the server refuses the session.
            if (DataHolder.getInstance(ctx).dataManager.network.apiKey.isBlank()) {
                onComplete(Result.failure(SdkError.Unauthorized))
                return@launch
            }
            // Suspends only the IO coroutine, so the caller's thread is never blocked while the
            // config loads.
            val config = ConfigManager.ensureLoaded()
            // A server-side off switch: in that case nothing is marked as starting and no service
            // intent is sent.
            if (!config.misc.sdkEnabled) {
                SDKLogger.w(TAG, "Not starting $deliveryId: SDK disabled by server config")
                onComplete(Result.failure(SdkError.SdkDisabled))
                return@launch
            }
            // Marked as starting before the service intent is sent, so a stopDelivery that races
            // this start can still remove the mark and bump the session generation.
            startingDeliveries.add(deliveryId)
            // The service is told to skip its own session start (true), because the session is
            // opened below through sessions.start.
            if (!sendToService(ctx, TrackingService.ACTION_START, target, deliveryId, true)) {
                // When Android refuses the start, the mark is undone so the id is not left in
                // startingDeliveries.
                startingDeliveries.remove(deliveryId)
                onComplete(Result.failure(IllegalStateException("Unable to start the tracking service")))
                return@launch
            }
            // A null timeout takes the config default here, before the callback gets it. For
            // example, null with a default of 600.0 passes 600.0, while an explicit 0.0 is kept as
            // is and would arm no alarm in scheduleSessionTimeoutIfNeeded.
            sessions.start(
                target, deliveryId,
                StartDeliveryCallback(deliveryId, timeoutSeconds ?: config.misc.defaultSessionTimeoutSeconds, onComplete, ctx)
            )
        }
    }

    /**
     * Stops tracking [deliveryId]: the service completes its server session and shuts down when no
     * delivery is left. Works for an id that this process has not started.
     */
    fun stopDelivery(deliveryId: String, onComplete: (Result<String>) -> Unit = {}) {
        val ctx = appContext
        if (ctx == null) {
            onComplete(Result.failure(IllegalStateException("DorsaVel.init must be called before stopping a delivery")))
            return
        }
        // The app-side state is cleared before the service is reached, so even when the intent is
        // refused the id is no longer active and its alarm is cancelled.
        stopDeliveryInternal(deliveryId, "stopDelivery")
        // Sent as a plain service start with no target; success means Android accepted the intent,
        // not that the server session was completed.
        if (sendToService(ctx, TrackingService.ACTION_STOP, null, deliveryId, false)) {
            onComplete(Result.success("Tracking stopped for $deliveryId"))
        } else {
            onComplete(Result.failure(IllegalStateException("Unable to reach the tracking service")))
        }
    }

    /** The app-side half of a stop: forgets the delivery, cancels its timeout, its start and its Wi-Fi positioning. */
    internal fun stopDeliveryInternal(sessionId: String, reason: String) {
        SDKLogger.i(TAG, "Stopping $sessionId on the app side ($reason)")
        // Both sets are cleared unconditionally, so stopping an unknown or already stopped id
        // leaves them unchanged.
        activeDeliveries.remove(sessionId)
        startingDeliveries.remove(sessionId)
        // Without a context, only the two sets are cleared; no alarm, Wi-Fi or generation work is
        // done.
        val ctx = appContext ?: return
        cancelSessionTimeout(ctx, sessionId)
        // The stop intent is sent even if Wi-Fi positioning never ran for this id, and it goes as
        // a plain service start.
        sendToWifiPositioning(ctx, WifiPositioningService.ACTION_STOP_WIFI_SCANNING, sessionId)
        // A start still in flight sees the new generation and completes its own session.
        DataHolder.getInstance(ctx).dataManager.network.bumpSessionGeneration(sessionId)
    }

    /** Sends [action] to the tracking service; returns false when Android refused it. */
    internal fun sendToService(ctx: Context, action: String, target: String?, deliveryId: String, skipSessionStart: Boolean): Boolean {
        val intent = Intent(ctx, TrackingService::class.java).apply {
            this.action = action
            if (target != null) putExtra(TrackingService.EXTRA_TARGET, target)
            putExtra(TrackingService.EXTRA_SESSION, deliveryId)
            putExtra(TrackingService.EXTRA_SKIP_SESSION_START, skipSessionStart)
        }
        // Only ACTION_START goes out as a foreground-service start, which obliges the service to
        // promote itself to the foreground within Android's deadline.
        return startService(ctx, intent, deliveryId, foreground = action == TrackingService.ACTION_START)
    }

    /** Starts or ends the Wi-Fi positioning of [deliveryId]; the service stops itself after its last delivery. */
    internal fun sendToWifiPositioning(ctx: Context, action: String, deliveryId: String) {
        val intent = Intent(ctx, WifiPositioningService::class.java).setAction(action)
            .putExtra(WifiPositioningService.EXTRA_SESSION_ID, deliveryId)
        // Starting a scan is a foreground start and stopping is a plain one; a refusal is only
        // logged, because this method returns nothing.
        startService(ctx, intent, deliveryId, foreground = action == WifiPositioningService.ACTION_START_WIFI_SCANNING)
    }

    /** Starts [intent]'s service for [deliveryId], in the foreground when [foreground]; false when Android refused it. */
    private fun startService(ctx: Context, intent: Intent, deliveryId: String, foreground: Boolean): Boolean = try {
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that; an exception thrown by Android here becomes false.
        if (foreground) ContextCompat.startForegroundService(ctx, intent) else ctx.startService(intent)
        true
    } catch (e: Exception) {
        SDKLogger.e(TAG, "Unable to send ${intent.action} for $deliveryId: ${e.message}", e)
        false
    }

    /** Arms the auto-stop of [deliveryId] when [timeoutSeconds] is positive, and persists its deadline. */
    internal fun scheduleSessionTimeoutIfNeeded(deliveryId: String, timeoutSeconds: Double?) {
        val ctx = appContext ?: return
        // A null, zero or negative timeout arms nothing; for example, 90.5 seconds gives a
        // deadline 90 500 ms from now.
        if (timeoutSeconds == null || timeoutSeconds <= 0.0) return
        val deadline = System.currentTimeMillis() + (timeoutSeconds * 1000).toLong()
        // The deadline is persisted as an absolute epoch time before the alarm is armed, so a
        // later rearm targets the same moment instead of restarting the count.
        SessionRegistry.setTimeoutDeadline(ctx, deliveryId, deadline)
        rearmSessionTimeout(ctx, deliveryId, deadline)
    }

    /** Arms the auto-stop alarm of [clientId] at [deadlineEpochMs]; a past deadline fires at once. */
    internal fun rearmSessionTimeout(context: Context, clientId: String, deadlineEpochMs: Long) {
        // With no alarm service or no PendingIntent, the auto-stop is silently not armed.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT reuses the delivery's PendingIntent, so rearming replaces the
        // earlier alarm instead of adding a second one.
        val pending = autoStopIntent(context, clientId, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // RTC_WAKEUP uses wall-clock time and wakes the device; setAndAllowWhileIdle may fire
        // during Doze but is inexact, so the stop can come somewhat after the deadline.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadlineEpochMs, pending)
        SDKLogger.i(TAG, "Auto-stop for $clientId armed at $deadlineEpochMs")
    }

    /** The auto-stop alarm fired: stops the delivery, restoring the key first in a fresh process. */
    internal fun handleAutoStopAlarm(context: Context, deliveryId: String) {
        val ctx = context.applicationContext
        // In a process started only for the alarm, the receiver's application context stands in
        // for init so stopDelivery does not fail; a context that is already set is kept.
        if (appContext == null) appContext = ctx
        // The stored key is restored before stopping, so the stop runs with the key set.
        ApiKeyStore.restoreIfNeeded(ctx)
        stopDelivery(deliveryId, AutoStopAlarmResultHandler)
    }

    /** A route resumed in a process the host has not initialised runs its deliveries with the service's context. */
    internal fun attachIfNeeded(context: Context) {
        // Only the first attach in a process does any work; unlike in init, the result of
        // sessions.init is ignored here.
        if (appContext != null) return
        sessions.init(context) {}
        appContext = context.applicationContext
    }

    private fun cancelSessionTimeout(context: Context, deliveryId: String) {
        // FLAG_NO_CREATE returns null when no PendingIntent exists for the id, so nothing is
        // created just to be cancelled.
        val pending = autoStopIntent(context, deliveryId, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pending)
        // The PendingIntent itself is cancelled as well, so a later FLAG_NO_CREATE lookup for this
        // id finds none.
        pending.cancel()
    }

    // One PendingIntent per delivery: the request code tells them apart.
    private fun autoStopIntent(context: Context, deliveryId: String, flags: Int): PendingIntent? {
        val intent = Intent(context, AutoStopReceiver::class.java)
            .setAction(AutoStopReceiver.ACTION_AUTO_STOP)
            .putExtra(AutoStopReceiver.EXTRA_DELIVERY_ID, deliveryId)
        // FLAG_IMMUTABLE keeps the delivery id extra fixed once the PendingIntent exists; the same
        // id always yields the same request code, and so the same alarm.
        return PendingIntent.getBroadcast(context.applicationContext, deliveryId.hashCode(), intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Records [eventName] on the server session of [deliveryId]; [timestamp] is in epoch seconds. */
    fun recordEvent(deliveryId: String, eventName: String, timestamp: Double? = null, onComplete: (Result<String>) -> Unit = {}) {
        // The top-level recordEvent function does the work on the IO scope; only the missing-init
        // failure is reported synchronously.
        val ctx = appContext
        if (ctx == null) {
            onComplete(Result.failure(IllegalStateException("DorsaVel.init must be called before recording an event")))
            return
        }
        scope.launch { com.dorsavel.sdks.tracking.recordEvent(deliveryId, ctx, eventName, timestamp, onComplete) }
    }

    /** Fetches the remote config now; any failure reaches the caller. */
    suspend fun refreshConfig() = fetchConfig()

    /** One wall-clock timestamp per config update; a new collector first gets one for the latest. */
    val configUpdates: Flow<Long> = flow { ConfigManager.configFetched.collect(MappingCollector(this)) }

    /**
     * Builds a shareable tracking link for [address]. The key defaults to the one stored for links,
     * else the SDK's API key.
     */
    suspend fun generateLink(
        address: String,
        deliveryID: String? = null,
        baseMap: String? = null,
        parkingText: String? = null,
        markerColor: String? = null,
        polygonColor: String? = null,
        parkingColor: String? = null,
        linkAPI: String = GoLinkService.DEFAULT_LINK_API,
        apiKey: String? = null,
    ): String {
        // Key precedence: the explicit argument, then the link key, then the SDK's network key,
        // and finally an empty string when none is available, for example before init.
        val key = apiKey ?: GoLinkService.configuredGoApiKey
            ?: appContext?.let { DataHolder.getInstance(it).dataManager.network.apiKey }.orEmpty()
        // Only the link field of the result is returned; exceptions from GoLinkService are not
        // caught here.
        return GoLinkService.generateLink(
            linkAPI, address, key, deliveryID, baseMap, parkingText, markerColor, polygonColor, parkingColor
        ).link
    }

    // Permissions
    private const val PERMISSION_PREFS = "DorsaVel.Permissions"

    /** Request code of [requestPermissions] when the host passes none. */
    const val PERMISSION_REQUEST_CODE = 4731

    /**
     * Kept apart from the tracking service's preferences; entries are stored as
     * "asked.<permission>" and "denied.<permission>".
     */
    private fun permissionPrefs(context: Context) =
        context.applicationContext.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE)

    /** Whether the SDK has asked for [permission]; read from storage on every call. */
    fun wasAsked(context: Context, permission: String): Boolean =
        permissionPrefs(context).getBoolean("asked.$permission", false)

    /**
     * Only ever writes true; nothing in this object resets an asked flag.
     */
    fun markAsked(context: Context, permissions: List<String>) {
        val editor = permissionPrefs(context).edit()
        permissions.forEach { editor.putBoolean("asked.$it", true) }
        editor.apply()
    }

    /** Whether the last result forwarded for [permission] was a denial; read from storage on every call. */
    fun wasUserDenied(context: Context, permission: String): Boolean =
        permissionPrefs(context).getBoolean("denied.$permission", false)

    /**
     * Checks the OS grant of a single android.permission string, not of a DoorstepPermission
     * bucket.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Asks Android, under [requestCode], for the strings of the [permissions] that are neither
     * held, undeclared, unavailable nor deferred; the host forwards the answer to
     * [onRequestPermissionsResult]. [trustRationale] takes a system rationale as an earlier ask.
     */
    fun requestPermissions(
        activity: Activity,
        permissions: Set<DoorstepPermission>,
        trustRationale: Boolean = false,
        requestCode: Int = PERMISSION_REQUEST_CODE
    ): PermissionRequestResult {
        // The request is issued only when something is left to ask, and the strings are marked as
        // asked right after issuing it, without waiting for the answer.
        val result = permissionLogic(activity, trustRationale).request(permissions, requestCode)
        if (result.didRequest) {
            ActivityCompat.requestPermissions(activity, result.requested.toTypedArray(), requestCode)
            markAsked(activity, result.requested)
        }
        return result
    }

    /** Records the denials among the results the host's Activity got in onRequestPermissionsResult. */
    fun onRequestPermissionsResult(context: Context, permissions: Array<out String>, grantResults: IntArray) {
        // Each result overwrites the stored denied flag, so a later grant clears an earlier
        // denial; for example, FINE granted and COARSE denied store false and true.
        val editor = permissionPrefs(context).edit()
        // An interrupted request gives empty arrays and records nothing.
        permissions.zip(grantResults.toList()).forEach { (p, result) ->
            editor.putBoolean("denied.$p", result == PackageManager.PERMISSION_DENIED)
        }
        editor.apply()
    }

    /**
     * Reads the state of one bucket without asking for anything or recording anything.
     */
    fun permissionState(
        activity: Activity,
        permission: DoorstepPermission,
        trustRationale: Boolean = false
    ): DoorstepPermissionState = permissionLogic(activity, trustRationale).state(permission)

    /**
     * Built fresh on every call, so each check reads the current grants and stored flags; the
     * activity serves both as the context and as the source of the rationale.
     */
    private fun permissionLogic(activity: Activity, trustRationale: Boolean) = PermissionLogic(
        DeclaredFilter(activity), PermissionHasCheck(activity), AskedCheck(activity), DeniedCheck(activity),
        RationaleCheck(activity, trustRationale, activity)
    )

    // Routes
    /**
     * Starts a route of delivery stops: entering a stop starts its delivery (with
     * [RouteGeofenceOptions.timeoutSeconds] as its timeout), leaving it stops the delivery. A stop
     * without its own radius takes [RouteGeofenceOptions.defaultRadiusMeters].
     */
    fun startRoute(
        stops: List<DeliveryStop>,
        options: RouteGeofenceOptions = RouteGeofenceOptions(),
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        // Uses the context held by ConfigManager, not this object's appContext; without it, the
        // route fails as not initialised.
        val ctx = ConfigManager.appContext
            ?: return onComplete(Result.failure(IllegalStateException("DorsaVel.init has not been called")))
        if (stops.isEmpty()) return onComplete(Result.failure(IllegalArgumentException("A route needs at least one stop")))
        // Reads the current config without waiting for a fetch, unlike startDelivery, so before
        // the first fetch completes the current value decides.
        if (!ConfigManager.current.misc.sdkEnabled) {
            return onComplete(Result.failure(SdkError.SdkDisabled))
        }
        // Persisted before the service starts, since its foreground promotion reads them.
        RouteStore(ctx).saveRoute(
            stops.map { it.copy(radiusMeters = it.radiusMeters ?: options.defaultRadiusMeters) },
            options
        )
        // The service is asked to run the route only after the route has been saved; success means
        // the route was stored and the start was requested.
        TrackingService.startRoute(ctx)
        onComplete(Result.success(Unit))
    }

    /** Ends the route: its geofences, its monitoring and its persisted state. Started deliveries keep running. */
    fun clearRoute() {
        // Without a context there is nothing to clear, and the call returns without doing
        // anything.
        val ctx = ConfigManager.appContext ?: return
        // Cleared here too, so a service that cannot be reached does not restart the route.
        RouteStore(ctx).clear()
        TrackingService.clearRoute(ctx)
    }
}
