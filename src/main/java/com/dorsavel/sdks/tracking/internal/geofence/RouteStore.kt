/*
 * Keeps each piece of route state under its own key in TrackingService's preference file: stops
 * and options as JSON, id sets as string sets, and per-stop times as JSON maps of id to epoch ms.
 * Missing or undecodable values read as empty or default. Read-modify-write helpers take one lock
 * shared by all instances, while the plain setters and clear write without it. Writes use apply(),
 * which updates the in-memory preferences at once.
 */
package com.dorsavel.sdks.tracking.internal.geofence

import android.content.Context
import android.content.SharedPreferences
import com.dorsavel.sdks.tracking.DeliveryStop
import com.dorsavel.sdks.tracking.RouteGeofenceOptions
import com.dorsavel.sdks.tracking.internal.TrackingService
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persisted state of the current route: its stops and options, the stops entered (active),
 * completed and registered as geofences, and the entry and drop-off times per stop.
 *
 * It lives in the service's preferences, so the route-active flag is the very preference that
 * TrackingService.promoteToForegroundIfNeeded reads. Nothing is cached: every call reads the
 * persisted state, so a fresh instance after a process restart sees the same route.
 */
internal class RouteStore(context: Context) {

    /**
     * The application context is used, so the store keeps no reference to a shorter-lived context
     * passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(TrackingService.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * False until a route has been saved; clear writes it back to false.
     */
    fun isRouteActive(): Boolean = prefs.getBoolean(TrackingService.KEY_ROUTE_ACTIVE, false)

    fun setRouteActive(active: Boolean) {
        prefs.edit().putBoolean(TrackingService.KEY_ROUTE_ACTIVE, active).apply()
    }

    /**
     * Persists a route's stops and options and marks it active. The manual-foreground choice is
     * written where the service's foreground promotion reads it. Progress of stops already
     * entered or completed is kept.
     */
    fun saveRoute(stops: List<DeliveryStop>, options: RouteGeofenceOptions) {
        // Stops dropped from the new list keep their ids in the sets, but onEnter looks stops up
        // in currentStops, so they are no longer started.
        prefs.edit()
            .putString(KEY_STOPS, json.encodeToString(stops))
            .putString(KEY_OPTIONS, json.encodeToString(options))
            .putBoolean(TrackingService.KEY_ROUTE_MANUAL_FOREGROUND, options.manualForeground)
            .putBoolean(TrackingService.KEY_ROUTE_ACTIVE, true)
            .apply()
    }

    /** An unreadable or missing value yields no stops. */
    fun currentStops(): List<DeliveryStop> {
        val raw = prefs.getString(KEY_STOPS, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<DeliveryStop>>(raw) }.getOrDefault(emptyList())
    }

    fun options(): RouteGeofenceOptions {
        // Missing or undecodable options give the defaults of RouteGeofenceOptions().
        val raw = prefs.getString(KEY_OPTIONS, null) ?: return RouteGeofenceOptions()
        return runCatching { json.decodeFromString<RouteGeofenceOptions>(raw) }
            .getOrDefault(RouteGeofenceOptions())
    }

    /** Stops entered whose delivery has not been stopped or handed to a drop-off delay. */
    fun activeDeliveryIds(): Set<String> = readSet(KEY_ACTIVE_IDS)

    /**
     * Adding an id already present, or removing one that is absent, leaves the set unchanged.
     */
    fun addActive(deliveryId: String) = update(KEY_ACTIVE_IDS) { it + deliveryId }

    fun removeActive(deliveryId: String) = update(KEY_ACTIVE_IDS) { it - deliveryId }

    /**
     * Stops completed at exit, plus the stops whose drop-off delay has run out by now (their
     * delivery is stopped by its auto-stop alarm at that time).
     */
    fun completedIds(): Set<String> {
        val now = System.currentTimeMillis()
        // Example: stored {C}, deadlines {A: 1_000, B: 5_000} and now 3_000 give {C, A}; B joins
        // once now reaches 5_000.
        return readSet(KEY_COMPLETED_IDS) + dropoffDeadlines().filterValues { it <= now }.keys
    }

