package com.dorsavel.sdks.tracking

/** The SDK's entry point: a host app calls it to track deliveries. */
object DorsaVel {
    // Permissions
    private const val PERMISSION_PREFS = "DorsaVel.Permissions"

    /** Request code of [requestPermissions] when the host passes none. */
    const val PERMISSION_REQUEST_CODE = 4731

    private fun permissionPrefs(context: android.content.Context) =
        context.applicationContext.getSharedPreferences(PERMISSION_PREFS, android.content.Context.MODE_PRIVATE)

    /** Whether the SDK has asked for [permission]; read from storage on every call. */
    fun wasAsked(context: android.content.Context, permission: String): Boolean =
        permissionPrefs(context).getBoolean("asked.$permission", false)

    fun markAsked(context: android.content.Context, permissions: List<String>) {
        val editor = permissionPrefs(context).edit()
        permissions.forEach { editor.putBoolean("asked.$it", true) }
        editor.apply()
    }

    /** Whether the last result forwarded for [permission] was a denial; read from storage on every call. */
    fun wasUserDenied(context: android.content.Context, permission: String): Boolean =
        permissionPrefs(context).getBoolean("denied.$permission", false)

    fun hasPermission(context: android.content.Context, permission: String): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Asks Android, under [requestCode], for the strings of the [permissions] that are neither
     * held, undeclared, unavailable nor deferred; the host forwards the answer to
     * [onRequestPermissionsResult]. [trustRationale] takes a system rationale as an earlier ask.
     */
    fun requestPermissions(
        activity: android.app.Activity,
        permissions: Set<DoorstepPermission>,
        trustRationale: Boolean = false,
        requestCode: Int = PERMISSION_REQUEST_CODE
    ): PermissionRequestResult {
        val result = permissionLogic(activity, trustRationale).request(permissions, requestCode)
        if (result.didRequest) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, result.requested.toTypedArray(), requestCode)
            markAsked(activity, result.requested)
        }
        return result
    }

    /** Records the denials among the results the host's Activity got in onRequestPermissionsResult. */
    fun onRequestPermissionsResult(context: android.content.Context, permissions: Array<out String>, grantResults: IntArray) {
        val editor = permissionPrefs(context).edit()
        // An interrupted request gives empty arrays and records nothing.
        permissions.zip(grantResults.toList()).forEach { (p, result) ->
            editor.putBoolean("denied.$p", result == android.content.pm.PackageManager.PERMISSION_DENIED)
        }
        editor.apply()
    }

    fun permissionState(
        activity: android.app.Activity,
        permission: DoorstepPermission,
        trustRationale: Boolean = false
    ): DoorstepPermissionState = permissionLogic(activity, trustRationale).state(permission)

    private fun permissionLogic(activity: android.app.Activity, trustRationale: Boolean) = PermissionLogic(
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
