/*
 * Maps geofence enter and exit reports, given as delivery ids, onto starting and stopping
 * deliveries through the DorsaVel facade, with every decision read from RouteStore's persisted
 * state. A stop goes active on enter; on exit it leaves active and is either marked completed or
 * given a drop-off deadline that RouteStore later counts as completion. The methods are
 * synchronized on the instance, so one batch is handled fully before the next begins.
 */
package com.dorsavel.sdks.tracking.internal.geofence

import android.content.Context
import com.dorsavel.sdks.tracking.AddressType
import com.dorsavel.sdks.tracking.DorsaVel
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.SDKLogger

/**
 * Turns route arrivals and departures into delivery sessions: entering a stop starts that stop's
 * delivery, exiting it stops the delivery, at once or after the drop-off delay.
 */
internal class RouteController(context: Context) {

    private val store = RouteStore(context)

    init { DorsaVel.attachIfNeeded(context) }

    /** Starts the delivery of each entered stop that is neither active, completed nor cooling down. */
    @Synchronized
    fun onEnter(ids: List<String>, source: String) {
        // Ids missing from the current route are skipped below; if two stops share a deliveryId,
        // associateBy keeps the last.
        val stops = store.currentStops().associateBy { it.deliveryId }
        val active = store.activeDeliveryIds()
        val completed = store.completedIds()
        // All deadline keys, expired or not, so a stop handed to a drop-off delay is not started
        // again until the route is cleared.
        val pendingDropoff = store.dropoffDeadlines().keys
        val options = store.options()
        val now = System.currentTimeMillis()
        for (id in ids) {
            val stop = stops[id] ?: continue
            // active was read before the loop, so a duplicate id in the same list passes here; the
            // cooldown check then sees the entry time just written and skips it, given a positive
            // cooldown.
            if (id in active || id in completed || id in pendingDropoff) continue
            // Anti-flap: a stop entered within the cooldown is not entered again.
            val last = store.lastEnteredAt(id)
            if (last != null && now - last < GeofenceConstants.RE_ENTER_COOLDOWN_MS) {
                SDKLogger.i(TAG, "Ignoring re-enter of $id within cooldown ($source)")
                continue
            }
            // Recorded before the start so a following fix does not enter the stop twice.
            store.addActive(id)
            store.setEnteredAt(id, now)
            SDKLogger.i(TAG, "Entered stop $id ($source); starting its delivery")
            // The stop's address is the session's target, as one address line.
            DorsaVel.startDeliveryByAddressType(
                AddressType(stop.address, "", "", "", "", ""),
                id,
                timeoutSeconds = options.timeoutSeconds
            ) { result ->
                result.onSuccess { SDKLogger.i(TAG, "Delivery $id started for stop") }
                    .onFailure { e ->
                        // The stop is no longer active; the cooldown delays a retry.
                        SDKLogger.e(TAG, "Failed to start delivery $id for stop", e)
                        store.removeActive(id)
                    }
            }
        }
    }

    /**
     * Stops the delivery of each exited active stop. Without a drop-off delay the stop is completed
     * at once; with one, the facade's auto-stop alarm stops it and the stop counts as completed
     * once the delay has run out.
     */
    @Synchronized
    fun onExitStops(ids: List<String>, source: String) {
        val active = store.activeDeliveryIds()
        val delaySeconds = store.options().autoStopAfterDropoffSeconds
            ?: ConfigManager.current.misc.autoStopAfterDropoffSeconds
        for (id in ids) {
            // Exits of stops never entered, already exited or whose start failed are ignored, so a
            // repeated exit does nothing.
            if (id !in active) continue
            store.removeActive(id)
            if (delaySeconds != null && delaySeconds > 0) {
                SDKLogger.i(TAG, "Exited stop $id ($source); stopping its delivery in ${delaySeconds}s")
                // For example a delay of 90 seconds gives a deadline of now + 90_000 ms; a null,
                // zero or negative delay takes the immediate branch.
                store.setDropoffDeadline(id, System.currentTimeMillis() + (delaySeconds * 1000).toLong())
                DorsaVel.scheduleSessionTimeoutIfNeeded(id, delaySeconds)
            } else {
                SDKLogger.i(TAG, "Exited stop $id ($source); stopping its delivery")
                // Recorded before the stop call, so the stop counts as completed even if stopping
                // fails, and onEnter won't start it again.
                store.markCompleted(id)
                DorsaVel.stopDelivery(id) { result ->
                    result.onFailure { e -> SDKLogger.e(TAG, "Failed to stop delivery $id for stop", e) }
                }
            }
        }
    }

    /** Resets the persisted route state. */
    @Synchronized
    fun clear(reason: String) {
        SDKLogger.i(TAG, "Clearing route state ($reason)")
        // This also turns the route-active flag off, which makes the route watchdog cancel itself
        // on its next run.
        store.clear()
    }

    private companion object {
        const val TAG = "RouteController"
    }
}
