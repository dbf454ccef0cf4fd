/*
 * Builds one DeviceMetadata snapshot from the app's package info, Build constants, system
 * services, resources and permission checks. Each field is read only when its toggle in
 * config.misc.collectMetadata is on; otherwise it is left null. Lookups that can throw or that
 * need a newer API level fall back to null or false instead of failing the whole call. A single
 * call to collect does all the work in a fixed order and keeps no state between calls. The
 * location provider is resolved on every call, whatever the toggles say.
 */
package com.dorsavel.sdks.tracking.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.rtt.WifiRttManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.internal.sensors.LocationProviderResolver
import java.util.Locale
import java.util.TimeZone

/**
 * Collects device and environment metadata using on-device APIs only,
 * gated by the `collectMetadata` toggles from config. No Android ID, serial or IMEI is read.
 */
object MetadataCollector {

    /**
     * @param includeConfig attach the effective [AppConfiguration] to the result.
     */
    internal fun collect(context: Context, config: AppConfiguration, includeConfig: Boolean = false): DeviceMetadata {
        // Each field below follows one pattern: if its toggle in m is false, the value is null. A
        // field that is null was therefore either switched off or could not be read.
        val m = config.misc.collectMetadata
        val pm = context.packageManager
        val pkg = context.packageName

        // If the lookup throws, the result is null rather than an exception. appVersion,
        // buildNumber and appVersionCode then become null while the other fields are still
        // collected. API 33 and above needs the PackageInfoFlags overload.
        val pkgInfo = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            else @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
        }.getOrNull()
        // The application label comes from here. If this lookup fails, appName is null even when
        // its toggle is on.
        val appInfo = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()

