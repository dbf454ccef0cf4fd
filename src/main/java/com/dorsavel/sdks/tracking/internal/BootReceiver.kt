package com.dorsavel.sdks.tracking.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore

/**
 * Re-establishes geofence tracking after a device reboot while a route with
 * stops is still active, by restarting the route in [TrackingService].
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only boot completion is handled; any other action delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val routeStore = RouteStore(context)
        // Nothing is restored unless a route is active and still has stops; an active route with
        // no stops is left as is.
        if (!routeStore.isRouteActive() || routeStore.currentStops().isEmpty()) return

        // Registrations from before the reboot are no longer valid, so the
        // stored registered ids are cleared before the route is restarted.
        routeStore.clearRegisteredIds()
        SDKLogger.i(TAG, "Boot completed with active route; re-asserting geofence tracking")
        // The application context is passed because the service start can outlive this receiver
        // call.
        TrackingService.startRoute(context.applicationContext)
    }

    private companion object {
        const val TAG = "DorsaVel.BootReceiver"
    }
}
