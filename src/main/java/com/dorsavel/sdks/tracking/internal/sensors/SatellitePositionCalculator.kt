package com.dorsavel.sdks.tracking.internal.sensors

import android.util.Log
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Utility class for calculating GPS satellite positions based on ephemeris data
 *
 * Uses the ephemeris parameters to calculate the satellite position at the
 * transmission time.
 */
object SatellitePositionCalculator {
    private const val TAG = "SatPosCalculator"

    // Constants for GPS calculation
    private const val MU = 3.986005e14                   // Earth's universal gravitational parameter (m^3/s^2)
    private const val OMEGA_EARTH = 7.2921151467e-5      // Earth's rotation rate (rad/sec)
    private const val SPEED_OF_LIGHT = 299792458.0       // Speed of light (m/s)
    /**
     * The loop always runs exactly this many passes, with no early exit on convergence.
     */
    private const val NUMBER_OF_ITERATIONS = 3           // Iterations refining transmit time, range and range rate

    /**
     * Data class representing the complete state of a satellite (position, velocity, clock)
     */
    private data class SatelliteState(
        val posX: Double,
        val posY: Double,
        val posZ: Double,
        val velX: Double,
        val velY: Double,
        val velZ: Double,
        val clockBias: Double,
        val clockDrift: Double
    )

    /**
     * Calculate the satellite position and velocity
     *
     * @param ephemeris GPS ephemeris data for the satellite
     * @param transmitTimeGpsSeconds Transmission time in GPS seconds of week
     * @param gpsWeek GPS week number
     * @param userPosX User's X coordinate in ECEF (meters)
     * @param userPosY User's Y coordinate in ECEF (meters)
     * @param userPosZ User's Z coordinate in ECEF (meters)
     * @return SatellitePositionVelocity containing the calculated position and velocity in ECEF coordinates,
     * or null if the calculation fails
     */
    internal fun calculateSatellitePositionAndVelocity(
        ephemeris: GpsEphemerisProto,
        transmitTimeGpsSeconds: Double,
        gpsWeek: Int,
        userPosX: Double = 0.0,
        userPosY: Double = 0.0,
        userPosZ: Double = 0.0
    ): SatellitePositionVelocity? {
        var userSatRangeMeters = 2.0985472060000002E7 // Initial guess
        var userSatRangeRateMetersPerSec = 0.0 // Initial guess assuming user is stationary
        /**
         * This value is always replaced on the first pass because the loop runs at least once.
         */
        var currentSatState = SatelliteState(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        var timeEstimateSec = transmitTimeGpsSeconds

        try {
            for (count in 0 until NUMBER_OF_ITERATIONS) {
                // The callee already catches its own errors and returns 0.0. Both paths leave the
                // time uncorrected.
                val clockCorrection = try {
                    calculateSatelliteClockCorrection(ephemeris, timeEstimateSec)
                } catch (e: Exception) {
                    0.0
                }

                // Use the corrected time for the state calculation: GPS time is the satellite's
                // time less its clock offset.
                timeEstimateSec = transmitTimeGpsSeconds - clockCorrection
                currentSatState = calculatePositionVelocityInternal(
                    ephemeris,
                    timeEstimateSec,
                    userSatRangeMeters,
                    userSatRangeRateMetersPerSec
                )

                // Update user-satellite range and rate using state from this iteration
                val deltaX = currentSatState.posX - userPosX
                val deltaY = currentSatState.posY - userPosY
                val deltaZ = currentSatState.posZ - userPosZ
                userSatRangeMeters = sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)

                // Dividing by a zero range gives NaN or Infinity rather than throwing, so the
                // catch below does not cover it. The sign makes the value positive when the
                // satellite moves toward the user.
                userSatRangeRateMetersPerSec =
                    ((0.0 - currentSatState.velX) * deltaX + (0.0 - currentSatState.velY) * deltaY + (0.0 - currentSatState.velZ) * deltaZ) / userSatRangeMeters
            }

            // The result is the state from the last pass. The range and rate updated after it are
            // not used.
            return SatellitePositionVelocity(
                svid = ephemeris.prn, positionECEF = Vector3D(
                    currentSatState.posX,
                    currentSatState.posY,
                    currentSatState.posZ
                ), velocityECEF = Vector3D(
                    currentSatState.velX, currentSatState.velY, currentSatState.velZ
                ), clockBias = currentSatState.clockBias, clockDrift = currentSatState.clockDrift
            )
        } catch (e: Exception) {
            // Any failure, including from the orbit math, turns into null, so callers must handle
            // a missing result.
            Log.e(TAG, "Error calculating satellite position for PRN ${ephemeris.prn}", e)
            return null
        }
    }

