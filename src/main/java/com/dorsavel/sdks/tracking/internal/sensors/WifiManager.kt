package com.dorsavel.sdks.tracking.internal.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.WifiConfiguration
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt

// WiFi scan updates with multiple scanning strategies for different API levels
@SuppressLint("MissingPermission")
internal class WifiManager(
    private val context: Context,
    private val dataManager: DataManager
) {
    companion object {
        private const val TAG = "WifiManager"
        /**
         * Pure selection of RTT targets. Duplicate BSSIDs keep their first entry and its RSSI.
         * Blacklisted BSSIDs and those still inside their cooldown are dropped. The rest go
         * strongest first, capped at maxPeers. For example, [(a,-50),(b,-40),(a,-30),(c,-60)] with
         * blacklist {c}, and a ranged 10 s ago under a 30 s cooldown, yields [b].
         */
        internal fun selectRttCandidateBssids(
            responders: List<Pair<String, Int>>,
            blacklist: Set<String>,
            lastRangedByBssid: Map<String, Long>,
            nowElapsedMs: Long,
            cooldownMs: Long,
            maxPeers: Int
        ): List<String> {
            // A non-positive cap returns nothing rather than letting take() throw on a negative
            // count.
            if (maxPeers <= 0) return emptyList()

            return responders
                .asSequence()
                .distinctBy { (bssid, _) -> bssid }
                .filter { (bssid, _) -> bssid !in blacklist }
                .filter { (bssid, _) ->
                    val lastMs = lastRangedByBssid[bssid]
                    // A BSSID never ranged is always eligible. With cooldownMs 0, every
                    // non-blacklisted BSSID is eligible on every call.
                    lastMs == null || nowElapsedMs - lastMs >= cooldownMs
                }
                .sortedByDescending { (_, rssi) -> rssi }
                .take(maxPeers)
                .map { (bssid, _) -> bssid }
                .toList()
        }
    }
    
    // WiFi managers and scanners
    private var wifiManager: android.net.wifi.WifiManager? = null
    private var wifiScanner: Any? = null // WifiScanner (API 28+)
    private var scanReceiver: BroadcastReceiver? = null
    private var scanCallback: Any? = null // Scanner callbacks
    
    // State tracking
    private val isScanning = AtomicBoolean(false)
    private var recordUpdates = false
    private var scanStartTime = 0L
    
    // Strategy Selection
    private val useWifiScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P // API 28+ has WifiScanner
    
    // 30-second WiFi scanning configuration - respecting Android throttling
    private var scanRequestInterval: Long = 30000L // Max 1 request/30s to respect Android throttling
    private var optimizedSystemCheckInterval: Long = 5000L // Check system results every 5s
    private var aggressiveScanInterval: Long = 500L // For non-throttled devices (if possible)
    private var useAggressiveScanning = false // Disabled by default due to Android throttling
    private var ultraFastMode = false // Ultra-fast mode for debugging/testing
    private var lastScanRequestTime = 0L
    private var lastCachedResults: List<ScanResult> = emptyList()
    private var lastCachedTime = 0L
    
    // Handler for scan timers and callbacks
    private val handler = SensorCallbackThread.handler
    private var scanRequestRunnable: Runnable? = null
    private var systemCheckRunnable: Runnable? = null
    private var lowLatencyScanRunnable: Runnable? = null
    
    // Enhanced deduplication: Time-based, RSSI-based, and Content-based duplicate prevention
    private var minTimeBetweenSubmissions = 4000L // 4+ seconds spacing to avoid duplicates
    private var rssiChangeThreshold = 5 // dBm change required for new data
    private var rssiChangesRequiredCount = 3 // Number of APs that must change significantly
    // Filters. minRssiDbm/maxApsPerScan default to "no effect" until applyConfig() sets them.
    private var minRssiDbm = -100 // keep APs with level >= this (-100 = no-op)
    private var maxApsPerScan: Int = 0                 // 0 = no cap
    private var submitEmptyScans = false               // false = drop empty filtered scans
    
    // Duplicate detection: Stores hash of last submitted data
    private var lastSubmittedFingerprint: String = ""
    private var duplicateDetectionEnabled = true
    
    // WiFi RTT (802.11mc fine timing) configuration
    private val isRttSupported: Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)
    private var rttManager: WifiRttManager? = null
    /**
     * Written from the RTT state receiver and the ranging failure callback, and read on the sensor
     * handler before ranging.
     */
    @Volatile
    private var rttAvailable = false
    private var rttStateReceiver: BroadcastReceiver? = null
    private var rttReceiverRegistered = false
    private val isRangingInFlight = AtomicBoolean(false)
    private var lastRttRequestElapsed = 0L
    private val rttLastRangedByBssid = HashMap<String, Long>()
    private val rttSessionBlacklist = HashSet<String>() // session-scoped; cleared on shutdown
    /**
     * Ranging callbacks are posted to the sensor handler, the same thread that runs the scan
     * timers and issues ranging requests.
     */
    private val rttExecutor: Executor = Executor { r -> handler.post(r) }

    // WiFi RTT configuration (seeded defaults; overridden by applyConfig)
    private var rttEnabled = false
    private var rttRangingIntervalMs = 10000L
    private var rttMaxPeersPerRequest = 10
    private var rttPerBssidCooldownMs = 30000L
    
    // Throttle detection state
    private var throttleDetectionCount = 0
    private var successfulScansCount = 0
    private val throttleDetectionThreshold = 5
    
    init {
        val appContext = context.applicationContext
        
        // Initialize WiFi manager
        wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
        
        // WifiScanner disabled for compatibility - using aggressive legacy scanning
        wifiScanner = null
        SDKLogger.i(TAG, "WifiScanner disabled for compatibility - using improved legacy scanning with aggressive mode")
        
        // WiFi RTT is optional: only touch the RTT service when the feature exists.
        if (isRttSupported) {
            // The RTT service lookup is guarded so a device that declares the feature but fails to
            // provide the service still initialises, with RTT left off.
            rttManager = try {
                appContext.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as? WifiRttManager
            } catch (e: Exception) {
                SDKLogger.w(TAG, "WifiRttManager unavailable despite FEATURE_WIFI_RTT: ${e.message}")
                null
            }
        }
        SDKLogger.i(TAG, "WiFi RTT initiator support: $isRttSupported (manager=${rttManager != null})")

        setupScanReceiver()
        setupRttStateReceiver()
        setupWifiScannerCallback()
        
        SDKLogger.i(TAG, "WifiManager initialized - WiFi available: ${wifiManager != null}, WiFi enabled: ${wifiManager?.isWifiEnabled ?: false}")
        SDKLogger.i(TAG, "Scan mode: Throttled-Optimized (30-second legitimate scans + 5-second system checks)")
        SDKLogger.i(TAG, "WiFi scanning optimized for throttled environments:")
        SDKLogger.i(TAG, "• Legitimate scans: Every 30 seconds (respects Android throttling)")
        SDKLogger.i(TAG, "• System result checks: Every 5 seconds (captures other apps' scan results)")
        SDKLogger.i(TAG, "• Data spacing: Optimized to avoid bursts, maximize unique results")
        SDKLogger.i(TAG, "• Expected data frequency: ~6 unique datasets per 30-second cycle")
        
        val actualScanInterval = if (useAggressiveScanning) aggressiveScanInterval else scanRequestInterval
        SDKLogger.i(TAG, "Legacy scan mode: ${if (useAggressiveScanning) "Aggressive 1-second scans (throttling disabled)" else "Conservative 30-second scans (throttling enabled)"}")
        SDKLogger.d(TAG, "Scan intervals - Legitimate: ${actualScanInterval}ms, System: ${optimizedSystemCheckInterval}ms")
    }
    
    @Suppress("DEPRECATION")
    private fun setupScanReceiver() {
        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    when (intent?.action) {
                        android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                            val success = intent.getBooleanExtra(android.net.wifi.WifiManager.EXTRA_RESULTS_UPDATED, false)
                            handleScanResults(success)
                        }
                    }
                } catch (e: Exception) {
                    SDKLogger.e(TAG, "Error in WiFi scan broadcast receiver: ${e.message}", e)
                }
            }
        }
    }

    /** WiFi RTT availability can change at runtime; track via broadcast on API 28+. */
    private fun setupRttStateReceiver() {
        // Without RTT support the receiver stays null, so startUpdates never registers it.
        if (!isRttSupported) return
        rttStateReceiver = object : BroadcastReceiver() {
            @Suppress("DEPRECATION")
            override fun onReceive(context: Context?, intent: Intent?) {
                refreshRttAvailability()
                SDKLogger.d(TAG, "WiFi RTT availability changed: $rttAvailable")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun refreshRttAvailability() {
        // Any error reading availability is treated as unavailable.
        rttAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && try {
            rttManager?.isAvailable ?: false
        } catch (e: Exception) {
            false
        }
    }
    
    @RequiresApi(Build.VERSION_CODES.P)
    private fun setupWifiScannerCallback() {
        if (useWifiScanner && wifiScanner != null) {
            SDKLogger.d(TAG, "WifiScanner callback setup skipped - using aggressive legacy mode instead")
            wifiScanner = null
            return
        }
    }

    
    /**
     * Start WiFi scanning updates
     */
    fun startUpdates() {
        SDKLogger.d(TAG, "startUpdates() called, recordUpdates=$recordUpdates")
        
        // Repeated calls are ignored while running, so receivers are never registered twice.
        if (recordUpdates) {
            SDKLogger.i(TAG, "WiFi scanning already started")
            return
        }
        
        // Validate WiFi state
        if (wifiManager == null) {
            SDKLogger.e(TAG, "CRITICAL: WiFi manager not available - this will cause null results!")
            return
        }
        
        if (!wifiManager!!.isWifiEnabled) {
            SDKLogger.e(TAG, "CRITICAL: WiFi is disabled - this will cause null results!")
            SDKLogger.e(TAG, "Please enable WiFi before starting data collection")
            return
        }
        
        // Test WiFi access immediately
        try {
            @Suppress("DEPRECATION")
            val testResults = wifiManager!!.scanResults
            SDKLogger.i(TAG, "WiFi validation - initial scan results available: ${testResults?.size ?: 0}")
            if (testResults == null) {
                SDKLogger.w(TAG, "WARNING: WiFi scanResults returning null - check permissions!")
            }
        } catch (e: Exception) {
            SDKLogger.e(TAG, "CRITICAL: Error accessing WiFi scan results - permission issue? ${e.message}")
        }
        
        // Set only after the WiFi checks pass, so a failed start leaves the state stopped and a
        // later call can retry.
        recordUpdates = true
        
        if (useWifiScanner && wifiScanner != null) {
            SDKLogger.i(TAG, "Starting WifiScanner-based low-latency scanning")
            startWifiScannerScanning()
        } else {
            SDKLogger.i(TAG, "🚀 === STARTING THROTTLED-OPTIMIZED WiFi SCANNING ===")
            SDKLogger.i(TAG, "🚀 Pattern: 30-second legitimate scans + 5-second system checks")
            SDKLogger.i(TAG, "🚀 Expected log sequence:")
            SDKLogger.i(TAG, "🚀   0s: 🔄 LEGITIMATE SCAN CYCLE #1")
            SDKLogger.i(TAG, "🚀   2.5s: 📡 SYSTEM CHECK (@2s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   7.5s: 📡 SYSTEM CHECK (@7s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   12.5s: 📡 SYSTEM CHECK (@12s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   17.5s: 📡 SYSTEM CHECK (@17s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   22.5s: 📡 SYSTEM CHECK (@22s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   27.5s: 📡 SYSTEM CHECK (@27s in 30s cycle)")
            SDKLogger.i(TAG, "🚀   30s: 🔄 LEGITIMATE SCAN CYCLE #2")
            SDKLogger.i(TAG, "🚀   (pattern repeats...)")
            SDKLogger.i(TAG, "🚀 🆕 = Unique data submitted | 📋 = Using cached data")
            SDKLogger.i(TAG, "🚀 ===================================================")

            // Register WiFi scan result receiver
            scanReceiver?.let { receiver ->
                val filter = IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                // Not exported, so scan broadcasts from other apps are not received. Given the
                // sensor handler, so results are handled on the thread of the system checks and RTT.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    filter,
                    null,
                    handler,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                SDKLogger.d(TAG, "✅ Registered WiFi scan result receiver")
            }

            // Start periodic scanning with system result collection
            startPeriodicScanning()
        }

        // Register the RTT availability receiver only when ranging is actually enabled.
        if (isRttSupported && rttEnabled && rttManager != null && !rttReceiverRegistered) {
            rttStateReceiver?.let { receiver ->
                val filter = IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED)
                // Given the sensor handler, so availability updates run on the same thread as
                // ranging.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    filter,
                    null,
                    handler,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                rttReceiverRegistered = true
                refreshRttAvailability()
                SDKLogger.d(TAG, "✅ Registered WiFi RTT state receiver (available=$rttAvailable)")
            }
        }

        SDKLogger.i(TAG, "WiFi scanning started successfully")
    }
    
    /**
     * Stop WiFi scanning updates
     */
    fun stopUpdates() {
        SDKLogger.d(TAG, "stopUpdates() called, recordUpdates=$recordUpdates")
        
        // Repeated calls are ignored while stopped, so unregisterReceiver is not called on an
        // unregistered receiver.
        if (!recordUpdates) {
            SDKLogger.i(TAG, "WiFi scanning already stopped")
            return
        }
        
        SDKLogger.i(TAG, "Stopping WiFi scanning")
        recordUpdates = false
        
        if (useWifiScanner && wifiScanner != null) {
            stopWifiScannerScanning()
        } else {
            stopPeriodicScanning()
            SDKLogger.d(TAG, "Legacy periodic scanning timers stopped")
            
            // Unregister WiFi scan result receiver
            try {
                scanReceiver?.let { 
                    context.unregisterReceiver(it)
                    SDKLogger.d(TAG, "Unregistered WiFi scan result receiver")
                }
            } catch (e: IllegalArgumentException) {
                SDKLogger.w(TAG, "Receiver was not registered: ${e.message}")
            }
        }

        // Unregister the RTT availability receiver (and reset RTT ranging state)
        if (rttReceiverRegistered) {
            try {
                rttStateReceiver?.let { context.unregisterReceiver(it) }
                SDKLogger.d(TAG, "Unregistered WiFi RTT state receiver")
            } catch (e: IllegalArgumentException) {
                SDKLogger.w(TAG, "RTT state receiver was not registered: ${e.message}")
            }
            rttReceiverRegistered = false
            // Forced false on stop. startUpdates refreshes it when it registers the receiver
            // again.
            rttAvailable = false
        }
        
        SDKLogger.i(TAG, "WiFi scanning stopped successfully")
    }
    
    /**
     * Start periodic scanning timers for legacy WiFi scanning
     * Uses legitimate scan requests (30 seconds by default) plus system result checks
     * (5 seconds by default) to respect Android's WiFi throttling
     */
    private fun startPeriodicScanning() {
        val actualScanInterval = if (useAggressiveScanning) aggressiveScanInterval else scanRequestInterval

        SDKLogger.d(TAG, "Starting periodic scanning with intervals: legitimate=${actualScanInterval}ms, system=${optimizedSystemCheckInterval}ms")

        // Timer 1: Request legitimate scans.
        scanRequestRunnable = object : Runnable {
            override fun run() {
                if (recordUpdates) {
                    performLegitimateScans()
                    // The interval is captured when the timers are built. A changed interval or
                    // mode only takes effect after stopUpdates and startUpdates, which is why
                    // applyConfig and setAggressiveScanning restart. A restart made during this
                    // scan (throttle detection) built a new timer, so this one ends here.
                    if (scanRequestRunnable === this) handler.postDelayed(this, actualScanInterval)
                }
            }
        }

        // Timer 2: Check system scan results frequently
        if (!useAggressiveScanning) {
            systemCheckRunnable = object : Runnable {
                override fun run() {
                    if (recordUpdates) {
                        checkSystemScanResults()
                        handler.postDelayed(this, optimizedSystemCheckInterval)
                    }
                }
            }
        }

        // Start timers only when runnables exist. Avoid hard crashes if scheduling is interrupted.
        val scanRunnable = scanRequestRunnable
        if (scanRunnable != null) {
            try {
                handler.post(scanRunnable)
                SDKLogger.d(TAG, "Timer 1 (legitimate scans) started immediately with ${actualScanInterval}ms interval")
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Failed to start Timer 1 runnable safely: ${e.message}", e)
                return
            }
        } else {
            SDKLogger.e(TAG, "Scan request runnable was null; skipping timer startup to avoid crash.")
            return
        }

        if (!useAggressiveScanning) {
            val systemRunnable = systemCheckRunnable
            if (systemRunnable != null) {
                try {
                    // Checks start 2.5 s after the first scan request and then repeat every
                    // optimizedSystemCheckInterval. With the defaults they land at 2.5, 7.5, …
                    // 27.5 s, between 30 s scan requests.
                    handler.postDelayed(systemRunnable, 2500)
                    SDKLogger.d(TAG, "Timer 2 (system checks) started with 2.5s offset for optimal spacing")
                } catch (e: Exception) {
                    SDKLogger.e(TAG, "Failed to start Timer 2 runnable safely: ${e.message}", e)
                }
            } else {
                SDKLogger.w(TAG, "System check runnable was null in non-aggressive mode; skipping Timer 2 startup.")
            }
        } else {
            SDKLogger.d(TAG, "Aggressive mode: Using only legitimate scans every ${actualScanInterval}ms, skipping system checks")
        }
    }
    
    /**
     * Stop periodic scanning timers
     */
    private fun stopPeriodicScanning() {
        SDKLogger.d(TAG, "Stopping periodic scanning timers")
        
        scanRequestRunnable?.let { 
            handler.removeCallbacks(it) 
            SDKLogger.d(TAG, "Stopped Timer 1 (legitimate scan requests)")
        }

        systemCheckRunnable?.let { 
            handler.removeCallbacks(it) 
            SDKLogger.d(TAG, "Stopped Timer 2 (system scan checks)")
        }
        
        // Cleared after removeCallbacks so the next startPeriodicScanning builds fresh runnables
        // with the current intervals.
        scanRequestRunnable = null
        systemCheckRunnable = null
        
        SDKLogger.d(TAG, "All WiFi scanning timers stopped and cleared")
    }
    
    /**
     * Perform legitimate WiFi scan requests (Timer 1)
     * This respects Android's throttling by requesting scans at proper intervals
     */
    @Suppress("DEPRECATION")
    private fun performLegitimateScans() {
        val wm = wifiManager ?: return
        val currentTime = System.currentTimeMillis()
        
        // Determine cycle number for better tracking
        val cycleNumber = ((currentTime - lastScanRequestTime) / scanRequestInterval).toInt() + 1
        
        SDKLogger.i(TAG, "🔄 === LEGITIMATE SCAN CYCLE #$cycleNumber (30s interval) ===")
        SDKLogger.i(TAG, "🔄 Time: ${currentTime}ms | WiFi enabled: ${wm.isWifiEnabled}")
        
        if (!wm.isWifiEnabled) {
            SDKLogger.w(TAG, "❌ WiFi disabled, skipping scan cycle #$cycleNumber")
            return
        }
        
        // Check if already scanning to avoid conflicts
        if (isScanning.get()) {
            SDKLogger.d(TAG, "⏳ Scan already in progress, skipping cycle #$cycleNumber")
            return
        }
        
        try {
            scanStartTime = System.currentTimeMillis()
            isScanning.set(true)
            lastScanRequestTime = scanStartTime
            
            SDKLogger.i(TAG, "🔄 Requesting WiFi scan for cycle #$cycleNumber at time $scanStartTime")
            
            // A false return means the request was declined, often by throttling. No results
            // broadcast follows, so isScanning must be cleared here.
            val scanStarted = wm.startScan()
            
            // Android may throttle or decline legitimate scan requests; system result checks
            // keep collecting data in that case.
            if (!scanStarted) {
                SDKLogger.w(TAG, "🚫 Scan cycle #$cycleNumber THROTTLED - will use system results instead")
                isScanning.set(false)
                updateThrottleDetection(false)
            } else {
                SDKLogger.i(TAG, "✅ Scan cycle #$cycleNumber STARTED - waiting for results...")
            }
            
        } catch (e: SecurityException) {
            SDKLogger.e(TAG, "❌ Permission denied for scan cycle #$cycleNumber: ${e.message}")
            isScanning.set(false)
        } catch (e: Exception) {
            SDKLogger.e(TAG, "❌ Error starting scan cycle #$cycleNumber: ${e.message}")
            isScanning.set(false)
        }
        
        SDKLogger.i(TAG, "🔄 === Next legitimate scan in 30 seconds ===")
    }
    
    /**
     * Check for system scan results frequently (System result checks) 
     * This captures results from other apps' scans that weren't throttled
     */
    @Suppress("DEPRECATION")
    private fun checkSystemScanResults() {
        if (wifiManager == null) {
            SDKLogger.e(TAG, "❌ CRITICAL: checkSystemScanResults called but wifiManager is null!")
            return
        }
        
        val currentTime = System.currentTimeMillis()
        val timeSinceLastLegitimate = currentTime - lastScanRequestTime
        val secondsInCycle = (timeSinceLastLegitimate / 1000).toInt()
        
        // The spacing guard below returns early while less than minTimeBetweenSubmissions has
        // passed since the last cached submission. Past it, the elapsed-time term of hasNewResults
        // is true except exactly at the boundary, so the fingerprint mostly decides.
        SDKLogger.i(TAG, "📡 === SYSTEM CHECK (@${secondsInCycle}s in 30s cycle) ===")
        
        // Check if we should wait for minimum submission spacing
        if (!ultraFastMode && (currentTime - lastCachedTime) < minTimeBetweenSubmissions) {
            val waitTime = minTimeBetweenSubmissions - (currentTime - lastCachedTime)
            SDKLogger.d(TAG, "⏸️ Too soon since last submission, waiting ${waitTime}ms more")
            return
        }
        
        // Validate WiFi state before getting results
        if (!wifiManager!!.isWifiEnabled) {
            SDKLogger.e(TAG, "❌ WiFi disabled during system check - no data available")
            return
        }
        
        try {
            val rawResults = wifiManager!!.scanResults
            
            // Validate results - never process null
            if (rawResults == null) {
                SDKLogger.e(TAG, "❌ CRITICAL: systemResults is NULL! Check permissions/WiFi state")
                return
            }

            val systemResults = applyScanFilters(rawResults)
            SDKLogger.i(TAG, "📡 System results: ${rawResults.size} raw / ${systemResults.size} after filter | WiFi: ${wifiManager!!.isWifiEnabled}")
            
            // Handle empty results based on config (default: drop)
            if (systemResults.isEmpty()) {
                if (!submitEmptyScans) {
                    SDKLogger.d(TAG, "⚠️ Empty filtered results — submitEmptyScans=false, skipping")
                    return
                }
                SDKLogger.w(TAG, "⚠️ Empty filtered results — submitting empty event")
                val emptyScanEvent = WifiScanEvent(
                    scanResults = emptyList(),
                    scanTimestamp = currentTime,
                    scanDurationMs = 0L,
                    isSuccessful = true,
                    totalApsFound = 0,
                    deviceWifiEnabled = wifiManager!!.isWifiEnabled
                )
                dataManager.submitWifiUpdates(emptyScanEvent)
                return
            }
            
            // Check for new/updated data
            
            val hasNewResults = ultraFastMode || // Submit every scan in ultra-fast mode
                                lastCachedResults.isEmpty() || 
                                systemResults.size != lastCachedResults.size ||
                                currentTime - lastCachedTime > minTimeBetweenSubmissions ||
                                hasSignalChanges(lastCachedResults, systemResults)
            
            // Content-based duplicate prevention, checked after detecting changes
            val isContentUnique = isUniqueContent(systemResults)
            // A submission needs both a detected change and a fingerprint that differs from the
            // last submitted one. ultraFastMode forces the first condition but not the second, so
            // identical content is still held back while dedup is enabled.
            val shouldSubmit = hasNewResults && isContentUnique
            
            val timeSinceCache = currentTime - lastCachedTime
            
            if (shouldSubmit) {
                SDKLogger.i(TAG, "🆕 UNIQUE DATA FOUND!")
                SDKLogger.i(TAG, "🆕 APs: ${systemResults.size} | Time since last: ${timeSinceCache}ms")
                
                // Show what changed
                if (lastCachedResults.isNotEmpty()) {
                    val sizeChange = systemResults.size - lastCachedResults.size
                    val changeText = when {
                        sizeChange > 0 -> "+$sizeChange APs"
                        sizeChange < 0 -> "$sizeChange APs"
                        else -> "same count"
                    }
                    SDKLogger.i(TAG, "🆕 Change: $changeText (${lastCachedResults.size}→${systemResults.size})")
                }
                
                // Cache the new results
                lastCachedResults = systemResults
                // The cache moves only on submission, so the spacing guard and change detection
                // compare against the last submitted scan.
                lastCachedTime = currentTime
                
                // Convert to WifiScanData with error handling
                val wifiScanData = systemResults.mapNotNull { scanResult ->
                    try {
                        convertScanResult(scanResult)
                    } catch (e: Exception) {
                        SDKLogger.e(TAG, "❌ Failed to convert scan result: ${e.message}")
                        null
                    }
                }
                
                // Create scan event
                val scanEvent = WifiScanEvent(
                    scanResults = wifiScanData,
                    scanTimestamp = currentTime,
                    scanDurationMs = 0L, // No scan duration for system results
                    isSuccessful = true,
                    totalApsFound = systemResults.size,
                    deviceWifiEnabled = wifiManager!!.isWifiEnabled
                )
                
                SDKLogger.i(TAG, "📤 SUBMITTING UNIQUE DATA: ${scanEvent.totalApsFound} APs")
                // The fingerprint is updated and ranging is tried only after the event has been
                // handed to dataManager.
                dataManager.submitWifiUpdates(scanEvent)
                
                // Update fingerprint after successful submission
                updateSubmittedFingerprint(systemResults)
                // Ranging uses the filtered list, so the RSSI floor and the AP cap also limit
                // which responders are ranged.
                maybeRangeRtt(systemResults)
                
            } else if (hasNewResults && !isContentUnique) {
                SDKLogger.d(TAG, "🚫 DUPLICATE DETECTED - content identical to previous submission")
            } else {
                SDKLogger.d(TAG, "📋 Using cached data (${timeSinceCache}ms old, ${lastCachedResults.size} APs)")
            }
            
        } catch (e: SecurityException) {
            SDKLogger.e(TAG, "❌ Permission denied accessing system scan results: ${e.message}")
        } catch (e: Exception) {
            SDKLogger.e(TAG, "❌ Error in system scan check: ${e.message}")
        }
        
        SDKLogger.i(TAG, "📡 === Next system check in 5 seconds ===")
    }

    /**
     * Apply configured filters to a raw scan result set. Null-safe: only non-null entries are
     * considered, so a single malformed ScanResult cannot throw here. Defaults are pass-through.
     */
    @Suppress("DEPRECATION")
    private fun applyScanFilters(rawResults: List<ScanResult>): List<ScanResult> {
        // RSSI floor first (APs at or above the floor survive).
        val filtered = rawResults
            .filterNotNull()
            .filter { it.level >= minRssiDbm }
        // AP cap: keep strongest-first, only when a positive cap is configured and exceeded.
        return if (maxApsPerScan > 0 && filtered.size > maxApsPerScan) {
            // Sorting happens only when the cap applies. Otherwise the platform order is kept.
            // With a cap of 3 and levels [-80,-40,-60,-50], the result is [-40,-50,-60].
            filtered.sortedByDescending { it.level }.take(maxApsPerScan)
        } else {
            filtered
        }
    }
    
    /**
     * Handle scan results from legitimate scan requests
     */
    @Suppress("DEPRECATION")
    private fun handleScanResults(success: Boolean) {
        val scanEndTime = System.currentTimeMillis()
        // Measured from the last request issued here. It is 0 before any request has been made.
        val scanDuration = if (scanStartTime > 0) scanEndTime - scanStartTime else 0L
        
        // Cleared before anything else. The results broadcast is system-wide and may not answer
        // this class's request, but it ends the wait either way.
        isScanning.set(false)
        
        SDKLogger.i(TAG, "🔄 === LEGITIMATE SCAN RESULTS ===")
        SDKLogger.i(TAG, "🔄 Success: $success | Duration: ${scanDuration}ms")
        
        // Counted even when recording has stopped, so throttle statistics keep tracking every
        // broadcast received.
        updateThrottleDetection(success)
        
        if (!recordUpdates) {
            SDKLogger.w(TAG, "⏹️ Not recording updates, ignoring scan results")
            return
        }
        
        val wm = wifiManager ?: return
        
        try {
            val rawScanResults = try {
                wm.scanResults ?: emptyList()
            } catch (e: SecurityException) {
                SDKLogger.e(TAG, "❌ Permission denied reading scanResults: ${e.message}")
                emptyList<ScanResult>()
            }

            val scanResults = applyScanFilters(rawScanResults)
            
            SDKLogger.i(TAG, "🔄 Legitimate scan: ${rawScanResults.size} raw / ${scanResults.size} after filter (success=$success)")
            if (scanResults.isEmpty() && !submitEmptyScans) {
                SDKLogger.d(TAG, "⚠️ Empty filtered scan — submitEmptyScans=false, skipping")
                SDKLogger.i(TAG, "🔄 === Legitimate scan processing complete ===")
                return
            }
            
            // Duplicate prevention: Check BEFORE submitting
            val isContentUnique = isUniqueContent(scanResults)
            
            if (!isContentUnique) {
                SDKLogger.d(TAG, "🚫 SKIPPING SUBMISSION - legitimate scan is duplicate content")
                SDKLogger.i(TAG, "🔄 === Legitimate scan processing complete ===")
                return
            }
            
            // Update cache with new results
            if (scanResults.isNotEmpty()) {
                // An empty scan leaves the cache untouched but still updates the submitted
                // fingerprint to the empty-scan value.
                lastCachedResults = scanResults
                lastCachedTime = scanEndTime
            }
            
            // Convert to WifiScanData
            val wifiScanData = scanResults.mapNotNull { convertScanResult(it) }
            
            // Create scan event
            val scanEvent = WifiScanEvent(
                scanResults = wifiScanData,
                scanTimestamp = scanEndTime,
                scanDurationMs = scanDuration,
                isSuccessful = success,
                totalApsFound = scanResults.size,
                deviceWifiEnabled = wm.isWifiEnabled
            )
            
            SDKLogger.i(TAG, "📤 SUBMITTING LEGITIMATE SCAN: ${scanEvent.totalApsFound} APs (${scanDuration}ms)")
            dataManager.submitWifiUpdates(scanEvent)
            
            // Update fingerprint after successful submission
            updateSubmittedFingerprint(scanResults)
            maybeRangeRtt(scanResults)
            
        } catch (e: SecurityException) {
            SDKLogger.e(TAG, "❌ Permission denied accessing legitimate scan results: ${e.message}")
        } catch (e: Exception) {
            SDKLogger.e(TAG, "❌ Error processing legitimate scan results: ${e.message}")
        }
        
        SDKLogger.i(TAG, "🔄 === Legitimate scan processing complete ===")
    }
    
    /**
     * Convert Android ScanResult to WifiScanData
     */
    @Suppress("DEPRECATION")
    private fun convertScanResult(scanResult: ScanResult): WifiScanData? {
        // An entry is dropped only when both BSSID and SSID are null or empty. An entry with an
        // SSID but no BSSID is kept with an empty BSSID.
        return try {
            // Validate critical fields
            if (scanResult.BSSID.isNullOrEmpty()) {
                // Some hidden networks may have null BSSID, but we'll allow them with warning
                if (scanResult.SSID.isNullOrEmpty()) {
                    SDKLogger.w(TAG, "Skipping scan result with null/empty BSSID and SSID")
                    return null
                }
            }
            
            SDKLogger.v(TAG, "Converting scan result: SSID='${scanResult.SSID}', BSSID='${scanResult.BSSID}'")
            
            // calculateSignalLevel with 5 levels maps RSSI to a bar count from 0 to 4.
            WifiScanData(
                bssid = scanResult.BSSID ?: "",
                ssid = scanResult.SSID ?: "",
                rssi = scanResult.level,
                frequency = scanResult.frequency,
                capabilities = scanResult.capabilities ?: "",
                channelWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.channelWidth
                } else 0,
                centerFreq0 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.centerFreq0
                } else scanResult.frequency,
                centerFreq1 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.centerFreq1
                } else 0,
                is80211mcResponder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.is80211mcResponder
                } else false,
                timestamp = scanResult.timestamp,
                isPasspointNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.isPasspointNetwork
                } else false,
                operatorFriendlyName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.operatorFriendlyName?.toString()
                } else null,
                venueName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanResult.venueName?.toString()
                } else null,
                level = android.net.wifi.WifiManager.calculateSignalLevel(scanResult.level, 5)
            ).also {
                SDKLogger.v(TAG, "Successfully converted scan result for '${it.ssid}' with RSSI ${it.rssi}dBm")
            }
        } catch (e: Exception) {
            SDKLogger.e(TAG, "CRITICAL: Error converting scan result for SSID='${scanResult.SSID}', BSSID='${scanResult.BSSID}': ${e.message}", e)
            SDKLogger.e(TAG, "This will cause data loss for this AP")
            null
        }
    }
    
    /**
     * Start WifiScanner-based scanning - DISABLED for compatibility
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun startWifiScannerScanning() {
        SDKLogger.i(TAG, "WifiScanner mode requested but disabled for compatibility - falling back to aggressive legacy scanning")
        // Fall back to aggressive/legacy scanning
        startPeriodicScanning()
    }
    
    /**
     * Stop WifiScanner-based scanning - DISABLED for compatibility
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun stopWifiScannerScanning() {
        SDKLogger.d(TAG, "WifiScanner stop requested - using legacy scanning cleanup")
        // Use the legacy scanning stop method instead
        stopPeriodicScanning()
    }
    
    /**
     * Handle WifiScanner results - DISABLED for compatibility
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun handleWifiScannerResults(scanDataArray: Array<Any?>) {
        SDKLogger.d(TAG, "WifiScanner results handler called but disabled - using legacy scanning instead")
    }

    /**
     * Range nearby 802.11mc responders, if RTT is enabled on a supporting API level.
     */
    private fun maybeRangeRtt(scanResults: List<ScanResult>) {
        // RTT APIs exist only from API 28. This gate keeps performRttRanging off older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (!rttEnabled) return
        performRttRanging(scanResults)
    }

    /**
     * Issue a WiFi RTT ranging request for the strongest responders outside their cooldown (API 28+).
     * Never issues ranging while a WiFi scan is in flight or within the RTT request interval.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun performRttRanging(scanResults: List<ScanResult>) {
        val rtt = rttManager ?: return
        // Re-check the live availability flag (updated by the state receiver).
        if (!rttAvailable) return
        // Never range while a WiFi scan is in flight (SCAN <-> RTT).
        if (isScanning.get()) return
        // Max 1 outstanding RTT request.
        if (isRangingInFlight.get()) return

        val nowElapsed = SystemClock.elapsedRealtime()
        // The interval is measured on elapsedRealtime, so wall-clock changes do not affect it.
        // lastRttRequestElapsed starts at 0, so the first request is allowed once uptime exceeds
        // the interval.
        if (nowElapsed - lastRttRequestElapsed < rttRangingIntervalMs) return

        // From API 33 both nearby-WiFi and fine location must be granted. Before that, fine
        // location alone is enough.
        if (!hasRttPermission()) return

        // Only 802.11mc responders from this scan are rangeable.
        val responders = scanResults.filter { !it.BSSID.isNullOrEmpty() && it.is80211mcResponder }
        if (responders.isEmpty()) return

        val byBssid = HashMap<String, ScanResult>(responders.size)
        for (r in responders) {
            // Keys are lowercased here, in the candidate list and in the callback, so blacklist,
            // cooldown and lookup entries match regardless of how the platform cases MAC strings.
            // putIfAbsent keeps the first entry, matching distinctBy in selectRttCandidateBssids.
            byBssid.putIfAbsent(r.BSSID.lowercase(), r)
        }

        // The configured cap is further limited to what a single RangingRequest accepts.
        val maxPeers = rttMaxPeersPerRequest.coerceAtMost(RangingRequest.getMaxPeers())
        val chosen = selectRttCandidateBssids(
            responders = responders.map { it.BSSID.lowercase() to it.level },
            blacklist = rttSessionBlacklist,
            lastRangedByBssid = rttLastRangedByBssid,
            nowElapsedMs = nowElapsed,
            cooldownMs = rttPerBssidCooldownMs,
            maxPeers = maxPeers
        )
        if (chosen.isEmpty()) return
        val candidates = chosen.mapNotNull { byBssid[it] }
        if (candidates.isEmpty()) return

        // The flag is claimed only after every early return above, so a skipped attempt never
        // leaves it set. compareAndSet keeps a second caller from issuing a parallel request.
        if (!isRangingInFlight.compareAndSet(false, true)) return
        // The interval and the per-BSSID cooldowns are stamped before the request is sent. A
        // request that throws below still starts both clocks.
        lastRttRequestElapsed = nowElapsed
        for (c in candidates) {
            rttLastRangedByBssid[c.BSSID.lowercase()] = nowElapsed
        }

        // Wall-clock time of the request, not of the callback, becomes the event's scanTimestamp.
        val requestWallClock = System.currentTimeMillis()
        try {
            val builder = RangingRequest.Builder()
            for (peer in candidates) builder.addAccessPoint(peer)
            val request = builder.build()
            rtt.startRanging(request, rttExecutor, makeRangingCallback(requestWallClock))
            SDKLogger.d(TAG, "📏 RTT ranging request sent (${candidates.size} peers)")
        } catch (e: SecurityException) {
            isRangingInFlight.set(false)
            SDKLogger.w(TAG, "RTT ranging permission denied: ${e.message}")
        } catch (e: Exception) {
            isRangingInFlight.set(false)
            SDKLogger.e(TAG, "RTT ranging request failed: ${e.message}")
        }
    }

    private fun hasRttPermission(): Boolean {
        val appContext = context.applicationContext
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Builds a RangingResultCallback that records results and manages blacklist/flags. */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun makeRangingCallback(requestWallClock: Long): RangingResultCallback {
        return object : RangingResultCallback() {
            override fun onRangingResults(results: MutableList<RangingResult>) {
                // Cleared before processing, so an exception while building rows cannot leave
                // ranging blocked.
                isRangingInFlight.set(false)
                try {
                    val rows = results.mapNotNull { r ->
                        val bssid = r.macAddress?.toString()?.lowercase() ?: return@mapNotNull null
                        val status = r.status
                        // The blacklist is updated even when recording has stopped, because the
                        // rows are built before the recordUpdates check below.
                        if (status == RangingResult.STATUS_RESPONDER_DOES_NOT_SUPPORT_IEEE80211MC) {
                            // Permanent capability gate: blacklist for the session, never retry.
                            rttSessionBlacklist.add(bssid)
                        }
                        val ok = status == RangingResult.STATUS_SUCCESS
                        WifiRttResultData(
                            bssid = bssid,
                            status = status,
                            distanceMm = if (ok) r.distanceMm else null,
                            distanceStdDevMm = if (ok) r.distanceStdDevMm else null,
                            rssi = if (ok) r.rssi else null,
                            numAttemptedMeasurements = if (ok) r.numAttemptedMeasurements else null,
                            numSuccessfulMeasurements = if (ok) r.numSuccessfulMeasurements else null,
                            rangingTimestampMs = if (ok) r.rangingTimestampMillis else null
                        )
                    }
                    // Results that arrive after stopUpdates are dropped rather than submitted.
                    if (!recordUpdates) return
                    if (rows.isNotEmpty()) {
                        val successes = rows.count { it.status == RangingResult.STATUS_SUCCESS }
                        SDKLogger.i(TAG, "📏 RTT results: ${rows.size} peers, $successes ranged")
                        dataManager.submitWifiRttUpdates(
                            WifiRttEvent(requestTimestamp = requestWallClock, results = rows)
                        )
                    }
                } catch (e: Exception) {
                    SDKLogger.e(TAG, "Error processing RTT results: ${e.message}", e)
                }
            }

            override fun onRangingFailure(code: Int) {
                isRangingInFlight.set(false)
                SDKLogger.w(TAG, "RTT ranging failed, code=$code")
                if (code == RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE) {
                    rttAvailable = false
                }
            }
        }
    }

    /**
     * Clean up resources
     */
    fun shutdown() {
        // Stops first so receivers are unregistered while their references still exist. The
        // blacklist is cleared only here, so it lasts across stop and start within a session.
        stopUpdates()
        
        // Clear references
        scanReceiver = null
        scanCallback = null
        wifiManager = null
        wifiScanner = null
        rttStateReceiver = null
        rttManager = null
        rttSessionBlacklist.clear()
        rttLastRangedByBssid.clear()
    }
    
    /**
     * Enable or disable aggressive scanning mode
     * Note: Aggressive mode may be throttled by Android
     */
    fun setAggressiveScanning(enabled: Boolean) {
        if (useAggressiveScanning != enabled) {
            useAggressiveScanning = enabled
            SDKLogger.i(TAG, "Aggressive scanning mode ${if (enabled) "enabled" else "disabled"}")
            
            // Restart scanning with new settings if currently recording
            // Same test as startUpdates: the periodic timers run unless a WifiScanner is in use.
            if (recordUpdates && !(useWifiScanner && wifiScanner != null)) {
                SDKLogger.i(TAG, "Restarting WiFi scanning with new aggressive mode setting")
                stopUpdates()
                startUpdates()
            }
        }
    }
    
    /**
     * Enable or disable ultra-fast mode
     * WARNING: This may result in very high data volume for debugging purposes
     */
    fun setUltraFastMode(enabled: Boolean) {
        ultraFastMode = enabled
        SDKLogger.i(TAG, "Ultra-fast mode ${if (enabled) "ENABLED" else "disabled"}")
        SDKLogger.i(TAG, "Cache will be ${if (enabled) "BYPASSED" else "used"} for data submission decisions")
        if (enabled) {
            SDKLogger.i(TAG, "WARNING: Ultra-fast mode submits every scan - high data volume!")
        }
    }
    
    /**
     * Check if aggressive scanning is currently enabled
     */
    fun isAggressiveScanningEnabled(): Boolean = useAggressiveScanning
    
    /**
     * Check if ultra-fast mode is currently enabled
     */
    fun isUltraFastModeEnabled(): Boolean = ultraFastMode
    
    /**
     * Get WiFi scanning status information including optimization metrics
     */
    fun getScanningStatus(): Map<String, Any> {
        // rttLastRequestAgeMs is -1 until the first RTT request has been sent. The fingerprint
        // shows only its first 8 characters.
        return mapOf(
            "isScanning" to recordUpdates,
            "scanningMode" to "Throttled-Optimized (30s scans + 5s system checks)",
            "isAggressiveEnabled" to useAggressiveScanning,
            "optimizationStrategy" to "Throttled environments (assumes Android WiFi throttling active)",
            "legitimateScanInterval" to scanRequestInterval,
            "systemCheckInterval" to optimizedSystemCheckInterval,
            "minimumDataSpacing" to minTimeBetweenSubmissions,
            "rssiChangeThreshold" to "${rssiChangeThreshold}dBm",
            "significantChangesRequired" to "3+ APs with ≥${rssiChangeThreshold}dBm change",
            "duplicateDetection" to if (duplicateDetectionEnabled) "ENABLED - Content-based fingerprinting" else "DISABLED",
            "duplicatePreventionMethod" to "5-layer: Time + Count + Signal + Content + Cache comparison",
            "fingerprintPrecision" to "BSSID + SSID + RSSI(±2dBm) + Frequency",
            "useWifiScanner" to false, // Disabled for compatibility
            "wifiEnabled" to (wifiManager?.isWifiEnabled ?: false),
            "successfulScans" to successfulScansCount,
            "throttleFailures" to throttleDetectionCount,
            "lastScanTime" to lastScanRequestTime,
            "cachedResultsCount" to lastCachedResults.size,
            "lastCacheTime" to lastCachedTime,
            "lastSubmittedFingerprint" to lastSubmittedFingerprint.take(8) + "...", // Show partial for debugging
            "expectedDataFrequency" to "~6 unique datasets per 30-second cycle",
            "optimizedFor" to "Maximum unique results with ZERO duplicates",
            "guarantees" to "NO duplicate submissions - 100% unique data only",
            "rttSupported" to isRttSupported,
            "rttEnabled" to rttEnabled,
            "rttAvailable" to rttAvailable,
            "rttRangingInFlight" to isRangingInFlight.get(),
            "rttIntervalMs" to rttRangingIntervalMs,
            "rttMaxPeersPerRequest" to rttMaxPeersPerRequest,
            "rttPerBssidCooldownMs" to rttPerBssidCooldownMs,
            "rttBlacklistedCount" to rttSessionBlacklist.size,
            "rttLastRequestAgeMs" to if (lastRttRequestElapsed == 0L) -1L else SystemClock.elapsedRealtime() - lastRttRequestElapsed
        )
    }
    
    /**
     * Update throttling detection based on scan success/failure
     */
    private fun updateThrottleDetection(scanSuccessful: Boolean) {
        if (scanSuccessful) {
            // A success resets the failure streak and a failure resets the success streak, so both
            // counters measure consecutive runs.
            successfulScansCount++
            throttleDetectionCount = 0 // Reset throttle count on success
            
            // If we've had several consecutive successes, we might be able to disable throttling
            if (!useAggressiveScanning && successfulScansCount >= throttleDetectionThreshold) {
                SDKLogger.i(TAG, "Detected consistent scan successes ($successfulScansCount), suggesting throttling may be disabled")
                SDKLogger.i(TAG, "Consider enabling aggressive scanning for better performance")
            }
        } else {
            throttleDetectionCount++
            successfulScansCount = 0 // Reset success count on failure
            
            // If we've detected throttling, adjust strategy
            if (useAggressiveScanning && throttleDetectionCount >= throttleDetectionThreshold) {
                SDKLogger.w(TAG, "Detected scan throttling ($throttleDetectionCount consecutive failures), switching to conservative mode")
                // With aggressive mode on, 5 consecutive declined requests switch back to the
                // conservative interval. That restarts scanning when recording.
                setAggressiveScanning(false)
            }
        }
        
        SDKLogger.v(TAG, "Throttle detection: successes=$successfulScansCount, failures=$throttleDetectionCount, aggressive=$useAggressiveScanning")
    }
    
    /**
     * Check if significant signal changes have occurred between scans
     * Counts as a change: a different AP count or BSSID set, any frequency or capability change,
     * or enough APs whose RSSI moved by at least the configured threshold.
     */
    private fun hasSignalChanges(oldResults: List<ScanResult>, newResults: List<ScanResult>): Boolean {
        // Always submit if AP count changed (new networks appeared/disappeared)
        if (oldResults.size != newResults.size) {
            return true
        }

        try {
            // toMap keeps the last entry for a repeated BSSID, and entries with a null BSSID are
            // dropped. Two lists of equal size can therefore still differ in their key sets.
            val oldMap = oldResults.mapNotNull { result -> result?.BSSID?.let { bssid -> bssid to result } }.toMap()
            val newMap = newResults.mapNotNull { result -> result?.BSSID?.let { bssid -> bssid to result } }.toMap()
            
            // AP Appearance/Disappearance Detection - Always submit when APs change
            if (oldMap.keys != newMap.keys) {
                SDKLogger.v(TAG, "Signal changes: Different BSSIDs detected")
                return true
            }
            
            var significantRssiChanges = 0
            for ((bssid, newResult) in newMap) {
                val oldResult = oldMap[bssid]
                if (oldResult != null) {
                    // With the defaults of 5 dBm and 3 APs, a move from -70 to -64 counts, but -70
                    // to -66 does not.
                    if (abs(oldResult.level - newResult.level) >= rssiChangeThreshold) {
                        significantRssiChanges++
                        SDKLogger.v(TAG, "Significant RSSI change for $bssid: ${oldResult.level} -> ${newResult.level}dBm")
                    }
                    // Frequency change (channel switch/roaming) is always meaningful
                    if (oldResult.frequency != newResult.frequency) {
                        SDKLogger.v(TAG, "Frequency change for $bssid: ${oldResult.frequency} -> ${newResult.frequency}MHz")
                        return true
                    }
                    if (oldResult.capabilities != newResult.capabilities) {
                        SDKLogger.v(TAG, "Capability change for $bssid")
                        return true
                    }
                }
            }
            
            if (significantRssiChanges >= rssiChangesRequiredCount) {
                SDKLogger.d(TAG, "Signal changes: $significantRssiChanges APs have ≥${rssiChangeThreshold}dBm change (need ≥$rssiChangesRequiredCount)")
                return true
            }
            
            SDKLogger.v(TAG, "No significant signal changes detected (need ≥$rssiChangesRequiredCount APs with ≥${rssiChangeThreshold}dBm change)")
            return false
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Error detecting signal changes: ${e.message}")
            // Any failure counts as a change, so data is not lost when a result cannot be
            // compared.
            return true // Default to submit on error to avoid missing data
        }
    }
    
    /**
     * Generate a fingerprint/hash for duplicate detection
     * Uses BSSID, SSID, RSSI (rounded), and frequency for precise duplicate detection
     */
    private fun generateScanFingerprint(scanResults: List<ScanResult>): String {
        if (scanResults.isEmpty()) return "EMPTY_SCAN"
        
        // Sort by BSSID to ensure consistent ordering
        val sortedResults = scanResults.filter { it != null && !it.BSSID.isNullOrEmpty() }
            .sortedBy { it.BSSID }
        
        // The BSSID sort makes the string independent of scan order. RSSI is rounded to even dBm,
        // so small jitter maps to the same string: -68 and -67 both give -68, but -65 gives -64.
        // Entries with a null or empty BSSID are left out, so a scan of only such entries
        // fingerprints as an empty string, not as EMPTY_SCAN.
        val fingerprintData = sortedResults.joinToString("|") { scan ->
            // Round RSSI to nearest 2dBm to allow minor fluctuations but detect significant changes
            val roundedRssi = ((scan.level / 2.0).roundToInt()) * 2
            
            // Include BSSID, SSID, roundedRSSI, and frequency for precise identification
            "${scan.BSSID}:${scan.SSID}:${roundedRssi}:${scan.frequency}"
        }
        
        // Only the Int hash of the joined string is kept, so equality is compared on the hash
        // value.
        return fingerprintData.hashCode().toString()
    }
    
    /**
     * Check if scan results contain unique content compared to last submission
     */
    private fun isUniqueContent(scanResults: List<ScanResult>): Boolean {
        if (!duplicateDetectionEnabled) return true // Always submit if duplicate detection is disabled
        
        // This also stores the result in lastComputedFingerprint, which updateSubmittedFingerprint
        // reads. Both submission paths call this on the same list just before submitting.
        val currentFingerprint = generateScanFingerprint(scanResults)
        val isUnique = currentFingerprint != lastSubmittedFingerprint
        
        // Remember the fingerprint so a following submission can reuse it
        lastComputedFingerprint = currentFingerprint
        
        SDKLogger.d(TAG, "🔍 Content fingerprint: ${currentFingerprint.take(8)}... | Unique: $isUnique")
        return isUnique
    }
    
    // Fingerprint computed by the most recent isUniqueContent call
    private var lastComputedFingerprint: String? = null
    
    /**
     * Update the fingerprint of the last submitted data
     */
    private fun updateSubmittedFingerprint(scanResults: List<ScanResult>) {
        if (duplicateDetectionEnabled) {
            // Use previously computed fingerprint if available (from isUniqueContent call)
            val fingerprint = lastComputedFingerprint ?: generateScanFingerprint(scanResults)
            // lastComputedFingerprint belongs to the latest isUniqueContent call, which in both
            // callers used the list being submitted here. A call to isUniqueContent placed in
            // between would make this store the wrong fingerprint.
            lastSubmittedFingerprint = fingerprint
            SDKLogger.v(TAG, "🔍 Updated fingerprint: ${lastSubmittedFingerprint.take(8)}...")
        }
    }

    /** Apply a WiFi configuration, clamping values to minimum bounds. Restarts scanning if it is running. */
    fun applyConfig(config: WifiConfiguration) {
        // Lower bounds: 5 s scan requests, 1 s checks, 250 ms aggressive scans and 1 s submission
        // spacing. A configured 100 ms scan interval becomes 5000 ms.
        scanRequestInterval = config.scanRequestIntervalMs.coerceAtLeast(5000L)
        optimizedSystemCheckInterval = config.systemCheckIntervalMs.coerceAtLeast(1000L)
        aggressiveScanInterval = config.aggressiveScanIntervalMs.coerceAtLeast(250L)
        useAggressiveScanning = config.useAggressiveScanning
        ultraFastMode = config.ultraFastMode
        minTimeBetweenSubmissions = config.minTimeBetweenSubmissionsMs.coerceAtLeast(1000L)
        minRssiDbm = config.minRssiDbm
        // A negative cap becomes 0, which means no cap.
        maxApsPerScan = config.maxApsPerScan.coerceAtLeast(0)
        rssiChangeThreshold = config.rssiChangeThresholdDbm.coerceAtLeast(1)
        rssiChangesRequiredCount = config.rssiChangesRequiredCount.coerceAtLeast(1)
        submitEmptyScans = config.submitEmptyScans
        duplicateDetectionEnabled = config.dedupEnabled
        rttEnabled = config.rttEnabled
        // A ranging interval below 2 s becomes 2000 ms. A negative cooldown becomes 0, which makes
        // every BSSID eligible on every request.
        rttRangingIntervalMs = config.rttRangingIntervalMs.coerceAtLeast(2000L)
        // The peer count is held to 1–10. performRttRanging further limits it to the platform
        // maximum.
        rttMaxPeersPerRequest = config.rttMaxPeersPerRequest.coerceIn(1, 10)
        rttPerBssidCooldownMs = config.rttPerBssidCooldownMs.coerceAtLeast(0L)
        // Restarting rebuilds the timers and the RTT receiver registration with the new values.
        if (recordUpdates) { stopUpdates(); startUpdates() }
    }
}
