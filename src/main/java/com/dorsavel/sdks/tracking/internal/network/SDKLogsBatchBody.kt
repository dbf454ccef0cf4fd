/*
 * Describes the request body that sends a batch of SDK log entries in one network payload,
 * together with a snapshot of app, device, power and queue state.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.SDKLogEntry
import kotlinx.serialization.Serializable

/**
 * The first twelve fields have no defaults, so every caller must pass them, even if only as null.
 * The last eight fields default to null, so callers may leave them out.
 */
@Serializable
internal data class SDKLogsBatchBody(
    val logs: List<SDKLogEntry>,
    val sdkVersion: String,
    val deviceId: String?,
    val appVersion: String?,
    val buildNumber: String?,
    val activeDeliverySessions: List<String>,
    val metadataId: String?,
    val appState: String,
    val lowPowerModeEnabled: Boolean,
    val thermalState: String,
    val pendingRemoteLogsCount: Int,
    val pendingNetworkRequestsCount: Int,
    // Optional device fields, omitted from the payload when null
    val androidApiLevel: Int? = null,
    val deviceModel: String? = null,
    val deviceManufacturer: String? = null,
    val networkType: String? = null,
    val networkMetered: Boolean? = null,
    val batteryLevel: Int? = null,
    val batteryState: String? = null,
    val locationServicesEnabled: Boolean? = null
)
