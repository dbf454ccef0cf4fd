package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * Configuration for GNSS data collection.
 * Allows selective collection and control over what GNSS data is captured and optionally submitted.
 *
 * - All collection flags default to true.
 * - [submitLocations] controls whether collected locations are submitted. Defaults to false.
 *
 * Example:
 * ```
 * // Collect everything, submit nothing
 * val config = GnssConfiguration.Default
 *
 * // Skip status and NMEA collection
 * val config = GnssConfiguration(
 *     collectStatus = false,
 *     collectNmea = false
 * )
 *
 * // Also submit locations
 * val config = GnssConfiguration(submitLocations = true)
 * ```
 *
 * @param enabled Whether GNSS collection is enabled
 * @param collectMeasurements Enable collection of raw GNSS measurements
 * @param collectNavigationMessages Enable collection of GNSS navigation messages
 * @param collectStatus Enable collection of GNSS satellite-status snapshots
 * @param collectLocations Enable collection of raw location updates
 * @param submitLocations Whether collected locations are submitted
 * @param collectNmea Enable collection of NMEA sentences
 */
@Serializable
public data class GnssConfiguration(
    val enabled: Boolean = true,
    val collectMeasurements: Boolean = true,
    val collectNavigationMessages: Boolean = true,
    val collectStatus: Boolean = true,
    val collectLocations: Boolean = true,
    val submitLocations: Boolean = false,
    val collectNmea: Boolean = true
) {
    /**
     * Default is one shared instance equal to GnssConfiguration(), since data class equality
     * compares field values. All fields are vals, so callers derive variants with copy() rather
     * than changing it. When decoding with kotlinx.serialization, fields absent from the input
     * take these same defaults.
     */
    public companion object {
        /** Default configuration — collect everything, submit nothing. */
        public val Default: GnssConfiguration = GnssConfiguration()
    }
}
