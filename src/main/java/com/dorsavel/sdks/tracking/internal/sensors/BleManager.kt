package com.dorsavel.sdks.tracking.internal.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.internal.BleConfiguration
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages BLE advertisement scanning.
 *
 * SCAN STRATEGY:
 *  - With no [serviceUuids] / [manufacturerIds] configured the scan is a
 *    wildcard (filterless) scan, which only delivers in the foreground.
 *  - Configured service UUIDs / manufacturer ids become ScanFilters; filtered
 *    scans can still deliver with the screen off, but only match advertisers
 *    of the listed kind.
 *
 * MAINTENANCE:
 *  - By default the scan is stopped and restarted every [restartIntervalMs]
 *    to avoid the 30-min opportunistic cutoff.
 *  - With [cycleScannerEnabled] the ScanCallback and bluetoothLeScanner are
 *    destroyed and recreated every [cycleIntervalMs] to flush the controller
 *    dedup table.
 *  - Failed scans are retried after a short delay.
 */
@SuppressLint("MissingPermission")
internal class BleManager(
    private val context: Context,
    private val dataManager: DataManager
) {
    private val appContext = context.applicationContext
    private var adapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private val isScanning = AtomicBoolean(false)
    private var recordUpdates = false
    private val handler = SensorCallbackThread.handler

    private var restartRunnable: Runnable? = null
    private var cycleRunnable: Runnable? = null
    private var scanRetryRunnable: Runnable? = null

    // Scan config
    private var scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY
    private var reportDelayMs: Long = 0L
    private var callbackType: Int = ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    private var matchMode: Int = ScanSettings.MATCH_MODE_AGGRESSIVE
    private var numOfMatches: Int = ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT
    // Scan legacy advertisements only by default.
    private var legacyOnly: Boolean = true
    private var restartIntervalMs: Long = 25 * 60 * 1000L

    // Optional scanner cycle (destroy + recreate ScanCallback/scanner).
    private var cycleScannerEnabled: Boolean = false
    private var cycleIntervalMs: Long = 10_000L

    private var serviceUuids: List<String> = emptyList()
    private var manufacturerIds: List<Int> = emptyList()

    init {
        val bm = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        adapter = bm?.adapter
        SDKLogger.i(TAG, "BleManager initialized — BT available: ${adapter != null}, enabled: ${adapter?.isEnabled ?: false}")
    }

    private fun hasScanPermission(): Boolean {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return perms.all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun startUpdates() {
        if (recordUpdates) {
            SDKLogger.i(TAG, "BLE scanning already started")
            return
        }
        val localAdapter = adapter
        if (localAdapter == null) {
            SDKLogger.w(TAG, "No Bluetooth adapter — device has no BLE; skipping BLE scan")
            return
        }
        if (!localAdapter.isEnabled) {
            SDKLogger.w(TAG, "Bluetooth is OFF — cannot scan. Enable Bluetooth before collection.")
            return
        }
        if (!hasScanPermission()) {
            SDKLogger.w(TAG, "BLE scan permission not granted — skipping BLE scan (grant BLUETOOTH_SCAN / location).")
            return
        }
        val localScanner = localAdapter.bluetoothLeScanner
        if (localScanner == null) {
            // BT toggling transitions briefly produce a null scanner; skip
            // instead of crashing.
            SDKLogger.w(TAG, "bluetoothLeScanner is null (BT toggling?) — skipping BLE scan")
            return
        }
        scanner = localScanner
        // Set before starting, so maintenance is still scheduled even if startScan throws; the
        // next restart or cycle tick tries again.
        recordUpdates = true
        startScanInternal()
        scheduleMaintenance()
        if (cycleScannerEnabled) {
            SDKLogger.i(TAG, "BLE scanning started (mode=$scanMode, destroy/recreate every ${cycleIntervalMs}ms to flush dedup table)")
        } else {
            SDKLogger.i(TAG, "BLE scanning started (mode=$scanMode, restart every ${restartIntervalMs}ms)")
        }
    }

    fun stopUpdates() {
        if (!recordUpdates) return
        recordUpdates = false
        // recordUpdates is already false here, so a restart, cycle or retry that still runs
        // returns without restarting the scan.
        cancelMaintenance()
        stopScanInternal()
        SDKLogger.i(TAG, "BLE scanning stopped")
    }

    private fun startScanInternal() {
        val localScanner = scanner ?: return
        // This guard keeps a second startScan with a fresh callback from running while one is
        // active; stopScanInternal only stops the callback held in scanCallback, so an overwritten
        // one could never be stopped.
        if (isScanning.get()) return

        val settingsBuilder = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(reportDelayMs)
        // These setters need API 23; older devices keep the builder defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setCallbackType(callbackType)
            settingsBuilder.setMatchMode(matchMode)
            settingsBuilder.setNumOfMatches(numOfMatches)
        }
        // setLegacy needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsBuilder.setLegacy(legacyOnly)
        }
        val settings = settingsBuilder.build()

        val filters = buildScanFilters()

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result != null) {
                    SensorCallbackThread.handler.post { submit(result) }
                }
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                if (!results.isNullOrEmpty()) {
                    // The list is copied before posting, so the posted work does not depend on the
                    // list passed in once the callback returns.
                    val copy = results.toList()
                    SensorCallbackThread.handler.post { copy.forEach { submit(it) } }
                }
            }
            override fun onScanFailed(errorCode: Int) {
                // Clearing the flag lets the retry guard and startScanInternal see no running
                // scan; the failed callback stays in scanCallback, but stopScanInternal skips
                // stopScan for it because isScanning is false.
                isScanning.set(false)
                SDKLogger.e(TAG, "BLE scan failed: errorCode=$errorCode")
                scheduleScanRetry(errorCode)
            }
        }
        scanCallback = cb
        try {
            localScanner.startScan(filters, settings, cb)
            isScanning.set(true)
            SDKLogger.i(TAG, "BLE scan started (${if (filters.isEmpty()) "wildcard/filterless — foreground-only" else "FILTERED: ${filters.size} filter(s) — screen-off capable"})")
        } catch (e: SecurityException) {
            isScanning.set(false)
            SDKLogger.e(TAG, "BLE scan start denied (permission): ${e.message}")
        } catch (e: Exception) {
            isScanning.set(false)
            SDKLogger.e(TAG, "BLE scan start error: ${e.message}", e)
        }
    }

    private fun stopScanInternal() {
        val localScanner = scanner
        val cb = scanCallback
        if (localScanner != null && cb != null && isScanning.get()) {
            try {
                localScanner.stopScan(cb)
            } catch (e: Exception) {
                SDKLogger.w(TAG, "BLE stopScan error: ${e.message}")
            }
        }
        // The flag and the callback are reset even when stopScan throws or is skipped, so the next
        // start is not blocked.
        isScanning.set(false)
        scanCallback = null
    }

    private fun scheduleMaintenance() {
        // Cancelling first keeps a repeated call from running two self-reposting chains at once.
        cancelMaintenance()
        if (cycleScannerEnabled) scheduleCycle() else scheduleRestart()
    }

    private fun cancelMaintenance() {
        restartRunnable?.let { handler.removeCallbacks(it) }
        restartRunnable = null
        cycleRunnable?.let { handler.removeCallbacks(it) }
        cycleRunnable = null
        scanRetryRunnable?.let { handler.removeCallbacks(it) }
        scanRetryRunnable = null
    }

    // Periodic stop/start to avoid the 30-min opportunistic cutoff.
    private fun scheduleRestart() {
        val r = object : Runnable {
            override fun run() {
                if (!recordUpdates) return
                SDKLogger.d(TAG, "Restarting BLE scan (periodic, avoids 30-min opportunistic cutoff)")
                stopScanInternal()
                startScanInternal()
                // Reposts itself; the chain ends only when cancelMaintenance removes it or a run
                // finds recordUpdates false.
                handler.postDelayed(this, restartIntervalMs)
            }
        }
        restartRunnable = r
        handler.postDelayed(r, restartIntervalMs)
    }

    // Optional: destroy + recreate ScanCallback + the scanner itself on each
    // tick, to flush the controller-side dedup table so later ScanResults
    // carry fresh RSSI.
    // - The interval is floored at [MIN_CYCLE_INTERVAL_MS] to stay clear of
    //   the 5-starts/30s throttle.
    // - bluetoothLeScanner may return null on transient BT-toggle transitions;
    //   [cycleScanner] tolerates that and retries on the next tick.
    private fun scheduleCycle() {
        val r = object : Runnable {
            override fun run() {
                if (!recordUpdates) return
                cycleScanner()
                handler.postDelayed(this, cycleIntervalMs)
            }
        }
        cycleRunnable = r
        handler.postDelayed(r, cycleIntervalMs)
    }

    private fun cycleScanner() {
        SDKLogger.d(TAG, "Cycling BLE scanner (destroy+recreate to flush controller dedup table)")
        // 1. Stop the current scan and drop the callback reference.
        stopScanInternal()
        // 2. Re-read the scanner from the adapter in case Bluetooth was toggled.
        val localAdapter = adapter
        // The scan stays stopped until the next tick; the cycle runnable still reposts itself.
        if (localAdapter == null || !localAdapter.isEnabled) {
            SDKLogger.w(TAG, "BLE cycle skipped — adapter unavailable/off; will retry next cycle")
            return
        }
        val newScanner = localAdapter.bluetoothLeScanner
        // Stored even when null, so startScanInternal returns early until a later tick finds a
        // scanner.
        scanner = newScanner
        if (newScanner == null) {
            SDKLogger.w(TAG, "BLE cycle — bluetoothLeScanner null; will retry next cycle")
            return
        }
        startScanInternal()
    }

    // Retries a failed scan after a short delay, unless updates were stopped
    // or a scan is already running again.
    private fun scheduleScanRetry(errorCode: Int) {
        if (!recordUpdates) return
        // Only one retry is kept pending; a newer failure replaces the older retry and its delay.
        scanRetryRunnable?.let { handler.removeCallbacks(it) }
        // 31s stays just past the 30s window named in the throttle comments; any other error code
        // retries after 5s.
        val delay = if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) {
            // Started too frequently; wait a bit longer before we try again.
            31_000L
        } else {
            5_000L
        }
        val r = Runnable {
            // A restart or cycle may already have brought the scan back, so a second start is
            // skipped.
            if (!recordUpdates || isScanning.get()) return@Runnable
            SDKLogger.i(TAG, "Retrying BLE scan after failure (errorCode=$errorCode, delay=${delay}ms)")
            startScanInternal()
        }
        scanRetryRunnable = r
        handler.postDelayed(r, delay)
    }

    private fun submit(result: ScanResult) {
        try {
            val scanRecord = result.scanRecord
            val txp = scanRecord?.txPowerLevel
            // Several UUIDs are joined with ';'; none gives an empty string, not null.
            val serviceUuidsStr = scanRecord?.serviceUuids?.joinToString(";") { it.uuid.toString() } ?: ""
            val mfrStr = extractManufacturerData(result)
            // Before API 26 every result is reported as connectable.
            val connectable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) result.isConnectable else true

            dataManager.submitBleUpdates(
                BleScanData(
                    wallClockTimestamp = System.currentTimeMillis() / 1000.0,
                    monotonicTimestamp = result.timestampNanos / 1_000_000_000.0,
                    deviceId = result.device?.address ?: "",
                    name = scanRecord?.deviceName,
                    rssi = result.rssi,
                    txPower = if (txp != null && txp != Int.MIN_VALUE) txp else null,
                    serviceUuids = serviceUuidsStr,
                    manufacturerData = mfrStr,
                    isConnectable = connectable
                )
            )
        } catch (e: Exception) {
            SDKLogger.e(TAG, "Failed to convert BLE scan result: ${e.message}")
        }
    }

    /**
     * Only the first manufacturer entry is kept, as "<decimal id>:<lowercase hex>", e.g. id 10
     * with bytes 0x0A 0xFF gives "10:0aff".
     */
    private fun extractManufacturerData(result: ScanResult): String? {
        val record = result.scanRecord ?: return null
        val manufData = record.manufacturerSpecificData ?: return null
        if (manufData.size() == 0) return null
        val id = manufData.keyAt(0)
        val data = manufData.valueAt(0) ?: return null
        val hex = StringBuilder(data.size * 2)
        for (b in data) {
            // Kotlin bytes are signed, so masking maps e.g. -1 to 255 and it prints as "ff".
            val v = b.toInt() and 0xFF
            hex.append("0123456789abcdef"[v ushr 4])
            hex.append("0123456789abcdef"[v and 0x0F])
        }
        return "$id:$hex"
    }

    private fun buildScanFilters(): List<ScanFilter> {
        val filters = mutableListOf<ScanFilter>()
        for (s in serviceUuids) {
            try {
                // A string that fails to parse is logged and dropped; if every entry is dropped
                // and no ids are set, the scan runs filterless.
                filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(s)).build())
            } catch (e: Exception) {
                SDKLogger.w(TAG, "Ignoring bad BLE service UUID '$s': ${e.message}")
            }
        }
        for (manufacturer in manufacturerIds) {
            // Match any advertiser using the given Company ID (setManufacturerData).
            // Empty data matches any manufacturer data for this id.
            try {
                filters.add(
                    ScanFilter.Builder()
                        .setManufacturerData(manufacturer, ByteArray(0))
                        .build()
                )
            } catch (e: Exception) {
                SDKLogger.w(TAG, "Ignoring bad BLE manufacturer id $manufacturer: ${e.message}")
            }
        }
        return filters
    }

    fun applyConfig(config: BleConfiguration) {
        scanMode = config.scanMode
        // A negative delay becomes 0, which asks for results one at a time instead of in batches.
        reportDelayMs = config.reportDelayMs.coerceAtLeast(0L)
        callbackType = config.callbackType
        matchMode = config.matchMode
        numOfMatches = config.numOfMatches
        legacyOnly = config.legacyOnly
        // Floored at one minute, e.g. 30_000 becomes 60_000; the 25-minute default stays under the
        // 30-minute cutoff.
        restartIntervalMs = config.restartIntervalMs.coerceAtLeast(60_000L)
        serviceUuids = config.serviceUuids
        manufacturerIds = config.manufacturerIds
        cycleScannerEnabled = config.cycleScannerEnabled
        // cycleIntervalMs floor protects against accidentally setting ms< ~6000
        // which would flirt with the 5-starts/30s throttle. The value is coerced
        // and a warning logged if a consumer mis-sets it.
        cycleIntervalMs = config.cycleIntervalMs.coerceAtLeast(MIN_CYCLE_INTERVAL_MS)
        if (cycleScannerEnabled && config.cycleIntervalMs < MIN_CYCLE_INTERVAL_MS) {
            SDKLogger.w(TAG, "cycleIntervalMs ${config.cycleIntervalMs}ms below floor; coerced to ${MIN_CYCLE_INTERVAL_MS}ms (avoids 5-starts/30s throttle)")
        }
        // Settings and filters are only read in startScanInternal, so a running scan is restarted
        // to apply them. If Bluetooth or permission is gone by now, scanning stays stopped.
        if (recordUpdates) {
            stopUpdates()
            startUpdates()
        }
    }

    fun shutdown() {
        stopUpdates()
        // With the adapter cleared, a later startUpdates returns at the adapter check, so this
        // instance cannot scan again.
        scanner = null
        adapter = null
    }

    companion object {
        private const val TAG = "BleManager"
        // Floor for the scanner cycle interval, keeping restarts clear of the
        // 5-starts/30s throttle.
        private const val MIN_CYCLE_INTERVAL_MS = 6_000L
    }
}
