package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Configuration of the motion (IMU) sub-config.
 *
 * `samplingHz` is the wire name. `collectionRateHz`, `collect` and `hz` are
 * decoded as aliases.
 *
 * Explicit rate skipping is opt-in.
 */
@Serializable
data class MotionConfiguration(
    val enabled: Boolean = true,
    @JsonNames("collectionRateHz", "collect", "hz")
    val samplingHz: Double = 100.0,

    /** Optional selection of which motion fields are recorded. */
    @JsonNames("collectedFields")
    val fields: Map<String, Boolean>? = null,
    /** Enable explicit IMU sample skipping. */
    val useRateReducer: Boolean = false,
    /** Target output rate. For example, 50 Hz keeps every 2nd 100 Hz sample. */
    val rateReducerOutputHz: Double? = null,
    /** Prefer wake-up sensors for motion batches. */
    val useWakeupSensors: Boolean = true,
    /** Requested batch latency in milliseconds. */
    val maxReportLatencyMs: Long = 0
) {
    /** Keep every N-th sample; 1 when reducing is off or the target rate is unusable, else clamped to 2..100. */
    val rateReducerN: Int
        get() {
            if (!useRateReducer) return 1
            val outHz = rateReducerOutputHz ?: return 1
            if (outHz <= 0.0 || outHz >= samplingHz) return 1
            return (samplingHz / outHz).toInt().coerceIn(2, 100)
        }

    companion object {
        val default = MotionConfiguration()
    }
}
