package com.dorsavel.sdks.tracking

import android.os.Build

/**
 * A permission the SDK can request.
 */
enum class DoorstepPermission {
    LOCATION_WHEN_IN_USE,

    /** Background location. */
    LOCATION_ALWAYS,

    /** Activity recognition. */
    ACTIVITY_RECOGNITION,

    /** BLE scan. */
    BLUETOOTH_SCAN,

    /** Nearby Wi-Fi devices. */
    NEARBY_WIFI_DEVICES,

    /** Notifications. */
    NOTIFICATIONS;

    /**
     * OS permission strings for this permission on the given [sdkInt].
     */
    fun manifestPermissions(sdkInt: Int = Build.VERSION.SDK_INT): List<String> =
        PermissionLogic.manifestPermissions(this, sdkInt)

    /**
     * Renaming a value changes which strings fromWireName accepts, because parsing matches these
     * exact names.
     */
    val wireName: String
        get() = when (this) {
            LOCATION_WHEN_IN_USE -> "locationWhenInUse"
            LOCATION_ALWAYS -> "locationAlways"
            ACTIVITY_RECOGNITION -> "activityRecognition"
            BLUETOOTH_SCAN -> "bluetoothScan"
            NEARBY_WIFI_DEVICES -> "nearbyWifiDevices"
            NOTIFICATIONS -> "notifications"
        }

    companion object {
        /** The full set. */
        @JvmField
        val ALL: Set<DoorstepPermission> = values().toSet()

        /**
         * Parses a wire permission name (e.g. "locationWhenInUse") back to the enum.
         * Tolerant: matches the camelCase wire name (case-insensitive) or the enum constant name
         * (case-insensitive); returns null for blank or unknown input.
         */
        fun fromWireName(name: String): DoorstepPermission? {
            // Surrounding whitespace is ignored, so " notifications " matches NOTIFICATIONS.
            val n = name.trim()
            if (n.isEmpty()) return null
            return values().firstOrNull {
                // Either form matches, e.g. "LOCATION_ALWAYS" and "locationalways" both give
                // LOCATION_ALWAYS.
                it.wireName.equals(n, ignoreCase = true) || it.name.equals(n, ignoreCase = true)
            }
        }
    }
}
