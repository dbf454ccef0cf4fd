/*
 * Holds on/off switches for device, app, battery, locale, screen, network, location, sensor and
 * permission metadata fields, all true by default so that everything is collected unless a switch
 * is turned off.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

/**
 * When decoded, a field missing from the input keeps its default of true, so a partial
 * configuration only needs to list the fields it disables.
 */
@Serializable
internal data class MetadataCollectionConfiguration(
    val appName: Boolean = true,
    val deviceModelIdentifier: Boolean = true,
    val deviceManufacturer: Boolean = true,
    val deviceBrand: Boolean = true,
    val deviceModel: Boolean = true,
    val deviceHardware: Boolean = true,
    val androidApiLevel: Boolean = true,
    val osBuildFingerprint: Boolean = true,
    val systemVersion: Boolean = true,
    val appVersion: Boolean = true,
    val buildNumber: Boolean = true,
    val appVersionCode: Boolean = true,
    val batteryLevel: Boolean = true,
    val batteryState: Boolean = true,
    val batteryTemperature: Boolean = true,
    val batteryVoltage: Boolean = true,
    val lowPowerModeEnabled: Boolean = true,
    val thermalStatus: Boolean = true,
    val locale: Boolean = true,
    val timeZone: Boolean = true,
    val timeZoneOffsetMinutes: Boolean = true,
    val screenWidthPx: Boolean = true,
    val screenHeightPx: Boolean = true,
    val densityDpi: Boolean = true,
    val fontScale: Boolean = true,
    val networkType: Boolean = true,
    val networkMetered: Boolean = true,
    val carrierName: Boolean = true,
    val simOperator: Boolean = true,
    val simCountryIso: Boolean = true,
    val locationServicesEnabled: Boolean = true,
    val hasGnssHardware: Boolean = true,
    val hasBarometer: Boolean = true,
    val hasStepCounter: Boolean = true,
    val wifiRttSupported: Boolean = true,
    val permissionStatuses: Boolean = true
) {
    companion object {
        /**
         * Built with the no-argument constructor, so all switches are on; the instance is
         * immutable, so callers can share it or derive variants with copy().
         */
        val default = MetadataCollectionConfiguration()
    }
}
