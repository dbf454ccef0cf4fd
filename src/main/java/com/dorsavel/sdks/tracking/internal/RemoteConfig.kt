/*
 * Holds remote settings as optional sections, one per area, plus a group string, and is decoded
 * with kotlinx.serialization.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that lacks a section still decodes and leaves that
 * section null.
 */
@Serializable
internal data class RemoteConfig(
    val group: String? = null,
    val network: NetworkConfiguration? = null,
    val location: LocationConfiguration? = null,
    val motion: MotionConfiguration? = null,
    val altitude: AltitudeConfiguration? = null,
    val wifi: WifiConfiguration? = null,
    val ble: BleConfiguration? = null,
    val gnss: GnssConfiguration? = null,
    val misc: MiscConfiguration? = null,
    val remoteLogging: RemoteLoggingConfiguration? = null,
)
