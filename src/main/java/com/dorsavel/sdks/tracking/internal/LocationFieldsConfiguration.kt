/*
 * Serializable set of on/off flags choosing which location fields are enabled, each true unless
 * given, with a check for whether any is on.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
data class LocationFieldsConfiguration(
    val timestamp: Boolean = true,
    val latitude: Boolean = true,
    val longitude: Boolean = true,
    val altitude: Boolean = true,
    val horizontalAccuracy: Boolean = true,
    val verticalAccuracy: Boolean = true,
    val speed: Boolean = true,
    val speedAccuracy: Boolean = true,
    val course: Boolean = true,
    val courseAccuracy: Boolean = true
) {
    companion object {
        val default = LocationFieldsConfiguration()
    }

    /**
     * False only when all ten flags are false; one true flag, such as speed alone, makes it true.
     */
    val anyEnabled: Boolean
        get() =
            timestamp ||
                latitude ||
                longitude ||
                altitude ||
                horizontalAccuracy ||
                verticalAccuracy ||
                speed ||
                speedAccuracy ||
                course ||
                courseAccuracy
}
