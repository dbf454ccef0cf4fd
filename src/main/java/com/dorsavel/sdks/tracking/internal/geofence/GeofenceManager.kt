/*
 * Keeps the OS geofence set in step with a chosen subset of delivery stops. registerNearest drops
 * completed stops, picks up to maxActive of the rest, removes IDs no longer wanted, then adds the
 * new ones. It records the new set and centre only once those adds succeed, or at once when there
 * is nothing to add. maybeReregister decides when registerNearest should run again; retire and
 * clearAll shrink the set. The registered IDs are mirrored into RouteStore so a later process can
 * diff against them. The public mutators are synchronized, but Play services callbacks run
 * afterwards and also write this state.
 */
package com.dorsavel.sdks.tracking.internal.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.DeliveryStop
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers circular geofences at each delivery stop, centred on the stop's
 * own coordinates.
 *
 * Only the [maxActive] nearest not-yet-completed stops are registered at a
 * time; [maybeReregister] re-syncs as the driver moves so newly-near stops
 * are covered.
 */
internal class GeofenceManager(private val appContext: Context) {

    private val client = LocationServices.getGeofencingClient(appContext)
    private val store = RouteStore(appContext)

    /**
     * Built once and reused so that the add in registerNearest and the remove-by-intent in
     * clearAll refer to the same broadcast, via the same request code 0 and action. It is mutable
     * so the system can attach geofencing event data when it fires.
     */
    private val pendingIntent: PendingIntent by lazy {
        val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java).apply {
            action = GeofenceConstants.ACTION_GEOFENCE_EVENT
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_MUTABLE else 0)
        PendingIntent.getBroadcast(appContext, 0, intent, flags)
    }

    /**
     * IDs currently registered with the OS. Persisted so we can diff across
     * process restarts.
     */
    @Volatile
    private var registeredDeliveryIds: Set<String> = store.registeredDeliveryIds()

    // IDs handed to the OS whose add has not reported yet, so a call made before that add commits
    // still removes them.
    private val addsInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * These are read when each Geofence is built, so a change affects only geofences added
     * afterwards. radiusM is the fallback when a stop has no radiusMeters of its own.
     */
    @Volatile var radiusM: Float = GeofenceConstants.RADIUS_M
    @Volatile var responsivenessMs: Int = GeofenceConstants.NOTIFICATION_RESPONSIVENESS_MS
    @Volatile var maxActive: Int = GeofenceConstants.MAX_ACTIVE
    @Volatile var reRegisterThresholdM: Float = GeofenceConstants.RE_REGISTER_THRESHOLD_M

    /**
     * The location passed to the last registerNearest that committed, or null after clearAll. Null
     * makes maybeReregister skip its distance check.
     */
    @Volatile private var lastCenter: Location? = null

    fun getRegisteredDeliveryIds(): Set<String> = registeredDeliveryIds

    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Background location permission only exists from Android Q, so on older releases fine
        // location alone is enough.
        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        return fine && background
    }

    /**
     * Registers geofences for the nearest [maxActive] stops. Pass the current
     * fresh location so nearest selection is meaningful.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun registerNearest(stops: List<DeliveryStop>, around: Location?) {
        if (!hasLocationPermission()) {
            SDKLogger.w(TAG,
                "Skipping geofence registration: missing fine + background location permission")
            return
        }
        // An empty route is handled by clearing everything rather than by diffing against nothing.
        if (stops.isEmpty()) {
            clearAll()
            return
        }

        val selected = selectNearest(stops, around)
        if (selected.size < stops.size) {
            SDKLogger.w(TAG,
                "Geofence cap reached: registering ${selected.size} of ${stops.size} stops " +
                    "(${stops.size - selected.size} not monitored until driver moves)")
        }
        val selectedIds = selected.map { it.deliveryId }.toSet()
        // Adds that are still pending count as registered for removal. Example: registered {A,B},
        // in flight {C}, selected {B,D} gives toRemove [A,C] and toAdd [D].
        val toRemove = (registeredDeliveryIds + addsInFlight - selectedIds).toList()
        val toAdd = selected.filter { it.deliveryId !in registeredDeliveryIds }

        // Commits the new selection locally. It runs only after a successful add, or when there is
        // nothing to add. When an add fails, registeredDeliveryIds, the store and lastCenter keep
        // their previous values.
        fun finishUpdate() {
            registeredDeliveryIds = selectedIds
            store.setRegisteredDeliveryIds(selectedIds)
            lastCenter = around
            SDKLogger.i(
                TAG,
                "Geofences updated: +${toAdd.size} / -${toRemove.size} (active=${selectedIds.size})"
            )
        }

        fun addNew() {
            if (toAdd.isEmpty()) {
                finishUpdate()
                return
            }
            toAdd.forEach { stop ->
                SDKLogger.i(
                    TAG,
                    "Creating geofence delivery=${stop.deliveryId} lat=${stop.latitude} " +
                        "lng=${stop.longitude} radiusM=${stop.radiusMeters?.toFloat() ?: radiusM}"
                )
            }
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(toAdd.map(::buildGeofence))
                .build()

            val addIds = toAdd.map { it.deliveryId }
            // These IDs are recorded before the asynchronous call so that a registerNearest
            // arriving before the result still includes them in its removals.
            addsInFlight += addIds
            client.addGeofences(request, pendingIntent)
                .addOnSuccessListener {
                    addsInFlight -= addIds
                    SDKLogger.i(TAG,
                        "Registered ${toAdd.size} geofence(s): $addIds")
                    finishUpdate()
                }
                .addOnFailureListener { e ->
                    addsInFlight -= addIds
                    SDKLogger.e(TAG,
                        "Failed to add geofences $addIds", e)
                }
        }

        // Removal runs before adding. addNew is called whether or not the removal succeeded, so a
        // failed remove does not block new geofences.
        if (toRemove.isEmpty()) {
            addNew()
        } else {
            SDKLogger.i(TAG,
                "Removing ${toRemove.size} geofence(s): $toRemove")
            client.removeGeofences(toRemove)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        SDKLogger.e(TAG,
                            "Failed to remove geofences $toRemove: ${task.exception?.message}")
                    }
                    addNew()
                }
        }
    }

    /**
     * Uses the delivery ID as the request ID so that retire and registerNearest can remove it by
     * ID. The geofence watches both entry and exit and never expires, so it stays until it is
     * removed explicitly.
     */
    private fun buildGeofence(stop: DeliveryStop): Geofence =
        Geofence.Builder()
            .setRequestId(stop.deliveryId)
            .setCircularRegion(
                stop.latitude,
                stop.longitude,
                stop.radiusMeters?.toFloat() ?: radiusM
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setNotificationResponsiveness(responsivenessMs)
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
            )
            .build()

    /**
     * Re-registers around [current] when fewer geofences than stops are
     * registered (or none at all) and the driver has moved at least
     * [reRegisterThresholdM] since the last registration. Returns true if it
     * re-registered.
     */
    @Synchronized
    fun maybeReregister(stops: List<DeliveryStop>, current: Location): Boolean {
        // Skips the work when every stop already has a geofence. Example: 3 stops with 3
        // registered returns false, while 10 stops with 5 registered goes on to the distance
        // check. An empty registered set always passes this check.
        if (registeredDeliveryIds.size >= stops.size && registeredDeliveryIds.isNotEmpty()) {
            return false
        }
        val prior = lastCenter
        // With no prior centre it always re-registers. Otherwise the driver must have moved at
        // least the threshold, for example 500 m when the threshold is 500.
        if (prior != null && prior.distanceTo(current) < reRegisterThresholdM) {
            return false
        }
        registerNearest(stops, current)
        return true
    }

    @Synchronized
    fun clearAll() {
        SDKLogger.i(TAG,
            "Clearing all registered geofences (was ${registeredDeliveryIds.size}: $registeredDeliveryIds)")
        // Removing by PendingIntent drops every geofence added with this intent, including any not
        // in registeredDeliveryIds. Local state is reset straight away without waiting for the
        // result.
        client.removeGeofences(pendingIntent)
            .addOnSuccessListener { SDKLogger.i(TAG, "All geofences cleared") }
            .addOnFailureListener { e -> SDKLogger.e(TAG, "Failed to clear geofences", e) }
        registeredDeliveryIds = emptySet()
        store.setRegisteredDeliveryIds(emptySet())
        lastCenter = null
    }

    /** Retire a single geofence once its stop has been completed. */
    @Synchronized
    fun retire(deliveryId: String) {
        // IDs that are not tracked are ignored, so repeated calls for the same stop make no extra
        // OS request.
        if (deliveryId !in registeredDeliveryIds) return
        client.removeGeofences(listOf(deliveryId))
            .addOnSuccessListener {
                SDKLogger.i(TAG, "Retired geofence for completed stop $deliveryId")
            }
            .addOnFailureListener { e ->
                SDKLogger.e(TAG, "Failed to retire geofence $deliveryId", e)
            }
        // Local state changes at once, whatever the outcome of the removal.
        registeredDeliveryIds = registeredDeliveryIds - deliveryId
        store.setRegisteredDeliveryIds(registeredDeliveryIds)
    }

    private fun selectNearest(stops: List<DeliveryStop>, around: Location?): List<DeliveryStop> {
        // Completed stops are excluded before the cap is applied, so they never take up one of the
        // maxActive slots.
        val filtered = stops.filterNot { it.deliveryId in store.completedIds() }
        if (filtered.size <= maxActive) return filtered
        // With no location to measure from, the first maxActive stops are kept in the order given.
        if (around == null) return filtered.take(maxActive)

        // A one-element buffer shared by every distanceBetween call. The call writes the distance
        // in metres to index 0, and the sort key reads it straight away.
        val results = FloatArray(1)
        return filtered
            .sortedBy { stop ->
                Location.distanceBetween(
                    around.latitude, around.longitude, stop.latitude, stop.longitude, results
                )
                results[0]
            }
            .take(maxActive)
    }

    private companion object {
        const val TAG = "GeofenceManager"
    }
}
