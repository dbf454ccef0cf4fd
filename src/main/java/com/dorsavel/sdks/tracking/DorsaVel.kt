package com.dorsavel.sdks.tracking

/** The SDK's entry point: a host app calls it to track deliveries. */
object DorsaVel {
    // Permissions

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
        val ctx = com.dorsavel.sdks.tracking.internal.ConfigManager.appContext
            ?: return onComplete(Result.failure(IllegalStateException("DorsaVel.init has not been called")))
        if (stops.isEmpty()) return onComplete(Result.failure(IllegalArgumentException("A route needs at least one stop")))
        if (!com.dorsavel.sdks.tracking.internal.ConfigManager.current.misc.sdkEnabled) {
            return onComplete(Result.failure(com.dorsavel.sdks.tracking.internal.SdkError.SdkDisabled))
        }
        // Persisted before the service starts, since its foreground promotion reads them.
        com.dorsavel.sdks.tracking.internal.geofence.RouteStore(ctx).saveRoute(
            stops.map { it.copy(radiusMeters = it.radiusMeters ?: options.defaultRadiusMeters) },
            options
        )
        com.dorsavel.sdks.tracking.internal.TrackingService.startRoute(ctx)
        onComplete(Result.success(Unit))
    }

    /** Ends the route: its geofences, its monitoring and its persisted state. Started deliveries keep running. */
    fun clearRoute() {
        val ctx = com.dorsavel.sdks.tracking.internal.ConfigManager.appContext ?: return
        // Cleared here too, so a service that cannot be reached does not restart the route.
        com.dorsavel.sdks.tracking.internal.geofence.RouteStore(ctx).clear()
        com.dorsavel.sdks.tracking.internal.TrackingService.clearRoute(ctx)
    }
}
