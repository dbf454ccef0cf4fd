package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * All tunable parameters for the WiFi sense feature.
 *
 * The device-side tuning lets the customer choose how aggressive their
 * scanning is.
 */
@Serializable
internal data class WifiConfiguration(
    /** Master opt-in. Default true. */
    val enabled: Boolean = true,

    /**
     * How often the SDK asks the system for a fresh WiFi scan, in ms.
     *
     * Treat this as a soft suggestion, not a guaranteed cadence; the OS
     * may throttle actual scans.
     */
    val scanRequestIntervalMs: Long = 30_000L,
    /** How often the SystemCheck worker re-evaluates whether a scan is needed, ms. */
    val systemCheckIntervalMs: Long = 5_000L,
    /** Aggressive scan interval used when [useAggressiveScanning] is true, ms. */
    val aggressiveScanIntervalMs: Long = 500L,
    /**
     * When user is stationary, request a fresh scan every
     * [aggressiveScanIntervalMs] ms instead of the default
     * [scanRequestIntervalMs].
     */
    val useAggressiveScanning: Boolean = false,
    /**
     * Attempts a scan on every SystemCheck cycle regardless of motion.
     */
    val ultraFastMode: Boolean = false,
    /** Throttle on how soon after a submission we let the next one fire, ms. */
    val minTimeBetweenSubmissionsMs: Long = 4_000L,
    /**
     * Drop APs whose RSSI is below this floor. Default `-100` is a
     * sentinel that effectively disables the filter — every AP the OS
     * scan returns survives.
     */
    val minRssiDbm: Int = -100,
    /**
     * Cap on the number of APs included in any single scan submission.
     * **`0`** (default) means "send all APs".
     */
    val maxApsPerScan: Int = 0,
    /** RSSI delta (dBm) for a movement-detection change count. */
    val rssiChangeThresholdDbm: Int = 5,
    /** Number of changes that flips the device to "moving". */
    val rssiChangesRequiredCount: Int = 3,
    /**
     * Submit a scan even when zero APs are available. Default false.
     */
    val submitEmptyScans: Boolean = false,
    /**
     * Skip submission when the latest scan's BSSID set is identical
     * to the previous scan's BSSID set.
     */
    val dedupEnabled: Boolean = true,
    // ── WiFi RTT (IEEE 802.11mc Fine Timing Measurement) ───────────────────
    /** Whether WiFi RTT ranging is enabled. Default false. */
    val rttEnabled: Boolean = false,
    /**
     * Minimum interval between consecutive RTT ranging passes, ms.
     */
    val rttRangingIntervalMs: Long = 10_000L,
    /**
     * Maximum number of peers to range simultaneously per pass.
     */
    val rttMaxPeersPerRequest: Int = 10,
    /**
     * Per-BSSID re-ranging cooldown, ms. Each AP is ranged at
     * most once per cooldown window, regardless of how often the
     * overall ranging loop runs.
     */
    val rttPerBssidCooldownMs: Long = 30_000L,
) {
    /**
     * Every property is a val, so this one shared instance can't be changed by callers; variants
     * come from copy(), e.g. Default.copy(rttEnabled = true) changes only that field. Because each
     * constructor parameter has a default, kotlinx.serialization fills any field missing from
     * decoded input with the same value Default holds, so a partial payload yields Default plus
     * its overrides.
     */
    companion object {
        /** Configuration with every parameter at its default value. */
        val Default: WifiConfiguration = WifiConfiguration()
    }
}
