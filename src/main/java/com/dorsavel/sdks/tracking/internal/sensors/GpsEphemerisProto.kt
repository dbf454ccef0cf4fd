package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * Serializable GPS ephemeris of one satellite, identified by [prn].
 */
@Serializable
internal data class GpsEphemerisProto(
    val prn: Int,
    val week: Int,
    val toe: Double,
    val toc: Double,
    val rootOfA: Double,
    val e: Double,
    val i0: Double,
    val omega0: Double,
    val omega: Double,
    val m0: Double,
    val deltaN: Double,
    val iDot: Double,
    val omegaDot: Double,
    val crc: Double,
    val crs: Double,
    val cuc: Double,
    val cus: Double,
    val cic: Double,
    val cis: Double,
    val af0: Double,
    val af1: Double,
    val af2: Double,
    val tgd: Double,
    val iodc: Int,
    val iode: Int,
    val svHealth: Int,
    val svAccuracyM: Double,
)