    fun markCompleted(deliveryId: String) = update(KEY_COMPLETED_IDS) { it + deliveryId }

    /** Epoch ms at which each stop handed to a drop-off delay counts as completed. */
    fun dropoffDeadlines(): Map<String, Long> = readMap(KEY_DROPOFF_DEADLINES)

    /**
     * A later deadline for the same id replaces the earlier one; the lock keeps concurrent setters
     * from losing each other's entries.
     */
    fun setDropoffDeadline(deliveryId: String, epochMs: Long) = synchronized(lock) {
        writeMap(KEY_DROPOFF_DEADLINES, dropoffDeadlines() + (deliveryId to epochMs))
    }

    /** Epoch ms of each stop's last accepted entry, for the re-enter cooldown. */
    fun lastEnteredAt(deliveryId: String): Long? = readMap(KEY_ENTERED_AT)[deliveryId]

    fun setEnteredAt(deliveryId: String, epochMs: Long) = synchronized(lock) {
        writeMap(KEY_ENTERED_AT, readMap(KEY_ENTERED_AT) + (deliveryId to epochMs))
    }

    fun registeredDeliveryIds(): Set<String> = readSet(KEY_REGISTERED_IDS)

    fun setRegisteredDeliveryIds(ids: Set<String>) {
        // Replaces the whole set in one write, without the lock.
        prefs.edit().putStringSet(KEY_REGISTERED_IDS, ids).apply()
    }

    fun clearRegisteredIds() {
        prefs.edit().remove(KEY_REGISTERED_IDS).apply()
    }

    /** Resets every persisted piece of route state, the route-active flag included. */
    fun clear() {
        // One editor, so every removal and the flag reset land in a single apply.
        prefs.edit()
            .remove(KEY_STOPS)
            .remove(KEY_OPTIONS)
            .remove(KEY_ACTIVE_IDS)
            .remove(KEY_COMPLETED_IDS)
            .remove(KEY_REGISTERED_IDS)
            .remove(KEY_ENTERED_AT)
            .remove(KEY_DROPOFF_DEADLINES)
            .remove(TrackingService.KEY_ROUTE_MANUAL_FOREGROUND)
            .putBoolean(TrackingService.KEY_ROUTE_ACTIVE, false)
            .apply()
    }

    // The set returned by getStringSet must not be modified, so it is copied.
    private fun readSet(key: String): Set<String> = prefs.getStringSet(key, null)?.toSet() ?: emptySet()

    /**
     * change gets a copy of the current set and returns the new one, which is stored whole.
     */
    private fun update(key: String, change: (Set<String>) -> Set<String>) = synchronized(lock) {
        prefs.edit().putStringSet(key, change(readSet(key))).apply()
    }

    private fun readMap(key: String): Map<String, Long> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        // A value that doesn't decode as a map of String to Long makes the whole map read as
        // empty.
        return runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrDefault(emptyMap())
    }

    private fun writeMap(key: String, map: Map<String, Long>) {
        prefs.edit().putString(key, json.encodeToString(map)).apply()
    }

    private companion object {
        /**
         * These strings are the stored preference keys; renaming one leaves its saved value
         * unread.
         */
        const val KEY_STOPS = "routeStops"
        const val KEY_OPTIONS = "routeOptions"
        const val KEY_ACTIVE_IDS = "routeActiveDeliveryIds"
        const val KEY_COMPLETED_IDS = "routeCompletedIds"
        const val KEY_REGISTERED_IDS = "routeRegisteredIds"
        const val KEY_ENTERED_AT = "routeEnteredAt"
        const val KEY_DROPOFF_DEADLINES = "routeDropoffDeadlines"

        /**
         * ignoreUnknownKeys lets stored stops and options with extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }

        // Read-modify-write of the persisted sets and maps happens from the reconcile thread and
        // from delivery callbacks; instances are built per use, so the lock is shared.
        val lock = Any()
    }
}
