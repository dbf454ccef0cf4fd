/*
 * Holds a snapshot of device, app, battery, locale, screen, network, sensor and permission facts
 * as one kotlinx.serialization value. Every property is nullable and defaults to null, so callers
 * fill in only what they could read, and decoding still succeeds when a payload lacks any field.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * The constructor is internal, so only code in this module creates instances. config is internal
 * yet still a constructor property, so the generated serializer covers it; AppConfiguration
 * therefore needs a serializer of its own.
 */
@Serializable
data class DeviceMetadata internal constructor(
    val appName: String? = null,
    val deviceModelIdentifier: String? = null,
    val deviceManufacturer: String? = null,
    val deviceBrand: String? = null,
    val deviceModel: String? = null,
    val deviceHardware: String? = null,
    val androidApiLevel: Int? = null,
    val osBuildFingerprint: String? = null,
    val systemVersion: String? = null,
    val appVersion: String? = null,
    val buildNumber: String? = null,
    val appVersionCode: String? = null,
    val batteryLevel: Int? = null,
    val batteryState: String? = null,
    val batteryTemperature: Float? = null,
    val batteryVoltage: Int? = null,
    val lowPowerModeEnabled: Boolean? = null,
    val thermalStatus: Int? = null,
    val locale: String? = null,
    val timeZone: String? = null,
    val timeZoneOffsetMinutes: Int? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val densityDpi: Int? = null,
    val fontScale: Float? = null,
    val networkType: String? = null,
    val networkMetered: Boolean? = null,
    val carrierName: String? = null,
    val simOperator: String? = null,
    val simCountryIso: String? = null,
    val locationServicesEnabled: Boolean? = null,
    val hasGnssHardware: Boolean? = null,
    val hasBarometer: Boolean? = null,
    val hasStepCounter: Boolean? = null,
    val wifiRttSupported: Boolean? = null,
    val wifiRttAvailable: Boolean? = null,
    val permissionStatuses: Map<String, Boolean>? = null,
    internal val config: AppConfiguration? = null,
    val locationProvider: String? = null
)