        // On API 28 and above, longVersionCode is used, which also carries the major version bits.
        // Older devices report the int versionCode. buildNumber and appVersionCode both call this
        // helper, so when both are on they hold the same string.
        fun longCode(info: PackageInfo?): String? = info?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
            else @Suppress("DEPRECATION") it.versionCode.toString()
        }

        // App identity
        val appName = if (m.appName) appInfo?.let { pm.getApplicationLabel(it).toString() } else null
        val appVersion = if (m.appVersion) pkgInfo?.versionName else null
        val buildNumber = if (m.buildNumber) longCode(pkgInfo) else null
        val appVersionCode = if (m.appVersionCode) longCode(pkgInfo) else null

        // Device
        val deviceModelIdentifier = if (m.deviceModelIdentifier) "${Build.MANUFACTURER} ${Build.MODEL}" else null
        val deviceManufacturer = if (m.deviceManufacturer) Build.MANUFACTURER else null
        val deviceBrand = if (m.deviceBrand) Build.BRAND else null
        val deviceModel = if (m.deviceModel) Build.MODEL else null
        val deviceHardware = if (m.deviceHardware) Build.HARDWARE else null

        // OS
        val androidApiLevel = if (m.androidApiLevel) Build.VERSION.SDK_INT else null
        val osBuildFingerprint = if (m.osBuildFingerprint) Build.FINGERPRINT else null
        val systemVersion = if (m.systemVersion) "Android ${Build.VERSION.RELEASE}" else null

        // Battery: level from BatteryManager, status/temperature/voltage from the sticky broadcast
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // This is the capacity property, a percentage, read straight from BatteryManager. It stays
        // null if the service cannot be cast.
        val batteryLevel = if (m.batteryLevel) bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) else null
        val batteryState = if (m.batteryState) {
            // Passing a null receiver registers nothing. It only returns the last sticky battery
            // intent, which may be null. Both a missing intent and an unlisted status become null,
            // not a string.
            val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            when (sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
                else -> null
            }
        } else null

        // The sticky broadcast reports temperature in tenths of a degree Celsius. For example, 312
        // becomes 31.2f. The -1 default and any negative value are dropped to null. Each battery
        // toggle fetches the sticky intent again on its own.
        val batteryTemperature = if (m.batteryTemperature) {
            val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            sticky?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)?.takeIf { it >= 0 }?.let { it / 10f }
        } else null
        val batteryVoltage = if (m.batteryVoltage) {
            val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // Voltage is passed through as the raw millivolt integer. Missing or negative values
            // become null.
            sticky?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it >= 0 }
        } else null

        val pwrManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val lowPowerModeEnabled = if (m.lowPowerModeEnabled) pwrManager?.isPowerSaveMode else null
        // currentThermalStatus needs API 29. Below that the field is null even when its toggle is
        // on.
        val thermalStatus = if (m.thermalStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) pwrManager?.currentThermalStatus else null

        // Locale / time
        val locale = if (m.locale) Locale.getDefault().toLanguageTag() else null
        val timeZone = if (m.timeZone) TimeZone.getDefault().id else null
        val timeZoneOffsetMinutes = if (m.timeZoneOffsetMinutes)
            // getOffset includes daylight saving in effect at the current instant. The
            // milliseconds are divided down to whole minutes with integer division, which
            // truncates toward zero. For example, 19800000 ms gives 330.
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 else null

        // Display
        val dm = if (m.screenWidthPx || m.screenHeightPx || m.densityDpi) context.resources.displayMetrics else null
        val screenWidthPx = if (m.screenWidthPx) dm?.widthPixels else null
        val screenHeightPx = if (m.screenHeightPx) dm?.heightPixels else null
        val densityDpi = if (m.densityDpi) dm?.densityDpi else null
        val fontScale = if (m.fontScale) context.resources.configuration.fontScale else null

        // Connectivity
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // The active network and its capabilities are looked up only if networkType or
        // networkMetered is on.
        val activeNetwork = if (m.networkType || m.networkMetered) cm?.activeNetwork else null
        val networkCaps = if (m.networkType || m.networkMetered) cm?.getNetworkCapabilities(activeNetwork) else null
        // Missing capabilities count as "none". Transports are tested in order, so a network
        // reporting both Wi-Fi and cellular is labelled "wifi". Any transport not listed is
        // "other".
        val networkType = if (m.networkType) when {
            networkCaps == null -> "none"
            networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "other"
        } else null
        // This reads ConnectivityManager directly and does not depend on networkCaps. It is null
        // only when the toggle is off or the service is missing.
        val networkMetered = if (m.networkMetered) cm?.isActiveNetworkMetered else null

        // Carrier / SIM (no serial/IMEI ids are read)
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val carrierName = if (m.carrierName) tm?.networkOperatorName else null
        val simOperator = if (m.simOperator) tm?.simOperator else null
        val simCountryIso = if (m.simCountryIso) tm?.simCountryIso else null

        // Capability/permission probes
        val locationServicesEnabled = if (m.locationServicesEnabled) {
            // The result is true if either the GPS or the network provider is enabled. A missing
            // LocationManager, or a check that throws, counts as false for that provider.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            (runCatching { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrNull() ?: false) ||
                (runCatching { lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrNull() ?: false)
        } else null
        val hasGnssHardware = if (m.hasGnssHardware) pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) else null
        val hasBarometer = if (m.hasBarometer) pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER) else null
        val hasStepCounter = if (m.hasStepCounter) pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
            else null
        // Before API 28 this is always false. From API 28 it follows the FEATURE_WIFI_RTT system
        // feature.
        val wifiRttSupported = if (m.wifiRttSupported) {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pm.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)
        } else null
        // This value is computed only when the hardware feature is present. It shares the
        // wifiRttSupported toggle and has none of its own. A missing service or a thrown exception
        // gives false. If RTT is unsupported or the toggle is off, the value is null.
        @SuppressLint("NewApi") // guarded by the SDK_INT/feature check below
        val wifiRttAvailable = if (m.wifiRttSupported && wifiRttSupported == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val wrm = context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as? WifiRttManager
                wrm?.isAvailable ?: false
            }.getOrDefault(false)
        } else null

        // Keys are the bare permission names. Permissions introduced in API 29, 31 and 33 are left
        // out of the map on older devices rather than stored as false.
        val permissionStatuses = if (m.permissionStatuses) buildMap<String, Boolean> {
            put("ACCESS_FINE_LOCATION", hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            put("ACCESS_COARSE_LOCATION", hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put("ACCESS_BACKGROUND_LOCATION", hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            put("ACCESS_WIFI_STATE", hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE))
            put("CHANGE_WIFI_STATE", hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE))
            put("ACTIVITY_RECOGNITION", hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) put("BLUETOOTH_SCAN", hasPermission(context, Manifest.permission.BLUETOOTH_SCAN))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) put("NEARBY_WIFI_DEVICES", hasPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES))
        } else null

        // The configuration is attached only when includeConfig is true. locationProvider is
        // resolved from config.location on every call, independent of the collectMetadata toggles.
        return DeviceMetadata(
            appName = appName,
            deviceModelIdentifier = deviceModelIdentifier,
            deviceManufacturer = deviceManufacturer,
            deviceBrand = deviceBrand,
            deviceModel = deviceModel,
            deviceHardware = deviceHardware,
            androidApiLevel = androidApiLevel,
            osBuildFingerprint = osBuildFingerprint,
            systemVersion = systemVersion,
            appVersion = appVersion,
            buildNumber = buildNumber,
            appVersionCode = appVersionCode,
            batteryLevel = batteryLevel,
            batteryState = batteryState,
            batteryTemperature = batteryTemperature,
            batteryVoltage = batteryVoltage,
            lowPowerModeEnabled = lowPowerModeEnabled,
            thermalStatus = thermalStatus,
            locale = locale,
            timeZone = timeZone,
            timeZoneOffsetMinutes = timeZoneOffsetMinutes,
            screenWidthPx = screenWidthPx,
            screenHeightPx = screenHeightPx,
            densityDpi = densityDpi,
            fontScale = fontScale,
            networkType = networkType,
            networkMetered = networkMetered,
            carrierName = carrierName,
            simOperator = simOperator,
            simCountryIso = simCountryIso,
            locationServicesEnabled = locationServicesEnabled,
            hasGnssHardware = hasGnssHardware,
            hasBarometer = hasBarometer,
            hasStepCounter = hasStepCounter,
            wifiRttSupported = wifiRttSupported,
            wifiRttAvailable = wifiRttAvailable,
            permissionStatuses = permissionStatuses,
            config = if (includeConfig) config else null,
            locationProvider = LocationProviderResolver.resolve(context, config.location),
        )
    }

    /**
     * Any exception from the permission check is reported as not granted, so the permission map
     * never causes collect to fail.
     */
    private fun hasPermission(context: Context, permission: String): Boolean =
        try {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) { false }
}
