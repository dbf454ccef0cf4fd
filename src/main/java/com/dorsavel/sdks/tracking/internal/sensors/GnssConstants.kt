/*
 * Holds shared physical and GPS timing constants as compile-time values, with no state or behavior
 * of its own.
 */
package com.dorsavel.sdks.tracking.internal.sensors

/** Physical and GPS signal constants. */
object GnssConstants {
    const val SPEED_OF_LIGHT_MPS: Double = 299_792_458.0
    const val UNIVERSAL_GRAVITATIONAL_PARAMETER_M3_SM2: Double = 3.986005e14
    const val EARTH_ROTATION_RATE_RAD_PER_SEC: Double = 7.2921151467e-5
    const val GPS_WEEK_SECONDS: Double = 604800.0
    /**
     * Equals GPS_WEEK_SECONDS times 1e9, stored as a Long rather than a Double.
     */
    const val GPS_WEEK_NANOS: Long = 604_800_000_000_000L
    const val GPS_CA_CHIP_LENGTH_NANOS: Double = 977.5
    const val GPS_L5_CHIP_LENGTH_NANOS: Double = 97.75
}
