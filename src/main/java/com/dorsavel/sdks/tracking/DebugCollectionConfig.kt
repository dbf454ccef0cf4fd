package com.dorsavel.sdks.tracking

/**
 * Debug overrides applied on top of the remote config when collection starts or a config is
 * applied. The defaults leave the remote config as it is.
 */
object DebugCollectionConfig {
    /** Starts Wi-Fi scanning whatever the config says. */
    @Volatile var forceWifiEnabled: Boolean = false
    /** Forces Wi-Fi RTT sampling on top of the Wi-Fi config. */
    @Volatile var forceWifiRttEnabled: Boolean = false
    /** Starts BLE scanning whatever the config says. */
    @Volatile var forceBleEnabled: Boolean = false
    /** Merged into the configured BLE service UUID filters. */
    @Volatile var bleServiceUuidFilters: List<String> = emptyList()
    /** Merged into the configured BLE manufacturer id filters. */
    @Volatile var bleManufacturerIdFilters: List<Int> = emptyList()
    /** When set, replaces the configured BLE cycle-scanner switch. */
    @Volatile var bleCycleScannerEnabledOverride: Boolean? = null
    /** When set, replaces the configured BLE cycle interval. */
    @Volatile var bleCycleIntervalMsOverride: Long? = null
    /** When set, each encoded upload payload is also written into this directory. */
    @Volatile var dumpPayloadsDir: String? = null
}