    /**
     * Core internal calculation function. Calculates satellite state (ECEF position, velocity, and clock bias/drift)
     * based on a given transmission time.
     */
    private fun calculatePositionVelocityInternal(
        eph: GpsEphemerisProto,
        transmitTimeSec: Double,
        userSatRangeMeters: Double,
        userSatRangeRateMetersPerSec: Double
    ): SatelliteState {
        // Time from Ephemeris
        var tk = transmitTimeSec - eph.toe

        // Handle crossing week boundaries
        if (tk > 302400) tk -= 604800
        // Wraps tk into ±302400 s (half a week) so an epoch across the week boundary is still
        // close. For example, transmit 1000 s and toe 604000 s give -603000, which becomes 1800.
        if (tk < -302400) tk += 604800

        // Kepler's Equation - Basic calculations
        val semiMajorAxis = eph.rootOfA * eph.rootOfA
        val n0 = sqrt(MU / (semiMajorAxis * semiMajorAxis * semiMajorAxis))
        val n = n0 + eph.deltaN
        val mk = eph.m0 + n * tk

        // Solve Kepler's equation with Newton's method
        var ek = mk
        // Runs a fixed 10 Newton steps with no convergence test. While e < 1, fPrime stays
        // positive, so the step never divides by zero.
        for (i in 0 until 10) {
            val f = ek - eph.e * sin(ek) - mk
            val fPrime = 1.0 - eph.e * cos(ek)
            ek -= f / fPrime
        }
        val cosEcc = cos(ek)
        val sinEcc = sin(ek)

        // True Anomaly and Argument of Latitude
        val sq1e2 = sqrt(1.0 - eph.e * eph.e)
        // atan2 keeps the true anomaly in the same half-plane as the eccentric anomaly.
        val fk = atan2(sq1e2 * sinEcc, cosEcc - eph.e)
        val phi = fk + eph.omega
        val sin2phi = sin(2.0 * phi)
        val cos2phi = cos(2.0 * phi)

        // Corrections for Argument of Latitude, Radius, and Inclination
        val deltaU = eph.cus * sin2phi + eph.cuc * cos2phi
        val deltaR = eph.crs * sin2phi + eph.crc * cos2phi
        val deltaI = eph.cis * sin2phi + eph.cic * cos2phi
        val uk = phi + deltaU
        val rk = semiMajorAxis * (1.0 - eph.e * cosEcc) + deltaR
        val ik = eph.i0 + deltaI + eph.iDot * tk

        // Positions in Orbital Plane
        val xkPrime = rk * cos(uk)
        val ykPrime = rk * sin(uk)

        // Corrected Longitude of Ascending Node, including Earth rotation during signal propagation
        val omegak = eph.omega0 + (eph.omegaDot - OMEGA_EARTH) * tk - OMEGA_EARTH * (eph.toe
                + userSatRangeMeters / SPEED_OF_LIGHT)

        // Position in ECEF (Earth-Centered, Earth-Fixed)
        val cosOmegak = cos(omegak)
        val sinOmegak = sin(omegak)
        val cosik = cos(ik)
        val sinik = sin(ik)

        val xk = xkPrime * cosOmegak - ykPrime * cosik * sinOmegak
        val yk = xkPrime * sinOmegak + ykPrime * cosik * cosOmegak
        val zk = ykPrime * sinik

        // Velocity Calculation
        val meanAnomalyDot = n
        val denominator = 1.0 - eph.e * cosEcc // (1 - e*cos E)

        // 1. Derivative of Eccentric Anomaly (ekDot)
        val ekDot = meanAnomalyDot / denominator

        // 2. Derivative of True Anomaly (fkDot)
        val fkDot = sinEcc * ekDot * (1.0 + eph.e * cos(fk)) / (sin(fk) * denominator)

        // 3. Derivative of Argument of Latitude (phiDot)
        val phiDot = fkDot + 2.0 * (eph.cus * cos2phi - eph.cuc * sin2phi) * fkDot

        // 4. Derivative of Radius (rkDot)
        val rkDot =
            semiMajorAxis * eph.e * sinEcc * n / denominator + 2.0 * (eph.crs * cos2phi - eph.crc * sin2phi) * fkDot

        // 5. Derivative of Inclination (ikDot)
        val ikDot = eph.iDot + 2.0 * (eph.cis * cos2phi - eph.cic * sin2phi) * fkDot

        // Velocity in orbital plane
        val xkDot = rkDot * cos(uk) - ykPrime * phiDot
        val ykDot = rkDot * sin(uk) + xkPrime * phiDot

        // Rate of the longitude of ascending node in the Earth-fixed frame
        val omegakDot = eph.omegaDot - OMEGA_EARTH * (1.0 + userSatRangeRateMetersPerSec / SPEED_OF_LIGHT)

        // Velocity components in ECEF (Earth-Centered Earth-Fixed)
        val vxk = (xkDot - ykPrime * cosik * omegakDot) * cosOmegak -
                (xkPrime * omegakDot + ykDot * cosik - ykPrime * sinik * ikDot) * sinOmegak
        val vyk = (xkDot - ykPrime * cosik * omegakDot) * sinOmegak +
                (xkPrime * omegakDot + ykDot * cosik - ykPrime * sinik * ikDot) * cosOmegak
        val vzk = ykDot * sinik + ykPrime * cosik * ikDot

        // Satellite Clock Correction
        val clockBias = eph.af0 + eph.af1 * tk + eph.af2 * tk * tk
        // The relativistic term is proportional to e·sqrt(A)·sin(E), so it vanishes for a circular
        // orbit.
        val relativistic = -4.442807633e-10 * eph.e * eph.rootOfA * sinEcc
        // The polynomial here uses tk from toe, while calculateSatelliteClockCorrection uses toc.
        // The two biases differ whenever toc and toe differ.
        val totalClockBias = clockBias + relativistic - eph.tgd

        // Satellite Clock Drift (rate of change of clock bias)
        val clockDriftRate = eph.af1 + 2.0 * eph.af2 * tk

        return SatelliteState(
            posX = xk,
            posY = yk,
            posZ = zk,
            velX = vxk,
            velY = vyk,
            velZ = vzk,
            clockBias = totalClockBias,
            clockDrift = clockDriftRate
        )
    }

