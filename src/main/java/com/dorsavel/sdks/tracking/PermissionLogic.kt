/*
 * Decides permission states and what to request using only injected predicates and an SDK level;
 * apart from the Manifest and Build constants, it touches no Android API. The state of a bucket
 * comes from classifying each of its OS strings for sdkInt and keeping the highest. request sorts
 * the asked buckets into granted, unavailable, deferred or to-ask, then flattens the to-ask
 * buckets into one de-duplicated string list.
 */
package com.dorsavel.sdks.tracking

import android.Manifest
import android.os.Build

/**
 * Evaluates [DoorstepPermission] buckets through predicates over `android.permission.*` strings:
 * [declared] (DeclaredFilter), [has] (PermissionHasCheck), [asked] (AskedCheck), [denied]
 * (DeniedCheck) and [shouldRationale] (RationaleCheck).
 */
internal class PermissionLogic(
    private val declared: (String) -> Boolean,
    private val has: (String) -> Boolean,
    private val asked: (String) -> Boolean,
    private val denied: (String) -> Boolean,
    private val shouldRationale: (String) -> Boolean,
    private val sdkInt: Int = Build.VERSION.SDK_INT
) {
    /**
     * A bucket takes the latest state, in DoorstepPermissionState's order, of its strings; a bucket
     * without strings on [sdkInt] is UNAVAILABLE.
     */
    fun state(permission: DoorstepPermission): DoorstepPermissionState {
        // maxOfOrNull compares in the enum's declaration order. For example, with FINE granted and
        // COARSE not yet asked, the bucket takes whichever of GRANTED and NOT_DETERMINED is
        // declared later. An empty list, such as NOTIFICATIONS below TIRAMISU, gives UNAVAILABLE.
        val state = manifestPermissions(permission, sdkInt).maxOfOrNull { stateOf(it) }
            ?: return DoorstepPermissionState.UNAVAILABLE
        val ungranted = state != DoorstepPermissionState.GRANTED && state != DoorstepPermissionState.NOT_DECLARED
        // Before Q, LOCATION_ALWAYS maps to the foreground strings, so when foreground location is
        // held the state is already GRANTED; from Q onward, a background string that is not
        // granted while foreground location is held reads as WHEN_IN_USE_ONLY.
        return if (permission == DoorstepPermission.LOCATION_ALWAYS && ungranted && foregroundHeld()) {
            DoorstepPermissionState.WHEN_IN_USE_ONLY
        } else state
    }

    /** Sorts [permissions] into the fields of a request issued with [requestCode]. */
    fun request(permissions: Set<DoorstepPermission>, requestCode: Int): PermissionRequestResult {
        // Every input bucket ends up in exactly one of buckets, granted, unavailable or deferred.
        val buckets = mutableSetOf<DoorstepPermission>()
        val granted = mutableSetOf<DoorstepPermission>()
        val unavailable = mutableSetOf<DoorstepPermission>()
        val deferred = mutableMapOf<DoorstepPermission, String>()
        for (p in permissions) {
            when (state(p)) {
                DoorstepPermissionState.GRANTED -> granted += p
                DoorstepPermissionState.RESTRICTED, DoorstepPermissionState.UNAVAILABLE,
                DoorstepPermissionState.NOT_DECLARED -> unavailable += p
                // Android ignores a background location request while foreground location is
                // not held.
                else -> if (p == DoorstepPermission.LOCATION_ALWAYS && sdkInt >= Build.VERSION_CODES.Q && !foregroundHeld()) {
                    // The deferred bucket is left out of this request even when
                    // LOCATION_WHEN_IN_USE is part of it, because state reads the current grants;
                    // background location has to be requested in a later call.
                    deferred[p] = "${DoorstepPermission.LOCATION_WHEN_IN_USE.wireName} not granted"
                } else buckets += p
            }
        }
        // Strings shared by several buckets are requested once; for example, below TIRAMISU,
        // LOCATION_WHEN_IN_USE and NEARBY_WIFI_DEVICES both give ACCESS_FINE_LOCATION.
        val requested = buckets.flatMap { manifestPermissions(it, sdkInt) }.distinct()
        return PermissionRequestResult(requested, buckets, granted, unavailable, deferred, requestCode)
    }

    /**
     * Requires both location strings, so holding only COARSE does not count as holding foreground
     * location.
     */
    private fun foregroundHeld(): Boolean =
        manifestPermissions(DoorstepPermission.LOCATION_WHEN_IN_USE, sdkInt).all(has)

    private fun stateOf(p: String): DoorstepPermissionState {
        // An undeclared string is reported as NOT_DECLARED before grants are checked.
        if (!declared(p)) return DoorstepPermissionState.NOT_DECLARED
        if (has(p)) return DoorstepPermissionState.GRANTED
        // The rationale is read before the asked record, which trustRationale may fill.
        val rationale = shouldRationale(p)
        // A string that was asked, with no rationale and no recorded denial (for example, when no
        // result was forwarded), stays NOT_DETERMINED.
        return when {
            !asked(p) -> DoorstepPermissionState.NOT_DETERMINED
            rationale -> DoorstepPermissionState.DENIED
            // No rationale after a denial: Android shows no dialog any more.
            denied(p) -> DoorstepPermissionState.PERMANENTLY_DENIED
            else -> DoorstepPermissionState.NOT_DETERMINED
        }
    }

    companion object {
        /** OS permission strings of [permission] on [sdkInt]; empty where Android has none. */
        fun manifestPermissions(permission: DoorstepPermission, sdkInt: Int): List<String> {
            val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            return when (permission) {
                DoorstepPermission.LOCATION_WHEN_IN_USE -> location
                // Before Q foreground location covers the background.
                DoorstepPermission.LOCATION_ALWAYS ->
                    if (sdkInt >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else location
                // Below Q, activity recognition has no runtime string, so the bucket is
                // UNAVAILABLE and is never asked.
                DoorstepPermission.ACTIVITY_RECOGNITION ->
                    if (sdkInt >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyList()
                // Before S, BLE scanning maps to the legacy admin permission plus fine location,
                // and the bucket's state is the highest of the two.
                DoorstepPermission.BLUETOOTH_SCAN ->
                    if (sdkInt >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN)
                    else listOf(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
                // Before TIRAMISU, the Wi-Fi bucket rests on fine location.
                DoorstepPermission.NEARBY_WIFI_DEVICES ->
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
                    else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                DoorstepPermission.NOTIFICATIONS ->
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
            }
        }
    }
}
