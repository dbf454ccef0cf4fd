package com.dorsavel.sdks.tracking.internal.sensors

/**
 * Simple decimator for high-rate IMU sensors.
 * Forwards one sample in every N and drops the rest.
 */
internal class SampleDecimator(private val n: Int) {
    /**
     * One counter serves all three overloads, so mixed sample types advance the same count. With n
     * = 3 every third call returns its sample, and n ≤ 1 passes every sample.
     */
    private var count = 0
    fun feed(sample: AccelData): AccelData? { count++; return if (count >= n) { count = 0; sample } else null }
    fun feed(sample: GyroData): GyroData?  { count++; return if (count >= n) { count = 0; sample } else null }
    fun feed(sample: MagData): MagData?    { count++; return if (count >= n) { count = 0; sample } else null }
}