    /**
     * Calculate satellite clock correction
     *
     * @param ephemeris GPS ephemeris data
     * @param transmitTimeGpsSeconds Transmission time of the signal GPS seconds of week
     * @return Clock correction in seconds
     */
    internal fun calculateSatelliteClockCorrection(
        ephemeris: GpsEphemerisProto, transmitTimeGpsSeconds: Double
    ): Double {
        try {
            // STEP 1: COMPUTE THE CLOCK CORRECTION POLYNOMIAL TERM

            // Calculate time difference using toc
            var tk = transmitTimeGpsSeconds - ephemeris.toc

            // Handle crossing week boundaries
            if (tk > 302400) tk -= 604800
            if (tk < -302400) tk += 604800

            // Calculate clock correction using the polynomial model
            val af1Term = ephemeris.af1 * tk
            val af2Term = (ephemeris.af2 * tk) * tk
            val polyCorrection = ephemeris.af0 + af1Term + af2Term

            // STEP 2: COMPUTE THE ECCENTRIC ANOMALY FOR RELATIVISTIC CORRECTION

            // Calculate time since ephemeris reference epoch (tk)
            tk = transmitTimeGpsSeconds - ephemeris.toe

            // Handle crossing week boundaries
            if (tk > 302400) tk -= 604800
            if (tk < -302400) tk += 604800

            // Calculate mean motion
            val semiMajorAxis = ephemeris.rootOfA * ephemeris.rootOfA
            val n0 = sqrt(MU / (semiMajorAxis * semiMajorAxis * semiMajorAxis))
            val n = n0 + ephemeris.deltaN

            // Calculate mean anomaly
            val mk = ephemeris.m0 + n * tk

            // Solve Kepler's equation with Newton's method to find eccentric anomaly
            var ek = mk
            // Uses only 5 Newton steps against 10 in calculatePositionVelocityInternal, so the
            // eccentric anomaly may differ slightly for high e.
            for (j in 0 until 5) {
                val f = ek - ephemeris.e * sin(ek) - mk
                val fPrime = 1.0 - ephemeris.e * cos(ek)
                ek -= f / fPrime
            }

            // STEP 3: COMPUTE THE RELATIVISTIC CORRECTION TERM

            val relCorrection = -4.442807633e-10 * ephemeris.e * ephemeris.rootOfA * sin(ek)

            // STEP 4: TOTAL CLOCK CORRECTION

            // Subtract group delay differential (TGD)
            return polyCorrection + relCorrection - ephemeris.tgd
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating satellite clock correction for PRN ${ephemeris.prn}", e)
            // A zero result makes the caller use the uncorrected transmit time.
            return 0.0 // Return zero correction as fallback
        }
    }

}
