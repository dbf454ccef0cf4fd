package com.dorsavel.sdks.tracking.internal.sensors

import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssStatus
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.sqrt

object PseudorangeCalculator {
    private const val TAG = "PseudorangeCalc"

    private const val WEEK_NANOS = GnssConstants.GPS_WEEK_NANOS
    private const val DAY_NANOS = 86_400_000_000_000L
    // BeiDou time runs 14 s behind GPS time.
    private const val BDS_GPS_OFFSET_NANOS = 14_000_000_000L
    // GLONASS time of day is UTC + 3 h, and GPS time is UTC + 18 leap seconds.
    private const val GLO_GPS_OFFSET_NANOS = (3 * 3600 - 18) * 1_000_000_000L
    
    /**
     * Calculates pseudorange for a GNSS measurement.
     * 
     * Pseudorange is the raw, uncorrected distance between the receiver and satellite,
     * calculated from the time difference between signal transmission and reception.
     * 
     * @param measurement The GNSS measurement containing signal timing information
     * @param clock The GNSS clock containing receiver timing information
     * @param minCn0DbHz Minimum acceptable C/N0 for processing (default: 18.0)
     * @return Pair of (pseudorange in meters, pseudorange uncertainty in meters) or (null, null) if invalid
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculatePseudorange(
        measurement: GnssMeasurement,
        clock: GnssClock,
        minCn0DbHz: Double = 18.0,
    ): Pair<Double?, Double?> {
        try {
            // Gate measurement quality
            if (!isMeasurementValid(measurement, minCn0DbHz)) {
                // The quality gate runs first, so timing fields from signals without code lock or
                // a decoded time are never used.
                return Pair(null, null)
            }

            // Validate required timing fields
            if (!clock.hasFullBiasNanos()) {
                // Without FullBiasNanos the receiver clock cannot be turned into GPS time, so no
                // pseudorange is possible.
                return Pair(null, null)
            }

            // A timeOffsetNanos beyond one second is tolerated

            // Compute GPS time
            // GPS time = clock.TimeNanos - (clock.FullBiasNanos + clock.BiasNanos)
            // No HW clock discontinuity correction is applied
            // Missing bias values are treated as 0.0.
            val biasNsOrZero = if (clock.hasBiasNanos()) clock.biasNanos else 0.0
            // The whole nanoseconds are reduced to the time of week in Long arithmetic before the
            // Double bias joins them, so no resolution is lost to the size of full GPS time. The
            // receive time is then put in the satellite's own time base, the one its
            // receivedSvTimeNanos is in: BeiDou time of week or GLONASS time of day.
            val gpsWeekNanos = (clock.timeNanos - clock.fullBiasNanos) % WEEK_NANOS
            val tRxGpsNanos = when (measurement.constellationType) {
                GnssStatus.CONSTELLATION_BEIDOU -> Math.floorMod(gpsWeekNanos - BDS_GPS_OFFSET_NANOS, WEEK_NANOS)
                GnssStatus.CONSTELLATION_GLONASS -> (gpsWeekNanos + GLO_GPS_OFFSET_NANOS) % DAY_NANOS
                else -> gpsWeekNanos
            } - biasNsOrZero + measurement.timeOffsetNanos
                if (tRxGpsNanos < 0.0) {
                    return Pair(null, null)
                }

            // Validate satellite transmission time
            val tTxGpsNanos = measurement.receivedSvTimeNanos
            // A negative satellite transmit time is rejected before it enters the difference.
            if (tTxGpsNanos < 0L) {
                return Pair(null, null)
            }

                // Compute pseudorange in seconds (accounting for week rollover)
                val deltaSec = (tRxGpsNanos - tTxGpsNanos.toDouble()) * 1e-9
                // Large time differences are tolerated

                var pseudorangeSec = deltaSec
                // Account for possible week rollover by normalizing to +/- 0.5 week window; GLONASS
                // time of day rolls over daily, so its window is +/- half a day.
                val rolloverSeconds = (if (measurement.constellationType == GnssStatus.CONSTELLATION_GLONASS) DAY_NANOS else WEEK_NANOS) * 1e-9
                val halfRollover = rolloverSeconds * 0.5
                if (pseudorangeSec > halfRollover || pseudorangeSec < -halfRollover) {
                    // toLong truncates toward zero, so the remainder keeps its sign. For example,
                    // 2 weeks + 0.07 s leaves 0.07 s, and -2 weeks - 0.07 s leaves -0.07 s.
                    val weeks = (pseudorangeSec / rolloverSeconds).toLong()
                    pseudorangeSec -= weeks * rolloverSeconds
                    // A remainder that is still past half a week is folded by one more week, so
                    // the result lies within ±302,400 s.
                    if (pseudorangeSec > halfRollover) pseudorangeSec -= rolloverSeconds
                    else if (pseudorangeSec < -halfRollover) pseudorangeSec += rolloverSeconds
                }

                val pseudorangeM = pseudorangeSec * GnssConstants.SPEED_OF_LIGHT_MPS
                // Converts the nanosecond uncertainty to metres, so 10 ns gives about 3 m.
                val pseudorangeUncertaintyM = measurement.receivedSvTimeUncertaintyNanos * 1e-9 * GnssConstants.SPEED_OF_LIGHT_MPS

            // Sanity check on pseudorange magnitude (10,000 km to 50,000 km)
            if (pseudorangeM < 1.0e7 || pseudorangeM > 5.0e7) {
                return Pair(null, null)
            }

                // Reject if pr uncertainty > 100m
                if (pseudorangeUncertaintyM > 100.0) {
                    // 100 m corresponds to about 334 ns of receivedSvTimeUncertaintyNanos.
                    return Pair(null, null)
                }

                return Pair(pseudorangeM, pseudorangeUncertaintyM)

        } catch (e: Exception) {
            // A thrown exception returns (null, null), the same as any rejection, so callers
            // cannot tell the two apart.
            return Pair(null, null)
        }
    }

    /**
     * Validates if the measurement quality is sufficient for processing.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun isMeasurementValid(measurement: GnssMeasurement, minCn0DbHz: Double = 18.0): Boolean {
        // Check for code lock (must-have)
    val hasCodeLock = (measurement.state and GnssMeasurement.STATE_CODE_LOCK) != 0
        
        if (!hasCodeLock) {
            return false
        }
        
        // Check for TOW decoded or known states
        val hasTowDecoded = (measurement.state and GnssMeasurement.STATE_TOW_DECODED) != 0
        val hasTowKnown = (measurement.state and GnssMeasurement.STATE_TOW_KNOWN) != 0
        val hasGloTimeDecoded = (measurement.state and GnssMeasurement.STATE_GLO_TOD_DECODED) != 0
        
        // For GPS, require TOW_DECODED
        if (measurement.constellationType == GnssStatus.CONSTELLATION_GPS) {
            // GPS needs TOW_DECODED. TOW_KNOWN alone is not enough.
            if (!hasTowDecoded) {
                return false
            }
        } else {
            // For other constellations, allow TOW_DECODED or TOW_KNOWN or GLO_TOD_DECODED
            if (!hasTowDecoded && !hasTowKnown && !hasGloTimeDecoded) {
                return false
            }
        }
        
        // Check minimum C/N0
        if (measurement.cn0DbHz < minCn0DbHz) {
            return false
        }
        
        return true
    }

    /**
     * Calculates GPS time in seconds from the clock.
     * This is the receiver's estimate of GPS time.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculateGpsTime(
        measurement: GnssMeasurement,
        clock: GnssClock
    ): Double? {
        try {
            if (!clock.hasFullBiasNanos()) {
                return null
            }

                // Treat missing bias fields as zero
                val biasNsOrZero = if (clock.hasBiasNanos()) clock.biasNanos else 0.0
                // This gives full GPS time since the epoch in seconds, not time of week.
                val gpsTimeNanos = clock.timeNanos - clock.fullBiasNanos - biasNsOrZero
                return gpsTimeNanos * 1e-9

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Calculates GPS week and time-of-week from the clock.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculateGpsWeekAndTow(clock: GnssClock): Pair<Int, Double>? {
        try {
            if (!clock.hasFullBiasNanos()) {
                return null
            }

                val biasNsOrZero = if (clock.hasBiasNanos()) clock.biasNanos else 0.0
                val gpsTimeNanos = clock.timeNanos - clock.fullBiasNanos - biasNsOrZero
            // gpsTimeNanos is a Double, so this is floating division truncated by toInt. For
            // example, 2.5 weeks gives week 2 and TOW 302,400 s. A negative time gives week 0 with
            // a negative TOW.
            val weekNumber = (gpsTimeNanos / WEEK_NANOS).toInt()
            val timeOfWeekNanos = gpsTimeNanos % WEEK_NANOS
            val timeOfWeekSeconds = timeOfWeekNanos * 1e-9
            
            return Pair(weekNumber, timeOfWeekSeconds)

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns the rate of change of pseudorange (m/s) and its uncertainty.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculatePseudorangeRate(measurement: GnssMeasurement): Pair<Double, Double> {
        val rate = measurement.pseudorangeRateMetersPerSecond
        val uncertainty = measurement.pseudorangeRateUncertaintyMetersPerSecond
        
        return Pair(rate, uncertainty)
    }

    /**
     * Calculates carrier phase measurement if available.
     * Returns carrier phase in cycles.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculateCarrierPhase(measurement: GnssMeasurement): Double? {
        return if (measurement.hasCarrierPhase()) {
            measurement.carrierPhase
        } else {
            null
        }
    }

    /**
     * Computes Accumulated Delta Range (ADR) in meters and its uncertainty.
     * 
     * ADR measures the change in pseudorange since the first measurement, providing
     * high-precision relative positioning but ambiguous absolute range due to
     * integer cycle ambiguity.
     * 
     * @param measurement GNSS measurement with ADR data
     * @return Pair of (ADR in meters, ADR uncertainty in meters)
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun calculateAccumulatedDeltaRange(measurement: GnssMeasurement): Pair<Double, Double> {
        val adrMeters = measurement.accumulatedDeltaRangeMeters
        val adrUncertaintyMeters = measurement.accumulatedDeltaRangeUncertaintyMeters
        
        return Pair(adrMeters, adrUncertaintyMeters)
    }

    /**
     * Checks if ADR is valid based on state flags.
     * 
     * @param measurement GNSS measurement
     * @return True if ADR is valid and can be used for processing
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun isAccumulatedDeltaRangeValid(measurement: GnssMeasurement): Boolean {
        // ADR valid when ADR_STATE_VALID bit is set
        // Only bit 0 (ADR_STATE_VALID) is tested. Reset or cycle-slip bits are ignored.
        return (measurement.accumulatedDeltaRangeState and GnssMeasurement.ADR_STATE_VALID) != 0
    }

    /**
     * Calculates the geometric range between satellite and receiver.
     * This is the true geometric distance without any corrections.
     */
    fun calculateGeometricRange(
        satPos: Vector3D,
        userPos: Vector3D
    ): Double {
        val dx = satPos.x - userPos.x
        val dy = satPos.y - userPos.y
        val dz = satPos.z - userPos.z
        
        // Euclidean distance, in whatever units the Vector3D coordinates use.
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * Calculates pseudorange residual for satellite selection and validation.
     * High residuals may indicate multipath or other signal issues.
     */
    fun calculatePseudorangeResidual(
        measuredPseudorange: Double,
        geometricRange: Double,
        receiverClockBias: Double,
        satelliteClockBias: Double
    ): Double {
        // The satellite clock bias is in seconds, so 1 µs becomes about 299.8 m. receiverClockBias
        // is added as-is, so it must already be in metres.
        val clockBiasMeters = satelliteClockBias * GnssConstants.SPEED_OF_LIGHT_MPS
        val predictedPseudorange = geometricRange + receiverClockBias - clockBiasMeters
        
        return measuredPseudorange - predictedPseudorange
    }

    /**
     * Gets signal quality indicators for satellite selection.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun getMeasurementQuality(measurement: GnssMeasurement): MeasurementQuality {
        return MeasurementQuality(
            cn0DbHz = measurement.cn0DbHz,
            hasCodeLock = measurement.state and GnssMeasurement.STATE_CODE_LOCK != 0,
            hasTowDecoded = measurement.state and GnssMeasurement.STATE_TOW_DECODED != 0,
            hasTowKnown = measurement.state and GnssMeasurement.STATE_TOW_KNOWN != 0,
            hasCarrierPhase = measurement.hasCarrierPhase(),
            isAdrValid = isAccumulatedDeltaRangeValid(measurement),
            multipathIndicator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // multipathIndicator needs API 26. Older devices report UNKNOWN.
                measurement.multipathIndicator
            } else {
                GnssMeasurement.MULTIPATH_INDICATOR_UNKNOWN
            }
        )
    }

    /**
     * Measurement quality assessment.
     */
    data class MeasurementQuality(
        val cn0DbHz: Double,
        val hasCodeLock: Boolean,
        val hasTowDecoded: Boolean,
        val hasTowKnown: Boolean,
        val hasCarrierPhase: Boolean,
        val isAdrValid: Boolean,
        val multipathIndicator: Int
    ) {
        fun isGoodQuality(): Boolean {
            // This uses a fixed 18 dB-Hz and ignores the GLONASS time-of-day flag, so it can
            // disagree with isMeasurementValid for GLONASS.
            return hasCodeLock && 
                   (hasTowDecoded || hasTowKnown) && 
                   cn0DbHz >= 18.0
        }
        
        fun isExcellentQuality(): Boolean {
            // This adds a 25 dB-Hz floor and needs both carrier phase and a valid ADR on top of
            // good quality.
            return isGoodQuality() && 
                   cn0DbHz >= 25.0 && 
                   hasCarrierPhase && 
                   isAdrValid
        }
    }
}
