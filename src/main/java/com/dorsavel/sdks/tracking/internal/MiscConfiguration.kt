package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * Miscellaneous SDK configuration.
 */
@Serializable
internal data class MiscConfiguration(
    val collectMetadata: MetadataCollectionConfiguration = MetadataCollectionConfiguration.default,
    val sdkEnabled: Boolean = true,
    val holdWakeLock: Boolean = true,
    val uploadWakeLockTimeoutMs: Long = 10_000L,
    val sessionWatchdogEnabled: Boolean = true,
    val defaultSessionTimeoutSeconds: Double? = null,
    val autoStopAfterDropoffSeconds: Double? = null,
    // Scheduling intervals.
    val dataPushDelayIntervalSeconds: Long = 10L,
    val drainIntervalSeconds: Long = 45L,
    val maxBatchesDrainedPerTick: Int = 20,
    // Retry tuning.
    val maxBatchRetries: Int = 12,
    val retryBaseDelayMs: Long = 2_000L,
    val retryMaxDelayMs: Long = 300_000L,
    // Cache tuning.
    val maxCacheSizePerStream: Int = 4096,
    val flushIntervalSeconds: Long = 60L,
    val flushBatchSize: Int = 100,
    // Binary encoding (DSDP v2). When true, a "json" or unknown payload format resolves to binary.
    val binaryEncoding: Boolean = false,
    // Payload format: "json", "v3", or "dsdpv2" / "dsdp" / "binary".
    val payloadFormat: String = "json",
    val dualTimestamp: Boolean = false,
    // Limits for the pending batch queue.
    val pendingBatchesMaxBytes: Long = 200L * 1024 * 1024,
    val pendingBatchesMaxAgeMs: Long = 24L * 60 * 60 * 1000,
    val pendingBatchesMaxCount: Int = 2_000,
    val geofence: GeofenceConfiguration = GeofenceConfiguration.default
) {
    /**
     * Input is trimmed and lowercased first, so " V3 " matches "v3". Only "json" or an
     * unrecognised value consults binaryEncoding; "v3" and the binary aliases ignore it. For
     * example, "xml" resolves to JSON when binaryEncoding is false and to DSDPV2 when it is true.
     */
    fun resolvedPayloadFormat(): PayloadFormat = when (payloadFormat.trim().lowercase()) {
        "json" -> if (binaryEncoding) PayloadFormat.DSDPV2 else PayloadFormat.JSON
        "v3" -> PayloadFormat.V3
        "binary", "dsdpv2", "dsdp" -> PayloadFormat.DSDPV2
        else -> if (binaryEncoding) PayloadFormat.DSDPV2 else PayloadFormat.JSON
    }

    companion object {
        /**
         * One shared instance built from every constructor default; all properties are val, so
         * callers vary it through copy().
         */
        val default = MiscConfiguration()
    }
}
