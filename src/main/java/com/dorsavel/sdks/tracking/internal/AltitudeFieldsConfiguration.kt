package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * Per-field toggles for altitude telemetry.
 *
 * **Default-enabled**: timestamp, pressure, relativeAltitude.
 */
@Serializable
data class AltitudeFieldsConfiguration(
    val timestamp: Boolean = true,
    val pressure: Boolean = true,
    val relativeAltitude: Boolean = true,
) {
    /**
     * True if any field is enabled.
     */
    val relativeAnyEnabled: Boolean
        get() = timestamp || pressure || relativeAltitude

    /**
     * Alias kept ergonomic for callers that just want "any altitude field enabled".
     */
    val anyEnabled: Boolean
        get() = relativeAnyEnabled

    companion object {
        /**
         * All three toggles are on, so anyEnabled is true. AltitudeConfiguration's default
         * parameter reuses this shared instance instead of constructing a new one.
         */
        val default = AltitudeFieldsConfiguration()
    }
}
