package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * Altitude/barometer sensor configuration.
 *
 * Samples at [samplingHz]; [fields] selects which altitude values are recorded.
 */
@Serializable
data class AltitudeConfiguration(
    val enabled: Boolean = true,
    /** Target sampling rate in Hz. Default: 100. */
    val samplingHz: Double = 100.0,
    val fields: AltitudeFieldsConfiguration = AltitudeFieldsConfiguration.default,
) {
    companion object {
        /**
         * One shared instance of the constructor defaults: enabled, sampling at 100 Hz, with all
         * three altitude fields on.
         */
        val default = AltitudeConfiguration()
    }
}
