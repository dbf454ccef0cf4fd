/*
 * Collects sensor, radio and GNSS samples pushed in through the submit hooks, holds them in
 * bounded per-stream buffers, and ships them once per upload interval. startUploadTimer runs a
 * coroutine loop, and each tick calls uploadDataBatch, which empties the buffers through
 * snapshotInMemoryBuffers. In CSV mode the snapshot is appended to per-stream files in a session
 * folder that stays open from startUploadTimer to cancelUploadTimer. Otherwise Network encodes the
 * snapshot, PendingBatchStore persists the blob, and drainPendingBatches sends due rows with retry
 * and backoff. Limits and cadences are read from ConfigManager.current each time they are used,
 * while applyConfig updates the interval, the FlushWorker settings and the decimators.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.os.PowerManager
import android.os.SystemClock
import com.dorsavel.sdks.tracking.CSVMode
import com.dorsavel.sdks.tracking.DebugCollectionConfig
import com.dorsavel.sdks.tracking.LiveMonitor
import com.dorsavel.sdks.tracking.internal.AppConfiguration
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.MotionFieldPolicy
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.sdks.tracking.internal.network.BatchData
import com.dorsavel.sdks.tracking.internal.network.FlushAttemptResult
import com.dorsavel.sdks.tracking.internal.network.FlushWorker
import com.dorsavel.sdks.tracking.internal.network.Network
import com.dorsavel.sdks.tracking.internal.network.PendingBatchStore
import com.dorsavel.sdks.tracking.internal.network.PreparedPushResult
import java.io.File
import java.io.FileWriter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Main data collection and management class that coordinates all sensor data collection,
 * buffering, and server upload operations for the DorsaVel SDK.
 * 
 */
class DataManager(context: Context) {
    /**
     * The application context is kept instead of the caller's context, so holding it for the life
     * of this object does not pin an Activity. It supplies the storage directories and the power
     * service used below.
     */
    private val appContext = context.applicationContext

    // --- CSV export mode state ---
    // When CSVMode.enabled is true, all collected data is written to a CSV session
    // directory instead of being uploaded to the server. A session maps 1:1 to the
    // open/close window of the data-collection timer (start → stop).
    private var csvSessionDir: File? = null
    /**
     * Guards only the csvSessionDir reference. The CSV files themselves are written outside this
     * lock, after the directory has been read under it.
     */
    private val csvLock = Any()

    // Durable on-disk queue of pre-encoded upload batches; each tick's snapshot is written
    // here as a compressed blob and sent later by drainPendingBatches().
    private val pendingBatchStore = PendingBatchStore(
        File(appContext.noBackupFilesDir, "dorsavel_pending_batches.db")
    )
    // FlushWorker managed by DataManager
    lateinit var network: Network
    /**
     * The lambda reads network when a request runs, not when the worker is built, so network must
     * be assigned before the worker executes anything. init assigns it before it calls
     * flushWorker.start(). The isCompressed flag is passed through unchanged.
     */
    private val flushWorker: FlushWorker = FlushWorker(context) { method, route, data, isCompressed -> 
        network.executeHttpForFlush(method, route, data, isCompressed)
    }

    // Drain housekeeping (throttled stale-row prune).
    private var pruneTickCounter = 0

    // Capture buffers (bounded by appendBounded)
    private val altitudeDataCapture = ArrayDeque<AltitudeData>()
    /**
     * Each capture buffer is a kotlin.collections.ArrayDeque, so the drop-oldest path in
     * appendBounded uses removeFirst, which takes constant time and does not shift the remaining
     * elements.
     */
    private val locationDataCapture = ArrayDeque<LocationData>()
    private val headingDataCapture = ArrayDeque<HeadingData>()
    private val wifiDataCapture = ArrayDeque<WifiScanEvent>()
    private val wifiRttDataCapture = ArrayDeque<WifiRttEvent>()
    private val bleDataCapture = ArrayDeque<BleScanData>()
    private val gnssMeasurementDataCapture = ArrayDeque<GnssMeasurementEvent>()
    private val gnssStatusDataCapture = ArrayDeque<GnssStatusEvent>()
    /**
     * Capped by maxGnssNavBufferSize inside submitGnssNavUpdates instead of by appendBounded, so
     * drops here do not appear in the overflow counters or the heartbeat breakdown.
     */
    private val gnssNavDataCapture = ArrayDeque<GnssNavigationMessage>()
    /**
     * Unlike the sample streams, the ephemeris and satellite-position buffers are keyed. A new
     * record replaces an older one with the same key, so between snapshots they hold at most one
     * entry per key.
     */
    private val gnssEphemerisDataCapture = ArrayDeque<GpsEphemerisProto>()
    private val gnssSatellitePositionDataCapture = ArrayDeque<SatellitePositionVelocity>()
    /**
     * Accelerometer, gyroscope and magnetometer buffers receive a sample only after the optional
     * decimator has let it through.
     */
    private val accelCapture = ArrayDeque<AccelData>()
    private val gyroCapture = ArrayDeque<GyroData>()
    private val magCapture = ArrayDeque<MagData>()
    private val accelUncalibratedCapture = ArrayDeque<AccelUncalibratedData>()
    private val gyroUncalibratedCapture = ArrayDeque<GyroUncalibratedData>()
    private val magUncalibratedCapture = ArrayDeque<MagUncalibratedData>()
    private val rotationVectorCapture = ArrayDeque<RotationVectorData>()
    private val gameRotationVectorCapture = ArrayDeque<GameRotationVectorData>()
    private val geomagneticRotationVectorCapture = ArrayDeque<GeomagneticRotationVectorData>()
    private val gravityCapture = ArrayDeque<GravityData>()
    private val linearAccelCapture = ArrayDeque<LinearAccelData>()
    private val proximityCapture = ArrayDeque<ProximityData>()
    private val stepCounterCapture = ArrayDeque<StepCounterData>()
    private val stepDetectorCapture = ArrayDeque<StepDetectorData>()
    private val significantMotionCapture = ArrayDeque<SignificantMotionData>()
    private val ambientTemperatureCapture = ArrayDeque<AmbientTemperatureData>()
    private val lightCapture = ArrayDeque<LightData>()
    private val pressureCapture = ArrayDeque<PressureData>()
    private val relativeHumidityCapture = ArrayDeque<RelativeHumidityData>()

    // Rate reducer decimators, rebuilt in applyConfig; null when rateReducerN <= 1.
    private var accelDecimator: SampleDecimator? = null
    private var gyroDecimator: SampleDecimator? = null
    private var magDecimator: SampleDecimator? = null
    /**
     * Protects the three decimator references and every feed() call, so applyConfig cannot swap a
     * decimator while a sensor thread is feeding it. Rebuilding replaces the instances, which
     * discards any partially filled window held by the old ones.
     */
    private val decimatorLock = Any()

    // Nav message buffer limit
    private val maxGnssNavBufferSize = 200

    // Execution Control
    private var uploadJob: Job? = null
    /**
     * Counts calls to startUploadTimer. cancelUploadTimer records the value it sees, and its
     * background stop compares against it later, so the stop does not undo a restart that followed
     * the cancel.
     */
    private val uploadTimerStarts = AtomicInteger(0)
    /**
     * Seconds between ticks. The value is at least 1 once applyConfig has run, and it is read on
     * each loop iteration and in shouldDrainNow.
     */
    private var uploadIntervalSeconds: Long = DEFAULT_UPLOAD_INTERVAL_SECONDS

    // Debug payload-dump counter.
    private val dumpPayloadIndex = AtomicInteger(0)

    // Diagnostics (surfaced by the upload loop heartbeat).
    private val diagAccelAdded = AtomicLong(0)
    /**
     * None of these counters is ever reset, so the heartbeat shows running totals since this
     * object was created, not per-tick figures.
     */
    private val diagAccelGated = AtomicLong(0)
    private val diagGyroAdded = AtomicLong(0)
    private val diagGyroGated = AtomicLong(0)
    private val diagLocAdded = AtomicLong(0)
    private val diagUploadTicks = AtomicLong(0)
    private val diagEmptySnapshots = AtomicLong(0)
    private val diagBatchesQueued = AtomicLong(0)
    private val diagDroppedNoDest = AtomicLong(0)
    /**
     * Incremented once for each sample that appendBounded discards. The per-stream map below
     * splits the same total by stream name.
     */
    private val diagDroppedOverflow = AtomicLong(0)
    // Per-stream overflow attribution for the heartbeat.
    private val diagOverflowByStream =
        ConcurrentHashMap<String, AtomicLong>()
    // Streams we've already logged a one-shot overflow warning for; once warned, a
    // stream's subsequent drops are counted silently rather than re-logged.
    private val overflowWarnedStreams = ConcurrentHashMap.newKeySet<String>()

    /**
     * Accessor for the Network instance; null until it is initialized.
     */
    internal fun networkOrNull(): Network? = if (::network.isInitialized) network else null

    // Diagnostic accessors (internal). Best-effort: never throw outward.
    internal fun debugPendingBatchCount(): Int =
        runCatching { pendingBatchStore.count() }.getOrDefault(-1)

    /**
     * Reflects the start() calls in init and startUploadTimer, and the stop() that
     * cancelUploadTimer may issue later from a background coroutine.
     */
    internal fun debugFlushWorkerStarted(): Boolean = flushWorker.isStarted()

    /**
     * Bounded capture-buffer append. Holds at most the configured
     * [com.dorsavel.sdks.tracking.internal.MiscConfiguration.maxCacheSizePerStream]
     * (at least 64) samples per stream; when the buffer is full the OLDEST sample is
     * dropped so memory stays bounded. An overflow for a stream is logged once and
     * counted per stream and in aggregate.
     */
    private fun <T> appendBounded(streamName: String, buffer: MutableList<T>, sample: T) {
        // The cap is read from the live config on every append, so a new limit applies from the
        // next sample. A buffer already above a lowered cap keeps its size, because each append
        // drops one sample and adds one. Any exception while reading config falls back to 4096.
        // Example: with maxCacheSizePerStream 32 the cap becomes 64, and the 65th sample on a
        // stream removes the first one before it is added.
        val cap = try {
            ConfigManager.current.misc.maxCacheSizePerStream.coerceAtLeast(64)
        } catch (e: Exception) { 4096 }
        // Locks on the buffer object itself, the same monitor that clearDataBuffers and
        // snapshotInMemoryBuffers use, so an append never interleaves with a copy-and-clear.
        synchronized(buffer) {
            if (buffer.size >= cap) {
                // Drop oldest — keeps memory bounded AND retains the most recent samples.
                if (buffer is ArrayDeque<T>) {
                    buffer.removeFirst()
                } else {
                    // Reached only for MutableList implementations other than ArrayDeque.
                    // removeAt(0) shifts every remaining element down by one.
                    buffer.removeAt(0)
                }
                diagDroppedOverflow.incrementAndGet()
                // computeIfAbsent creates the per-stream counter atomically on the first overflow,
                // so concurrent sensor threads share a single AtomicLong per stream name.
                diagOverflowByStream.computeIfAbsent(streamName) { AtomicLong(0) }
                    .incrementAndGet()
                // Set.add returns true only for the first caller that adds the name, so the
                // warning fires once per stream for the life of this object, even across timer
                // restarts.
                if (overflowWarnedStreams.add(streamName)) {
                    // First overflow on this stream: log once; later drops are only counted.
                    SDKLogger.w(
                        "DataManager",
                        "Capture buffer overflow on '$streamName' (cap=$cap samples/stream): " +
                            "inbound rate exceeded drain rate; dropping oldest. If uploads are healthy " +
                            "(heartbeat pendingOnDisk low, tick advancing) this is sensor over-delivery " +
                            "on this stream, not an upload stall. Further drops for this stream are " +
                            "counted in the heartbeat overflow breakdown."
                    )
                }
            }
            // The new sample is always added, so a full buffer stays at the cap and keeps the most
            // recent data instead of refusing it.
            buffer.add(sample)
        }
    }

    // Lifecycle
    init {
        // Initializers and init blocks run top to bottom, so the fields declared below this block,
        // the wake lock and the drain-pacing values, are not yet set while it runs, and code here
        // must not touch them. The Network receives recordEventToCSV as its event callback, which
        // is how session events reach events.csv.
        SDKLogger.d("DataManager", "DorsaVel.DataManager.init(")
        
        // Initialize Network first
        network = Network(context, flushWorker) { eventName, clientSessionId, timestamp ->
            recordEventToCSV(eventName, clientSessionId, timestamp)
        }

        // Start the persistent FlushWorker
        flushWorker.start()
        
        // Set up pending requests checker
        flushWorker.setPendingRequestsChecker {
            // The lambda reads network when it is invoked. network has already been assigned at
            // this point, so the checker can always reach it.
            network.hasPendingRequests()
        }

        // Check for cached data from previous sessions on initialization
        // Check in background to avoid blocking app startup
        CoroutineScope(Dispatchers.IO).launch {
            // Launched in a fresh scope that has no parent job and is not stored, so nothing
            // cancels it. It only logs whether FlushWorker holds cached requests and takes no
            // recovery action itself.
            SDKLogger.i("DataManager", "Checking for cached data from previous sessions...")
            
            // Check if any cached requests exist (indicates previous session data)
            try {
                if (flushWorker.hasCachedRequests()) {
                    SDKLogger.i("DataManager", "Found cached data from previous session, attempting recovery...")
                } else {
                    SDKLogger.d("DataManager", "No cached data found from previous sessions")
                }
            } catch (e: Exception) {
                SDKLogger.e("DataManager", "Error checking for cached data: ${e.message}", e)
            }
        }
    }

    // Partial wake lock used around an upload tick; null if it can't be created.
    private val uploadWakeLock: PowerManager.WakeLock? by lazy {
        // Created on first use by withUploadWakeLock. Because the lock is not reference-counted,
        // one release() frees it however many times acquire() was called, so repeated ticks cannot
        // stack holds. Any failure while creating it yields null, and ticks then run without a
        // lock.
        runCatching {
            (appContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DorsaVel::UploadWakeLock")
                .apply { setReferenceCounted(false) }
        }.getOrNull()
    }

    // Drain pacing: when the last drain ran and the jittered delay until the next one is due.
    @Volatile
    private var lastDrainElapsedMs = 0L
    @Volatile
    private var nextDrainDelayMs = 0L

    // --- Configuration -----------------------------------------------------------------------------
    internal fun applyConfig(config: AppConfiguration) {
        // Values below 1 become 1, so a zero or negative setting cannot make the loop call
        // delay(0) and spin without pause.
        uploadIntervalSeconds = config.misc.dataPushDelayIntervalSeconds.coerceAtLeast(1L)
        SDKLogger.i("DataManager", "Configured data push delay interval to ${uploadIntervalSeconds}s")

        // Report whether the capture-buffer cap covers one upload interval of the fastest
        // stream. Diagnostic only: the cap itself is not changed here.
        // Captures run at up to ~130 Hz.
        val kMaxStreamHz = 130
        // Worked example: a 10 s interval needs ceil(130 × 10) = 1300 slots. A cap of 1000 then
        // logs TOO SMALL, and a cap of 2000 logs ok.
        val neededForInterval = ceil(kMaxStreamHz.toDouble() * uploadIntervalSeconds).toInt()
        val cap = config.misc.maxCacheSizePerStream
        val marginNote = if (cap < neededForInterval) "TOO SMALL — expect overflow" else "ok"
        SDKLogger.i(
            "DataManager",
            "Capture buffer cap: $cap samples/stream (intervalS=$uploadIntervalSeconds, " +
                "needed≈$neededForInterval for a $kMaxStreamHz Hz stream: $marginNote)"
        )

        // Wire FlushWorker timings and batch size
        flushWorker.applyConfig(
            flushIntervalSeconds = config.misc.flushIntervalSeconds,
            batchSize = config.misc.flushBatchSize
        )

        // Pre-size ArrayList-backed high-rate capture buffers to the configured cap.
        applyHighRateBufferCapacity(config.misc.maxCacheSizePerStream.coerceAtLeast(1))

        // Rebuild the rate-reducer decimators to match the current config; n <= 1
        // disables them.
        val n = config.motion.rateReducerN
        // Every call builds fresh decimators, even when n is unchanged, so their windows restart.
        // When n is 1 or less, the submit hooks pass samples straight through.
        synchronized(decimatorLock) {
            if (n > 1) {
                accelDecimator = SampleDecimator(n)
                gyroDecimator = SampleDecimator(n)
                magDecimator = SampleDecimator(n)
            } else {
                accelDecimator = null
                gyroDecimator = null
                magDecimator = null
            }
        }
        SDKLogger.i("DataManager",
            "RateReducer: useRateReducer=${config.motion.useRateReducer} inputHz=${config.motion.samplingHz} " +
            "outputHz=${config.motion.rateReducerOutputHz} n=$n")

        // Reset the CSV session; a new one opens when the upload timer starts.
        closeCsvSession(export = false)

        // If the upload timer is already running, restart with the new interval.
        val wasActive = uploadJob?.isActive == true
        // isActive is read after the CSV reset. Restarting through startUploadTimer cancels the
        // old loop, opens a fresh CSV session and runs a tick at once instead of waiting out the
        // old delay. Buffered samples are kept, so that first tick ships them. When the timer is
        // not running, the CSV session stays closed until the next start, and recordEventToCSV
        // drops events until then.
        if (wasActive) {
            startUploadTimer()
        }
    }

    /**
     * Pre-size the high-rate capture buffers to [capacity] so they don't reallocate
     * as they fill. Only ArrayList-backed buffers are affected.
     */
    private fun applyHighRateBufferCapacity(capacity: Int) {
        // Only the motion-sensor buffers are listed. The proximity, step, environmental, radio and
        // GNSS buffers are not resized here.
        val high = listOf(
            accelCapture, gyroCapture, magCapture,
            accelUncalibratedCapture, gyroUncalibratedCapture, magUncalibratedCapture,
            rotationVectorCapture, gameRotationVectorCapture, geomagneticRotationVectorCapture,
            gravityCapture, linearAccelCapture
        )
        for (buffer in high) {
            synchronized(buffer) { (buffer as? ArrayList<*>)?.ensureCapacity(capacity) }
        }
    }

    // --- CSV export lifecycle -------------------------------------------------------------------------
    // A CSV session is opened when the upload timer starts and closed when the
    // timer stops, producing one folder per start→stop window.

    /**
     * Open a CSV session directory if CSV mode is on and none is open yet. Cheap
     * no-op otherwise.
     */
    private fun openCsvSessionIfNeeded(): Unit =
        synchronized(csvLock) {
            // Both checks run in this order under csvLock. An already open session is kept even if
            // CSV mode has been switched off since, and two concurrent callers cannot both create
            // a directory.
            if (csvSessionDir != null) return
            if (!CSVMode.enabled) return
            // If the directory cannot be created, the method returns with no session open. Later
            // ticks then write no CSV batches and drop events, until the next startUploadTimer
            // tries again.
            val dir = createCSVSessionDir() ?: return
            csvSessionDir = dir
            // Published through CSVMode so code outside this class can find the folder. The value
            // stays set after a normal stop.
            CSVMode.lastSessionDirectory = dir
            SDKLogger.i("DataManager", "CSV session directory: ${dir.absolutePath}")
        }

    /**
     * Close the current CSV session (if any). [export] `true` logs the finished
     * session (timer stop) and keeps it as the last session directory; `false`
     * resets it (config change).
     */
    private fun closeCsvSession(export: Boolean) =
        synchronized(csvLock) {
            // Logs only when a session was open. The fields are reset either way, so a second call
            // changes nothing except clearing lastSessionDirectory when export is false.
            csvSessionDir?.let {
                SDKLogger.i(
                    "DataManager",
                    "CSV: ${if (export) "session stopped" else "session reset"} -> ${it.absolutePath}"
                )
            }
            csvSessionDir = null
            // On a timer stop, lastSessionDirectory keeps pointing at the finished folder. Only a
            // config reset clears it.
            if (!export) CSVMode.lastSessionDirectory = null
        }

    /**
     * Create a `DoorstepSDK_Sessions/session_<timestamp>` directory under the app's
     * external (Android/data/<package>/files) dir, falling back to the internal files
     * dir — browsable via a file manager / usable as a Share intent source without
     * needing the WRITE_EXTERNAL_STORAGE runtime permission.
     */
    private fun createCSVSessionDir(): File? {
        // getExternalFilesDir returns null when shared storage is unavailable. The internal
        // filesDir is then used, and a file manager cannot browse it.
        val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        val root = File(base, "DoorstepSDK_Sessions")
        // The folder name has one-second resolution, and Locale.US keeps its digits ASCII. Two
        // sessions started within the same second resolve to the same folder, and their files are
        // appended to together.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val dir = File(root, "session_$stamp")
        // mkdirs() returns false both when creation fails and when the folder already exists, so
        // isDirectory() tells the two apart. Only a real failure returns null.
        if (!dir.mkdirs() && !dir.isDirectory) {
            SDKLogger.e("DataManager", "CSV: failed to create session directory: $dir")
            return null
        }
        return dir
    }

    
    // --- Capture hooks -------------------------------------------------------------------------------
    fun submitAltitudeUpdates(data: AltitudeData) {
        
        // Altitude, location and heading pass their timestamp field to LiveMonitor, while the
        // other sensor hooks pass wallClockTimestamp. In both cases the value is multiplied by
        // 1000 and truncated by toLong, so 12.3456 becomes 12345.
        appendBounded("altitude", altitudeDataCapture, data)
        LiveMonitor.record("altitude", data.relativeAltitude, (data.timestamp * 1000).toLong())
    }
    
    fun submitAccel(data: AccelData) {
        
        // The gate reads ConfigManager.current on every sample, so a config change takes effect on
        // the next sample. A gated sample is only counted in diagAccelGated and never reaches the
        // decimator.
        if (!MotionFieldPolicy
                .wantAccelerometer(ConfigManager.current.motion)) {
            diagAccelGated.incrementAndGet(); return
        }
        // Feed through the rate reducer when active. feed() returns null when the
        // sample is absorbed by an in-progress window, or the sample that closes
        // the window. Treat null as "skip this one" — it's not loss, it's
        // the reducer's normal operation.
        val emitted = synchronized(decimatorLock) {
            val d = accelDecimator
            if (d != null) d.feed(data) else data
        } ?: return
        // Samples absorbed by the decimator leave through the return above and are counted
        // nowhere, so diagAccelAdded counts only samples that were emitted and buffered.
        appendBounded("accel", accelCapture, emitted); diagAccelAdded.incrementAndGet();
        // LiveMonitor receives the emitted sample, so the live view also shows the reduced rate.
        LiveMonitor.recordVector("accel", emitted.x, emitted.y, emitted.z, (emitted.wallClockTimestamp * 1000).toLong())
    }
    
    fun submitGyro(data: GyroData) {
        
        if (!MotionFieldPolicy
                .wantGyroscope(ConfigManager.current.motion)) {
            diagGyroGated.incrementAndGet(); return
        }
        val emitted = synchronized(decimatorLock) {
            val d = gyroDecimator
            if (d != null) d.feed(data) else data
        } ?: return
        appendBounded("gyro", gyroCapture, emitted); diagGyroAdded.incrementAndGet();
        LiveMonitor.recordVector("gyro", emitted.x, emitted.y, emitted.z, (emitted.wallClockTimestamp * 1000).toLong())
    }

    /**
     * Unlike accel and gyro, magnetometer samples that are gated off or absorbed by the decimator
     * are not counted in any diagnostic.
     */
    internal fun submitMag(data: MagData) {
        if (!MotionFieldPolicy
                .wantMagneticField(ConfigManager.current.motion)) return
        val emitted = synchronized(decimatorLock) {
            val d = magDecimator
            if (d != null) d.feed(data) else data
        } ?: return
        appendBounded("mag", magCapture, emitted)
        LiveMonitor.recordVector("mag", emitted.x, emitted.y, emitted.z, (emitted.wallClockTimestamp * 1000).toLong())
    }
    /**
     * The uncalibrated, rotation, gravity and linear-acceleration hooks below share one pattern:
     * config gate, then appendBounded, then a LiveMonitor vector. None of them passes through a
     * decimator.
     */
    fun submitAccelUncalibrated(data: AccelUncalibratedData) {
        if (!MotionFieldPolicy
                .wantAccelerometerUncalibrated(ConfigManager.current.motion)) return
        appendBounded("accelUncal", accelUncalibratedCapture, data)
        LiveMonitor.recordVector("accelUncal", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitGyroUncalibrated(data: GyroUncalibratedData) {
        if (!MotionFieldPolicy
                .wantGyroscopeUncalibrated(ConfigManager.current.motion)) return
        appendBounded("gyroUncal", gyroUncalibratedCapture, data)
        LiveMonitor.recordVector("gyroUncal", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitMagUncalibrated(data: MagUncalibratedData) {
        if (!MotionFieldPolicy
                .wantMagneticFieldUncalibrated(ConfigManager.current.motion)) return
        appendBounded("magUncal", magUncalibratedCapture, data)
        LiveMonitor.recordVector("magUncal", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitRotationVector(data: RotationVectorData) {
        if (!MotionFieldPolicy
                .wantRotationVector(ConfigManager.current.motion)) return
        appendBounded("rotationVector", rotationVectorCapture, data)
        LiveMonitor.recordVector("rotationVector", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    internal fun submitGameRotationVector(data: GameRotationVectorData) {
        if (!MotionFieldPolicy
                .wantGameRotationVector(ConfigManager.current.motion)) return
        appendBounded("gameRotation", gameRotationVectorCapture, data)
        LiveMonitor.recordVector("gameRotation", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    internal fun submitGeomagneticRotationVector(data: GeomagneticRotationVectorData) {
        if (!MotionFieldPolicy
                .wantGeomagneticRotationVector(ConfigManager.current.motion)) return
        appendBounded("geomagRotation", geomagneticRotationVectorCapture, data)
        LiveMonitor.recordVector("geomagRotation", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    internal fun submitGravity(data: GravityData) {
        if (!MotionFieldPolicy
                .wantGravity(ConfigManager.current.motion)) return
        appendBounded("gravity", gravityCapture, data)
        LiveMonitor.recordVector("gravity", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    internal fun submitLinearAccel(data: LinearAccelData) {
        if (!MotionFieldPolicy
                .wantLinearAcceleration(ConfigManager.current.motion)) return
        appendBounded("linearAccel", linearAccelCapture, data)
        LiveMonitor.recordVector("linearAccel", data.x, data.y, data.z, (data.wallClockTimestamp * 1000).toLong())
    }
    /**
     * The scalar hooks report one value per sample to LiveMonitor: a distance, a step count, a
     * reading, or a constant 1.0 for event-only sensors, where the arrival of the sample is the
     * signal.
     */
    fun submitProximity(data: ProximityData) {
        if (!MotionFieldPolicy
                .wantProximity(ConfigManager.current.motion)) return
        appendBounded("proximity", proximityCapture, data)
        LiveMonitor.record("proximity", data.distance, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitStepCounter(data: StepCounterData) {
        if (!MotionFieldPolicy
                .wantStepCounter(ConfigManager.current.motion)) return
        appendBounded("stepCounter", stepCounterCapture, data)
        // The count is converted to Double for LiveMonitor.record. A Double holds integers exactly
        // up to 2^53, so any step total stays exact.
        LiveMonitor.record("stepCounter", data.count.toDouble(), (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitStepDetector(data: StepDetectorData) {
        if (!MotionFieldPolicy
                .wantStepDetector(ConfigManager.current.motion)) return
        appendBounded("stepDetector", stepDetectorCapture, data)
        LiveMonitor.record("stepDetector", 1.0, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitSignificantMotion(data: SignificantMotionData) {
        if (!MotionFieldPolicy
                .wantSignificantMotion(ConfigManager.current.motion)) return
        appendBounded("significantMotion", significantMotionCapture, data)
        LiveMonitor.record("significantMotion", 1.0, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitAmbientTemperature(data: AmbientTemperatureData) {
        if (!MotionFieldPolicy
                .wantAmbientTemperature(ConfigManager.current.motion)) return
        appendBounded("temperature", ambientTemperatureCapture, data)
        LiveMonitor.record("temperature", data.temperatureC, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitLight(data: LightData) {
        if (!MotionFieldPolicy
                .wantLight(ConfigManager.current.motion)) return
        appendBounded("light", lightCapture, data)
        LiveMonitor.record("light", data.lux, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitPressure(data: PressureData) {
        if (!MotionFieldPolicy
                .wantPressure(ConfigManager.current.motion)) return
        appendBounded("pressure", pressureCapture, data)
        LiveMonitor.record("pressure", data.pressureHpa, (data.wallClockTimestamp * 1000).toLong())
    }
    fun submitRelativeHumidity(data: RelativeHumidityData) {
        if (!MotionFieldPolicy
                .wantRelativeHumidity(ConfigManager.current.motion)) return
        appendBounded("humidity", relativeHumidityCapture, data)
        LiveMonitor.record("humidity", data.humidityPercent, (data.wallClockTimestamp * 1000).toLong())
    }
    /**
     * Like altitude, heading and the radio and GNSS hooks, location is not gated by motion config.
     * Each fix is buffered, plotted by speed, and its coordinates are sent separately through
     * recordLocation.
     */
    internal fun submitLocationUpdates(data: LocationData) {
        
        appendBounded("location", locationDataCapture, data); diagLocAdded.incrementAndGet();
        // One millisecond timestamp is computed once and shared by both LiveMonitor calls, so the
        // speed point and the position point carry the same time.
        val locTs = (data.timestamp * 1000).toLong()
        LiveMonitor.record("location", data.speed.toDouble(), locTs)
        LiveMonitor.recordLocation(data.latitude, data.longitude, locTs)
    }
    fun submitHeadingUpdates(data: HeadingData) {
        
        appendBounded("heading", headingDataCapture, data)
        LiveMonitor.record("heading", data.trueHeading, (data.timestamp * 1000).toLong())
    }
    internal fun submitWifiUpdates(data: WifiScanEvent) {
        
        appendBounded("wifi", wifiDataCapture, data)
        // scanTimestamp is passed without the ×1000 scaling the other streams get, and the same
        // value is used as lastSeenEpochMs below, so the code treats it as epoch milliseconds.
        LiveMonitor.record("wifi", data.totalApsFound.toDouble(), data.scanTimestamp)
        // Devices view: one row per visible AP.
        if (LiveMonitor.enabled) {
            for (ap in data.scanResults) {
                // Frequency is in MHz and the ranges are inclusive: 2437 maps to 2.4 GHz, 5180 to
                // 5 GHz and 5955 to 6 GHz. 5910 falls in the gap between the second and third
                // ranges and is shown as 5910 MHz.
                val band = when (ap.frequency) {
                    in 2400..2500 -> "2.4 GHz"
                    in 4900..5900 -> "5 GHz"
                    in 5925..7125 -> "6 GHz"
                    else -> "${ap.frequency} MHz"
                }
                LiveMonitor.recordDevice(
                    family = "wifi",
                    id = ap.bssid,
                    rssi = ap.rssi,
                    name = ap.ssid.ifBlank { "(hidden)" },
                    lastSeenEpochMs = data.scanTimestamp,
                    attrs = mapOf(
                        "band" to band,
                        "freq" to "${ap.frequency} MHz",
                        "security" to ap.capabilities,
                        "bssid" to ap.bssid
                    )
                )
            }
        }
    }
    fun submitWifiRttUpdates(data: WifiRttEvent) {
        
        appendBounded("wifiRtt", wifiRttDataCapture, data)
        // The plotted value is the number of ranging results in the event, not a distance.
        LiveMonitor.record("wifiRtt", data.results.size.toDouble(), data.requestTimestamp)
    }
    internal fun submitBleUpdates(data: BleScanData) {
        
        appendBounded("ble", bleDataCapture, data)
        // wallClockTimestamp is scaled to milliseconds once here. The same value serves as both
        // the chart timestamp and lastSeenEpochMs.
        val ts = (data.wallClockTimestamp * 1000).toLong()
        // Intensity meter: raw RSSI (dBm).
        LiveMonitor.record("ble", data.rssi.toDouble(), ts)
        // Devices view: carries service UUIDs / manufacturer data / TX power as
        // inspector detail.
        if (LiveMonitor.enabled) {
            // mac and connectable are always present. services, mfg and txPower are added only
            // when the scan carried them, so the inspector shows no empty entries.
            val extra = mutableMapOf(
                "mac" to data.deviceId,
                "connectable" to data.isConnectable.toString(),
            )
            if (data.serviceUuids.isNotBlank()) extra["services"] = data.serviceUuids
            data.manufacturerData?.let { extra["mfg"] = it }
            data.txPower?.let { extra["txPower"] = "$it dBm" }
            LiveMonitor.recordDevice(
                family = "ble",
                id = data.deviceId,
                rssi = data.rssi,
                name = data.name,
                lastSeenEpochMs = ts,
                attrs = extra
            )
        }
    }
    internal fun submitGnssMeasurementUpdates(data: GnssMeasurementEvent) {
        
        appendBounded("gnss", gnssMeasurementDataCapture, data)
        if (LiveMonitor.enabled) {
            // Measurement events are stamped with the current wall clock instead of a time taken
            // from the event, so the live view shows arrival time.
            val now = System.currentTimeMillis()
            val sats = data.satellites
            // This is the mean C/N0 across the event's satellites: 30, 40 and 50 dB-Hz give 40.0.
            // An empty list yields 0.0 instead of 0.0 / 0, which would be NaN.
            val meanCn0 = if (sats.isEmpty()) 0.0 else sats.sumOf { it.cn0DbHz } / sats.size
            LiveMonitor.record("gnss", meanCn0, now)
            // Devices view: one row per satellite, intensity = C/N₀ (dB-Hz).
            for (s in sats) {
                val constellation = gnssConstellationName(s.constellation)
                // The id joins the constellation label and the svid, for example GPS-12, because
                // svid numbers repeat across constellations. rssi is C/N0 truncated to Int, so
                // 42.7 becomes 42.
                LiveMonitor.recordDevice(
                    family = "gnss",
                    id = "$constellation-${s.svid}",
                    rssi = s.cn0DbHz.toInt(),
                    name = "$constellation svid ${s.svid}",
                    lastSeenEpochMs = now,
                    attrs = mapOf(
                        "constellation" to constellation,
                        "svid" to s.svid.toString(),
                        "cn0" to "%.1f dB-Hz".format(s.cn0DbHz),
                    )
                )
            }
        }
    }

    /**
     * Maps the android.location.GnssStatus constellation constants to short labels. Any other
     * value, including CONSTELLATION_UNKNOWN, yields UNK.
     */
    private fun gnssConstellationName(constellation: Int) = when (constellation) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"; GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_GLONASS -> "GLO"; GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_BEIDOU -> "BDS"; GnssStatus.CONSTELLATION_GALILEO -> "GAL"
        GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
        else -> "UNK"
    }
    internal fun submitGnssStatusUpdates(data: GnssStatusEvent) {
        
        appendBounded("gnssStatus", gnssStatusDataCapture, data)
        // Uses the family gnssStatus, so these satellite rows stay separate from the measurement
        // rows even when the ids match. It also adds elevation and the used-in-fix flag.
        if (LiveMonitor.enabled) {
            val now = System.currentTimeMillis()
            val sats = data.satellites
            val meanCn0 = if (sats.isEmpty()) 0.0 else sats.sumOf { it.cn0DbHz } / sats.size
            LiveMonitor.record("gnssStatus", meanCn0, now)
            // Devices view: one row per satellite.
            for (s in sats) {
                val constellation = gnssConstellationName(s.constellation)
                LiveMonitor.recordDevice(
                    family = "gnssStatus",
                    id = "$constellation-${s.svid}",
                    rssi = s.cn0DbHz.toInt(),
                    name = "$constellation svid ${s.svid}",
                    lastSeenEpochMs = now,
                    attrs = mapOf(
                        "constellation" to constellation,
                        "svid" to s.svid.toString(),
                        "cn0" to "%.1f dB-Hz".format(s.cn0DbHz),
                        "elev" to "%.0f°".format(s.elevationDegrees),
                        "usedInFix" to s.usedInFix.toString(),
                    )
                )
            }
        }
    }
    internal fun submitGnssNavUpdates(data: GnssNavigationMessage) {
        // The LiveMonitor tick is recorded before the duplicate check, so a duplicate message
        // still counts as activity in the live view.
        LiveMonitor.record("gnssNav", 1.0, System.currentTimeMillis())
        synchronized(gnssNavDataCapture) {
            // Skip exact duplicates; keep at most maxGnssNavBufferSize messages.
            if (!gnssNavDataCapture.contains(data)) {
                gnssNavDataCapture.add(data)
                // The buffer adds first, then trims. With 200 messages stored, the 201st raises
                // the size to 201 and the oldest, at index 0, is removed, leaving exactly 200.
                // Duplicates never reach this branch.
                if (gnssNavDataCapture.size > maxGnssNavBufferSize) {
                    gnssNavDataCapture.removeAt(0) // Remove oldest
                }
            }
        }
    }

    internal fun submitGnssEphemerisUpdates(data: GpsEphemerisProto) {
        LiveMonitor.record("gnssEphemeris", 1.0, System.currentTimeMillis())
        synchronized(gnssEphemerisDataCapture) {
            // A record that matches both prn and iodc replaces the stored one in place and keeps
            // its position. A new iodc for the same prn is appended as a separate entry. Because
            // each snapshot clears this buffer, replacement only applies within one tick.
            val index = gnssEphemerisDataCapture.indexOfFirst { it.prn == data.prn && it.iodc == data.iodc }
            if (index >= 0) {
                gnssEphemerisDataCapture[index] = data
            } else {
                gnssEphemerisDataCapture.add(data)
            }
        }
    }

    fun submitGnssSatellitePositionUpdates(data: SatellitePositionVelocity) {
        LiveMonitor.record("gnssSatPos", 1.0, System.currentTimeMillis())
        synchronized(gnssSatellitePositionDataCapture) {
            // Keyed by svid alone, so within a tick the latest position reported for each svid is
            // the one kept.
            val index = gnssSatellitePositionDataCapture.indexOfFirst { it.svid == data.svid }
            if (index >= 0) {
                gnssSatellitePositionDataCapture[index] = data
            } else {
                gnssSatellitePositionDataCapture.add(data)
            }
        }
    }
    
    // --- Buffer Management Logic ---------------------------------------------------------
    
    fun clearDataBuffers() {
        // Each buffer is cleared under its own lock, one after another, so the clear is not atomic
        // across streams: a sample that arrives mid-call can survive in a buffer that was cleared
        // earlier. Decimator state and diagnostic counters are left untouched.
        SDKLogger.d("DataManager", "Clearing data buffers")
        synchronized(altitudeDataCapture) { altitudeDataCapture.clear() }
        synchronized(locationDataCapture) { locationDataCapture.clear() }
        synchronized(headingDataCapture) { headingDataCapture.clear() }
        synchronized(wifiDataCapture) { wifiDataCapture.clear() }
        synchronized(wifiRttDataCapture) { wifiRttDataCapture.clear() }
        synchronized(bleDataCapture) { bleDataCapture.clear() }
        synchronized(gnssMeasurementDataCapture) { gnssMeasurementDataCapture.clear() }
        synchronized(gnssStatusDataCapture) { gnssStatusDataCapture.clear() }
        synchronized(gnssNavDataCapture) { gnssNavDataCapture.clear() }
        synchronized(gnssEphemerisDataCapture) { gnssEphemerisDataCapture.clear() }
        synchronized(gnssSatellitePositionDataCapture) { gnssSatellitePositionDataCapture.clear() }

        synchronized(accelCapture) { accelCapture.clear() }
        synchronized(gyroCapture) { gyroCapture.clear() }
        synchronized(magCapture) { magCapture.clear() }
        synchronized(accelUncalibratedCapture) { accelUncalibratedCapture.clear() }
        synchronized(gyroUncalibratedCapture) { gyroUncalibratedCapture.clear() }
        synchronized(magUncalibratedCapture) { magUncalibratedCapture.clear() }
        synchronized(rotationVectorCapture) { rotationVectorCapture.clear() }
        synchronized(gameRotationVectorCapture) { gameRotationVectorCapture.clear() }
        synchronized(geomagneticRotationVectorCapture) { geomagneticRotationVectorCapture.clear() }
        synchronized(gravityCapture) { gravityCapture.clear() }
        synchronized(linearAccelCapture) { linearAccelCapture.clear() }
        synchronized(proximityCapture) { proximityCapture.clear() }
        synchronized(stepCounterCapture) { stepCounterCapture.clear() }
        synchronized(stepDetectorCapture) { stepDetectorCapture.clear() }
        synchronized(significantMotionCapture) { significantMotionCapture.clear() }
        synchronized(ambientTemperatureCapture) { ambientTemperatureCapture.clear() }
        synchronized(lightCapture) { lightCapture.clear() }
        synchronized(pressureCapture) { pressureCapture.clear() }
        synchronized(relativeHumidityCapture) { relativeHumidityCapture.clear() }
    }
    
    // --- Periodic upload (Coroutines) ----------------------------------------------------
    
    @SuppressLint("MissingPermission")
    fun startUploadTimer() {
        SDKLogger.d("DataManager", "DorsaVel.DataManager.startUploadTimer()")
        
        // Cancel any existing upload job first
        cancelUploadTimer()
        // A FlushWorker stop that cancelUploadTimer scheduled before this count skips itself.
        uploadTimerStarts.incrementAndGet()
        // Restart the FlushWorker so a prior stop() (from cancelUploadTimer) doesn't
        // leave the queue dormant for the new session; failures are ignored.
        try {
            // Brings the worker back up even if a previous cancel's background stop has already
            // run. Any throw from start() is swallowed, and the timer starts regardless.
            flushWorker.start()
        } catch (e: Throwable) {}

        // Open a CSV session folder for this timer window. No-op unless CSV mode is on.
        openCsvSessionIfNeeded()

        // Each start builds a new scope with its own SupervisorJob, so the loop has no parent and
        // uploadJob is its only handle. Dispatchers.IO carries the disk and network work of each
        // tick.
        uploadJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                // Heartbeat: prove the loop is alive and show diagnostics for drops.
                val hb = diagUploadTicks.incrementAndGet()
                // networkOrNull avoids touching the lateinit field before it has been assigned
                // while the heartbeat text is built.
                val activeDest = networkOrNull()?.let { "${it.activeDeliveries.size} keys=${it.activeDeliveries.keys}" } ?: "network-not-init"
                // Only streams that have overflowed appear, largest count first, for example
                // accel=120,gyro=40.
                val overflowByStreamStr = diagOverflowByStream.entries
                    .filter { it.value.get() > 0L }
                    .sortedByDescending { it.value.get() }
                    .joinToString(",") { "${it.key}=${it.value.get()}" }
                // The string, including the pendingBatchStore.count() call, is built before
                // SDKLogger.d is invoked, so that count query runs on every tick whatever the log
                // level.
                SDKLogger.d("DataManager", "HEARTBEAT tick=$hb intervalS=$uploadIntervalSeconds | submitted accel=${diagAccelAdded.get()} gyro=${diagGyroAdded.get()} loc=${diagLocAdded.get()} | gated accel=${diagAccelGated.get()} gyro=${diagGyroGated.get()} | activeDeliveries=$activeDest | pendingOnDisk=${pendingBatchStore.count()} | emptySnapshots=${diagEmptySnapshots.get()} queued=${diagBatchesQueued.get()} droppedNoDest=${diagDroppedNoDest.get()} droppedOverflow=${diagDroppedOverflow.get()} overflow{$overflowByStreamStr} | CSVmode=${CSVMode.enabled}")
                SDKLogger.i("DataManager", "Upload timer loop active. Starting batch upload.")
                try {
                    SDKLogger.d("DataManager", "Calling uploadDataBatch...")
                    // Each tick's work runs inside the optional partial wake lock, which keeps the
                    // CPU running while the screen is off. uploadDataBatch both enqueues and, when
                    // due, drains.
                    withUploadWakeLock { uploadDataBatch() }
                    SDKLogger.d("DataManager", "uploadDataBatch completed.")

                } catch (e: CancellationException) {
                    SDKLogger.i("DataManager", "Upload timer coroutine cancelled during uploadDataBatch.")
                    // This catch must stay before catch Exception. On the JVM, coroutine
                    // cancellation throws java.util.concurrent.CancellationException, which is an
                    // Exception subclass, so the generic handler would otherwise log it and keep
                    // looping.
                    throw e // Re-throw cancellation exception
                } catch (e: Exception) {
                    // Any other failure is logged, and the loop carries on to the delay, so one
                    // failed tick does not stop later uploads.
                    SDKLogger.e("DataManager", "Exception during uploadDataBatch execution: ${e.message}", e)
                }
                
                // Check active state *after* try-catch for exceptions
                if(isActive) {
                     SDKLogger.d("DataManager", "Delaying for ${uploadIntervalSeconds} seconds...")
                     // Read fresh on every iteration. applyConfig also restarts the loop, so a new
                     // interval applies from the next tick either way.
                     val millis = TimeUnit.SECONDS.toMillis(uploadIntervalSeconds)
                     try {
                         delay(millis)
                     } catch (e: CancellationException) {
                         SDKLogger.i("DataManager", "Upload timer coroutine cancelled during delay.")
                         throw e // Re-throw cancellation
                     }
                     SDKLogger.d("DataManager", "Delay finished. Continuing loop.")
                } else {
                    SDKLogger.i("DataManager", "Coroutine became inactive after upload attempt. Exiting loop.")
                }
            }
            SDKLogger.i("DataManager", "Upload timer coroutine loop finished. isActive=${isActive}")
        }
         SDKLogger.d("DataManager", "Upload job started: ${uploadJob?.isCompleted}") // Should print isCompleted=false
    }
    
    fun cancelUploadTimer() {
        SDKLogger.d("DataManager", "DorsaVel.DataManager.cancelUploadTimer( )")
        // Cancellation is cooperative. An upload in progress stops at its next suspension point,
        // and the finally block in withUploadWakeLock still releases the lock.
        uploadJob?.cancel()
        uploadJob = null
        // Close the CSV session directory for this completed window (timer stop).
        // No-op when there is no open session / CSV mode is off.
        closeCsvSession(export = true)
        // Stop the FlushWorker in the background unless it is still processing its cache,
        // has cached requests left to send, or a newer upload timer runs with it.
        val timerStarts = uploadTimerStarts.get()
        // Worked example: the cancel reads count 3. If startUploadTimer runs before this coroutine
        // checks and raises the count to 4, the check fails and the worker is left running. If the
        // start lands between stop() and the re-check, the worker is started again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The worker is also kept while it is processing its cache or still holds cached
                // requests, so this stop does not cut off sends that are still queued.
                if (uploadTimerStarts.get() == timerStarts && !flushWorker.isProcessingCache() && !flushWorker.hasCachedRequests()) {
                    flushWorker.stop()
                    // A timer that started during the stop found the worker still running.
                    if (uploadTimerStarts.get() != timerStarts) flushWorker.start()
                    else SDKLogger.i("DataManager", "FlushWorker stopped (no session, no cached requests)")
                }
            } catch (e: Throwable) {}
        }
    }

    // --- CSV write path ----------------------------------------------------------------------------
    // Streams a drained BatchData to per-stream CSV files. Each stream is only
    // written when its list is non-empty; the header is emitted exactly once per
    // file (when the file does not yet exist), so appends accumulate across ticks.
    // A stream that never produced a sample leaves no file.

    /**
     * Write every populated stream of [batch] into the session [dir]. Invoked
     * in place of the network upload when [CSVMode.enabled] is true.
     */
    private fun writeBatchToCSV(batch: BatchData, dir: File) {
        // Each stream maps to a fixed file name in the session folder. A write failure is logged
        // inside appendToFile and does not stop the remaining streams from being written.
        if (batch.altitude.isNotEmpty())              appendAltitude(batch.altitude, File(dir, "altitude.csv"))
        if (batch.location.isNotEmpty())              appendLocation(batch.location, File(dir, "location.csv"))
        if (batch.wifi.isNotEmpty())                  appendWifi(batch.wifi, File(dir, "wifi.csv"))
        if (batch.wifiRtt.isNotEmpty())               appendWifiRtt(batch.wifiRtt, File(dir, "wifi_rtt.csv"))
        if (batch.ble.isNotEmpty())                   appendBle(batch.ble, File(dir, "ble.csv"))
        if (batch.gnssStatus.isNotEmpty())            appendGnssStatus(batch.gnssStatus, File(dir, "gnss_status.csv"))
        if (batch.gnssMeasurement.isNotEmpty())       appendGnssMeasurement(batch.gnssMeasurement, File(dir, "gnss_measurement.csv"))
        if (batch.gnssNavMessage.isNotEmpty())        appendGnssNav(batch.gnssNavMessage, File(dir, "gnss_nav.csv"))
        if (batch.gnssEphemeris.isNotEmpty())         appendGnssEphemeris(batch.gnssEphemeris, File(dir, "gnss_ephemeris.csv"))
        if (batch.gnssSatellitePosition.isNotEmpty()) appendGnssSatellitePosition(batch.gnssSatellitePosition, File(dir, "gnss_satellite_position.csv"))
        if (batch.accel.isNotEmpty())                  appendAccel(batch.accel, File(dir, "accel.csv"))
        if (batch.gyro.isNotEmpty())                   appendGyro(batch.gyro, File(dir, "gyro.csv"))
        if (batch.mag.isNotEmpty())                    appendMag(batch.mag, File(dir, "mag.csv"))
        if (batch.accelUncalibrated.isNotEmpty())      appendAccelUncalibrated(batch.accelUncalibrated, File(dir, "accel_uncalibrated.csv"))
        if (batch.gyroUncalibrated.isNotEmpty())       appendGyroUncalibrated(batch.gyroUncalibrated, File(dir, "gyro_uncalibrated.csv"))
        if (batch.magUncalibrated.isNotEmpty())        appendMagUncalibrated(batch.magUncalibrated, File(dir, "mag_uncalibrated.csv"))
        if (batch.rotationVector.isNotEmpty())         appendRotationVector(batch.rotationVector, File(dir, "rotation_vector.csv"))
        if (batch.gameRotationVector.isNotEmpty())     appendGameRotationVector(batch.gameRotationVector, File(dir, "game_rotation_vector.csv"))
        if (batch.geomagneticRotationVector.isNotEmpty()) appendGeomagneticRotationVector(batch.geomagneticRotationVector, File(dir, "geomagnetic_rotation_vector.csv"))
        if (batch.gravity.isNotEmpty())                appendGravity(batch.gravity, File(dir, "gravity.csv"))
        if (batch.linearAccel.isNotEmpty())            appendLinearAccel(batch.linearAccel, File(dir, "linear_accel.csv"))
        if (batch.proximity.isNotEmpty())              appendProximity(batch.proximity, File(dir, "proximity.csv"))
        if (batch.stepCounter.isNotEmpty())            appendStepCounter(batch.stepCounter, File(dir, "step_counter.csv"))
        if (batch.stepDetector.isNotEmpty())           appendStepDetector(batch.stepDetector, File(dir, "step_detector.csv"))
        if (batch.significantMotion.isNotEmpty())      appendSignificantMotion(batch.significantMotion, File(dir, "significant_motion.csv"))
        if (batch.ambientTemperature.isNotEmpty())     appendAmbientTemperature(batch.ambientTemperature, File(dir, "ambient_temperature.csv"))
        if (batch.light.isNotEmpty())                  appendLight(batch.light, File(dir, "light.csv"))
        if (batch.pressure.isNotEmpty())               appendPressure(batch.pressure, File(dir, "pressure.csv"))
        if (batch.relativeHumidity.isNotEmpty())       appendRelativeHumidity(batch.relativeHumidity, File(dir, "relative_humidity.csv"))
    }

    /**
     * Append one event row to the session folder's `events.csv` (CSV export mode only;
     * a no-op otherwise). The event is written as soon as a session folder is open, so it
     * does not wait for the next data tick. If no session folder is open the event is
     * dropped with a warning.
     */
    internal fun recordEventToCSV(eventName: String, clientSessionId: String, timestamp: Double) {
        // Checked before taking the lock, so the usual non-CSV path returns without synchronizing.
        if (!CSVMode.enabled) return
        // Only the directory reference is read under csvLock. The append itself happens outside
        // the lock.
        val dir = synchronized(csvLock) { csvSessionDir } ?: run {
            // CSV mode on but the session folder isn't open: surface it instead of
            // silently losing the event.
            SDKLogger.w("DataManager", "CSV: no open session directory — dropping event '$eventName' for $clientSessionId")
            return
        }
        appendEvent(eventName, clientSessionId, timestamp, File(dir, "events.csv"))
    }

    private fun appendEvent(eventName: String, clientSessionId: String, timestamp: Double, file: File) {
        // The deliveryId column carries the clientSessionId.
        val header = "timestamp,monotonicTimestamp,wallClockTimestamp,deliveryId,event\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        // Each row carries three clocks. The first is the timestamp supplied with the event. The
        // second is seconds since boot from elapsedRealtimeNanos, which keeps counting through
        // deep sleep and ignores wall-clock changes; for example 1234567890 ns becomes 1.23456789.
        // The third is wall-clock seconds at write time.
        sb.append(csvDouble(timestamp)).append(',')
            .append(csvDouble(SystemClock.elapsedRealtimeNanos() / 1e9)).append(',')
            .append(csvDouble(System.currentTimeMillis() / 1000.0)).append(',')
            .append(csvField(clientSessionId)).append(',')
            .append(csvField(eventName)).append('\n')
        appendToFile(file, sb.toString())
        SDKLogger.i("DataManager", "CSV: events.csv <- '$eventName' ($clientSessionId)")
    }

    private fun appendAltitude(rows: List<AltitudeData>, file: File) {
        val header = "timestamp,relativeAltitude,pressure\n"
        // The builder is only pre-sized for the header and grows as rows are added.
        val sb = StringBuilder(if (file.exists()) 0 else header.length)
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.timestamp)).append(',')
                .append(csvDouble(r.relativeAltitude)).append(',')
                .append(csvDouble(r.pressure)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendLocation(rows: List<LocationData>, file: File) {
        // Columns follow the header order. The fields accuracy and bearing are written under
        // horizontalAccuracy and course, and verticalAccuracyMeters is written under
        // verticalAccuracy.
        val header = "timestamp,latitude,longitude,altitude,horizontalAccuracy,verticalAccuracy,speed,speedAccuracy,course,courseAccuracy\n"
        val sb = StringBuilder(if (file.exists()) 0 else header.length)
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.timestamp)).append(',')
                .append(csvDouble(r.latitude)).append(',')
                .append(csvDouble(r.longitude)).append(',')
                .append(csvDouble(r.altitude)).append(',')
                .append(csvFloat(r.accuracy)).append(',')
                .append(csvFloat(r.verticalAccuracyMeters)).append(',')
                .append(csvFloat(r.speed)).append(',')
                .append(csvFloat(r.speedAccuracyMetersPerSecond)).append(',')
                .append(csvFloat(r.bearing)).append(',')
                .append(csvFloat(r.bearingAccuracyDegrees)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    // Flatten scan results: one row per (scan, access point).
    private fun appendWifi(rows: List<WifiScanEvent>, file: File) {
        val header = "scanTimestamp,scanDurationMs,isSuccessful,totalApsFound,deviceWifiEnabled," +
            "bssid,ssid,rssi,frequency,capabilities,channelWidth,centerFreq0,centerFreq1," +
            "is80211mcResponder,apTimestamp,isPasspointNetwork,operatorFriendlyName,venueName,level\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        // Scan-level fields repeat on every AP row. A scan with no results writes no row, so a
        // file first created by such a batch holds only its header.
        for (ev in rows) {
            for (ap in ev.scanResults) {
                // Null operator and venue names become empty strings, which csvField returns as an
                // empty field.
                val opName = ap.operatorFriendlyName ?: ""
                val venueName = ap.venueName ?: ""
                // Numbers and booleans are appended raw, since they contain no commas or quotes.
                // Only strings go through csvField.
                sb.append(ev.scanTimestamp).append(',')
                    .append(ev.scanDurationMs).append(',')
                    .append(ev.isSuccessful).append(',')
                    .append(ev.totalApsFound).append(',')
                    .append(ev.deviceWifiEnabled).append(',')
                    .append(csvField(ap.bssid)).append(',')
                    .append(csvField(ap.ssid)).append(',')
                    .append(ap.rssi).append(',')
                    .append(ap.frequency).append(',')
                    .append(csvField(ap.capabilities)).append(',')
                    .append(ap.channelWidth).append(',')
                    .append(ap.centerFreq0).append(',')
                    .append(ap.centerFreq1).append(',')
                    .append(ap.is80211mcResponder).append(',')
                    .append(ap.timestamp).append(',')
                    .append(ap.isPasspointNetwork).append(',')
                    .append(csvField(opName)).append(',')
                    .append(csvField(venueName)).append(',')
                    .append(ap.level).append('\n')
            }
        }
        appendToFile(file, sb.toString())
    }

    private fun appendWifiRtt(rows: List<WifiRttEvent>, file: File) {
        val header = "requestTimestamp,bssid,status,distanceMm,distanceStdDevMm,rssi," +
            "numAttemptedMeasurements,numSuccessfulMeasurements,rangingTimestampMs\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (ev in rows) {
            for (r in ev.results) {
                // Nullable ranging fields go through csvNullable, so a missing value leaves an
                // empty column instead of the text null.
                sb.append(ev.requestTimestamp).append(',')
                    .append(csvField(r.bssid)).append(',')
                    .append(r.status).append(',')
                    .append(csvNullable(r.distanceMm)).append(',')
                    .append(csvNullable(r.distanceStdDevMm)).append(',')
                    .append(csvNullable(r.rssi)).append(',')
                    .append(csvNullable(r.numAttemptedMeasurements)).append(',')
                    .append(csvNullable(r.numSuccessfulMeasurements)).append(',')
                    .append(csvNullable(r.rangingTimestampMs)).append('\n')
            }
        }
        appendToFile(file, sb.toString())
    }

    private fun appendBle(rows: List<BleScanData>, file: File) {
        val header = "wallClockTimestamp,monotonicTimestamp,deviceId,name,rssi,txPower," +
            "serviceUuids,manufacturerData,isConnectable\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.monotonicTimestamp)).append(',')
                .append(csvField(r.deviceId)).append(',')
                .append(csvField(r.name ?: "")).append(',')
                .append(r.rssi).append(',')
                .append(csvNullable(r.txPower)).append(',')
                .append(csvField(r.serviceUuids)).append(',')
                .append(csvField(r.manufacturerData ?: "")).append(',')
                .append(r.isConnectable).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    // Flatten satellites: one row per (event, satellite).
    private fun appendGnssStatus(rows: List<GnssStatusEvent>, file: File) {
        val header = "event_timestamp,event_wallClockTimestamp,svid,constellation,cn0DbHz," +
            "elevationDegrees,azimuthDegrees,hasEphemeris,hasAlmanac,usedInFix,carrier_freq\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (ev in rows) {
            // A status event with no satellites writes no rows.
            for (s in ev.satellites) {
                sb.append(ev.timestamp).append(',')
                    .append(csvDouble(ev.wallClockTimestamp)).append(',')
                    .append(s.svid).append(',')
                    .append(s.constellation).append(',')
                    .append(csvDouble(s.cn0DbHz)).append(',')
                    .append(csvDouble(s.elevationDegrees)).append(',')
                    .append(csvDouble(s.azimuthDegrees)).append(',')
                    .append(s.hasEphemeris).append(',')
                    .append(s.hasAlmanac).append(',')
                    .append(s.usedInFix).append(',')
                    .append(csvNullable(s.carrier_freq)).append('\n')
            }
        }
        appendToFile(file, sb.toString())
    }

    // Flatten satellites: one row per (event, satellite), clock inlined on each row.
    private fun appendGnssMeasurement(rows: List<GnssMeasurementEvent>, file: File) {
        val header = "event_timestamp,is_full_tracking," +
            "clock_time_nanos,clock_wall_clock_timestamp,clock_full_bias_nanos,clock_bias_nanos," +
            "clock_drift_nanos_per_sec,clock_hw_discontinuity_count,clock_gps_week,clock_gps_time_of_week," +
            "clock_elapsed_realtime_nanos,clock_leap_second," +
            "svid,constellation,state,time_offset_nanos,received_sv_time_nanos," +
            "received_sv_time_uncertainty_nanos,cn0_db_hz,baseband_cn0_db_hz," +
            "pseudorange_rate,pseudorange_rate_uncertainty,accumulated_delta_range," +
            "accumulated_delta_range_state,accumulated_delta_range_uncertainty," +
            "carrier_frequency_hz,carrier_phase,carrier_phase_uncertainty,code_type,code_phase," +
            "pseudorange_meters,pseudorange_uncertainty_meters," +
            "sat_pos_x,sat_pos_y,sat_pos_z,sat_vel_x,sat_vel_y,sat_vel_z,sat_clock_bias,sat_clock_drift," +
            "full_inter_signal_bias_nanos,full_inter_signal_bias_uncertainty_nanos," +
            "sat_inter_signal_bias_nanos,sat_inter_signal_bias_uncertainty_nanos," +
            "multipath_indicator,snr_in_db\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (ev in rows) {
            // The clock block is read once per event and repeated on every satellite row, so each
            // row can be used on its own without a join.
            val clk = ev.clock
            for (m in ev.satellites) {
                val codeType = m.codeType ?: ""
                // satellitePositionECEF and satelliteVelocityECEF may be null. The ?. accesses
                // below then leave all three coordinate columns empty.
                val satPos = m.satellitePositionECEF
                val satVel = m.satelliteVelocityECEF
                sb.append(ev.timestamp).append(',')
                    .append(csvNullable(ev.isFullTracking)).append(',')
                    .append(clk.timeNanos).append(',')
                    .append(csvDouble(clk.wallClockTimestamp)).append(',')
                    .append(csvNullable(clk.fullBiasNanos)).append(',')
                    .append(csvNullable(clk.biasNanos)).append(',')
                    .append(csvNullable(clk.driftNanosPerSecond)).append(',')
                    .append(clk.hardwareClockDiscontinuityCount).append(',')
                    .append(csvNullable(clk.gpsWeek)).append(',')
                    .append(csvNullable(clk.gpsTimeOfWeek)).append(',')
                    .append(csvNullable(clk.elapsedRealtimeNanos)).append(',')
                    .append(csvNullable(clk.leapSecond)).append(',')
                    .append(m.svid).append(',')
                    .append(m.constellation).append(',')
                    .append(m.state).append(',')
                    .append(csvDouble(m.timeOffsetNanos)).append(',')
                    .append(m.receivedSvTimeNanos).append(',')
                    .append(m.receivedSvTimeUncertaintyNanos).append(',')
                    .append(csvDouble(m.cn0DbHz)).append(',')
                    .append(csvNullable(m.basebandCn0DbHz)).append(',')
                    .append(csvDouble(m.pseudorangeRateMetersPerSecond)).append(',')
                    .append(csvDouble(m.pseudorangeRateUncertaintyMetersPerSecond)).append(',')
                    .append(csvDouble(m.accumulatedDeltaRangeMeters)).append(',')
                    .append(m.accumulatedDeltaRangeState).append(',')
                    .append(csvNullable(m.accumulatedDeltaRangeUncertaintyMeters)).append(',')
                    .append(csvNullable(m.carrierFrequencyHz)).append(',')
                    .append(csvNullable(m.carrierPhase)).append(',')
                    .append(csvNullable(m.carrierPhaseUncertainty)).append(',')
                    .append(csvField(codeType)).append(',')
                    .append(csvNullable(m.codePhase)).append(',')
                    .append(csvNullable(m.pseudorangeMeters)).append(',')
                    .append(csvNullable(m.pseudorangeUncertaintyMeters)).append(',')
                    .append(csvNullable(satPos?.x)).append(',')
                    .append(csvNullable(satPos?.y)).append(',')
                    .append(csvNullable(satPos?.z)).append(',')
                    .append(csvNullable(satVel?.x)).append(',')
                    .append(csvNullable(satVel?.y)).append(',')
                    .append(csvNullable(satVel?.z)).append(',')
                    .append(csvNullable(m.satelliteClockBias)).append(',')
                    .append(csvNullable(m.satelliteClockDrift)).append(',')
                    .append(csvNullable(m.fullInterSignalBiasNanos)).append(',')
                    .append(csvNullable(m.fullInterSignalBiasUncertaintyNanos)).append(',')
                    .append(csvNullable(m.satelliteInterSignalBiasNanos)).append(',')
                    .append(csvNullable(m.satelliteInterSignalBiasUncertaintyNanos)).append(',')
                    .append(csvNullable(m.multipathIndicator)).append(',')
                    .append(csvNullable(m.snrInDb)).append('\n')
            }
        }
        appendToFile(file, sb.toString())
    }

    // One row per nav message; the raw bytes are hex-encoded into one column.
    private fun appendGnssNav(rows: List<GnssNavigationMessage>, file: File) {
        val header = "timestamp,wallClockTimestamp,type,svid,status,messageId,submessageId,rawDataHex\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (n in rows) {
            // Bytes become space-separated two-digit hex: bytes 0x0A and 0xFF give 0a ff. The
            // column contains no commas, so it needs no quoting.
            val hex = n.data.joinToString(" ") { b -> "%02x".format(b) }
            sb.append(n.timestamp).append(',')
                .append(csvDouble(n.wallClockTimestamp)).append(',')
                .append(n.type).append(',')
                .append(n.svid).append(',')
                .append(n.status).append(',')
                .append(n.messageId).append(',')
                .append(n.submessageId).append(',')
                .append(hex).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGnssEphemeris(rows: List<GpsEphemerisProto>, file: File) {
        val header = "prn,week,toe,toc,rootOfA,e,i0,omega0,omega,m0,deltaN,iDot,omegaDot," +
            "crc,crs,cuc,cus,cic,cis,af0,af1,af2,tgd,iodc,iode,svHealth,svAccuracyM\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (e in rows) {
            // Integer fields (prn, week, iodc, iode, svHealth) are appended raw. The orbital and
            // clock terms go through csvDouble, so very small values print in plain decimal
            // instead of E-notation.
            sb.append(e.prn).append(',').append(e.week).append(',')
                .append(csvDouble(e.toe)).append(',').append(csvDouble(e.toc)).append(',')
                .append(csvDouble(e.rootOfA)).append(',').append(csvDouble(e.e)).append(',')
                .append(csvDouble(e.i0)).append(',').append(csvDouble(e.omega0)).append(',')
                .append(csvDouble(e.omega)).append(',').append(csvDouble(e.m0)).append(',')
                .append(csvDouble(e.deltaN)).append(',').append(csvDouble(e.iDot)).append(',')
                .append(csvDouble(e.omegaDot)).append(',').append(csvDouble(e.crc)).append(',')
                .append(csvDouble(e.crs)).append(',').append(csvDouble(e.cuc)).append(',')
                .append(csvDouble(e.cus)).append(',').append(csvDouble(e.cic)).append(',')
                .append(csvDouble(e.cis)).append(',').append(csvDouble(e.af0)).append(',')
                .append(csvDouble(e.af1)).append(',').append(csvDouble(e.af2)).append(',')
                .append(csvDouble(e.tgd)).append(',').append(e.iodc).append(',')
                .append(e.iode).append(',').append(e.svHealth).append(',')
                .append(csvDouble(e.svAccuracyM)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGnssSatellitePosition(rows: List<SatellitePositionVelocity>, file: File) {
        val header = "svid,position_x,position_y,position_z,velocity_x,velocity_y,velocity_z," +
            "clockBias,clockDrift\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (s in rows) {
            // One row per satellite record. Because the buffer keeps one record per svid within a
            // tick, each tick adds at most one row per svid.
            sb.append(s.svid).append(',')
                .append(csvDouble(s.positionECEF.x)).append(',')
                .append(csvDouble(s.positionECEF.y)).append(',')
                .append(csvDouble(s.positionECEF.z)).append(',')
                .append(csvDouble(s.velocityECEF.x)).append(',')
                .append(csvDouble(s.velocityECEF.y)).append(',')
                .append(csvDouble(s.velocityECEF.z)).append(',')
                .append(csvDouble(s.clockBias)).append(',')
                .append(csvDouble(s.clockDrift)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendAccel(rows: List<AccelData>, file: File) {
        // The accel, gyro, mag, gravity and linear-acceleration files share this five-column
        // layout, with both timestamps rendered through csvDouble.
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGyro(rows: List<GyroData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendMag(rows: List<MagData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendAccelUncalibrated(rows: List<AccelUncalibratedData>, file: File) {
        // The uncalibrated files add three columns after x, y and z: bias for accel and mag, drift
        // for gyro.
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,biasX,biasY,biasZ\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.biasX)).append(',')
                .append(csvDouble(r.biasY)).append(',')
                .append(csvDouble(r.biasZ)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGyroUncalibrated(rows: List<GyroUncalibratedData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,driftX,driftY,driftZ\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.driftX)).append(',')
                .append(csvDouble(r.driftY)).append(',')
                .append(csvDouble(r.driftZ)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendMagUncalibrated(rows: List<MagUncalibratedData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,biasX,biasY,biasZ\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.biasX)).append(',')
                .append(csvDouble(r.biasY)).append(',')
                .append(csvDouble(r.biasZ)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendRotationVector(rows: List<RotationVectorData>, file: File) {
        // The rotation-vector files carry the quaternion's scalar component w after x, y and z.
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,w\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.w)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGameRotationVector(rows: List<GameRotationVectorData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,w\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.w)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGeomagneticRotationVector(rows: List<GeomagneticRotationVectorData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z,w\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append(',')
                .append(csvDouble(r.w)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendGravity(rows: List<GravityData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendLinearAccel(rows: List<LinearAccelData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,x,y,z\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.x)).append(',')
                .append(csvDouble(r.y)).append(',')
                .append(csvDouble(r.z)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendProximity(rows: List<ProximityData>, file: File) {
        // near is written raw as true or false, next to the measured distance.
        val header = "sensorTimestamp,wallClockTimestamp,near,distance\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(r.near).append(',')
                .append(csvDouble(r.distance)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendStepCounter(rows: List<StepCounterData>, file: File) {
        // count is written raw as an integer, not through csvDouble.
        val header = "sensorTimestamp,wallClockTimestamp,count\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(r.count).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendStepDetector(rows: List<StepDetectorData>, file: File) {
        // Event-only sensor: each row holds just the two timestamps of one detection.
        val header = "sensorTimestamp,wallClockTimestamp\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendSignificantMotion(rows: List<SignificantMotionData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendAmbientTemperature(rows: List<AmbientTemperatureData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,temperatureC\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.temperatureC)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendLight(rows: List<LightData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,lux\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.lux)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendPressure(rows: List<PressureData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,pressureHpa\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.pressureHpa)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    private fun appendRelativeHumidity(rows: List<RelativeHumidityData>, file: File) {
        val header = "sensorTimestamp,wallClockTimestamp,humidityPercent\n"
        val sb = StringBuilder()
        if (!file.exists()) sb.append(header)
        for (r in rows) {
            sb.append(csvDouble(r.sensorTimestamp)).append(',')
                .append(csvDouble(r.wallClockTimestamp)).append(',')
                .append(csvDouble(r.humidityPercent)).append('\n')
        }
        appendToFile(file, sb.toString())
    }

    // --- CSV field escaping / number rendering -----------------------------------------------------

    /** Quote a field only when it contains a delimiter, quote, or line break. */
    private fun csvField(s: String): String {
        // Empty input returns early. A field is quoted only when it contains a comma, a double
        // quote, CR or LF, and inner quotes are doubled, so say "hi", now becomes "say ""hi"",
        // now".
        if (s.isEmpty()) return ""
        val needsQuote = s.indexOfAny(charArrayOf(',', '"', '\n', '\r')) >= 0
        if (!needsQuote) return s
        return "\"" + s.replace("\"", "\"\"") + "\""
    }

    /** Render a Double as a full-precision plain-decimal token (no sci-notation). */
    private fun csvDouble(d: Double): String {
        // NaN and infinities become empty fields. They would otherwise print as NaN or Infinity,
        // and BigDecimal cannot parse them.
        if (d.isNaN() || d.isInfinite()) return ""
        // Double.toString switches to E-notation below 1e-3 and from 1e7 upward. This rewrites
        // 1.0E-5 as 0.000010 and 1.23E7 as 12300000, while 12.5 passes through unchanged.
        val s = d.toString()
        return if (
            s.indexOf('E') >= 0 ||
            s.indexOf('e') >= 0
        ) {
            BigDecimal(s).toPlainString()
        } else {
            s
        }
    }

    /** Render a Float as a full-precision plain-decimal token (no sci-notation). */
    private fun csvFloat(f: Float): String {
        if (f.isNaN() || f.isInfinite()) return ""
        // Parsing the Float's own string keeps its short form: 0.1f renders as 0.1, whereas
        // widening it to Double first would print 0.10000000149011612.
        val s = f.toString()
        return if (
            s.indexOf('E') >= 0 ||
            s.indexOf('e') >= 0
        ) {
            BigDecimal(s).toPlainString()
        } else {
            s
        }
    }

    /** Render a boxed nullable value; null becomes an empty field. */
    private fun csvNullable(v: Any?): String = when (v) {
        // Boxed Double and Float values go through the plain-decimal renderers. Int, Long, Boolean
        // and any other type use toString().
        null -> ""
        is Double -> csvDouble(v)
        is Float -> csvFloat(v)
        else -> v.toString()
    }

    /** Append [text] to [file], creating it if absent; failures are logged, not thrown. */
    private fun appendToFile(file: File, text: String) {
        // An empty string returns before the file is opened, so no empty file is created.
        if (text.isEmpty()) return
        try {
            // Opening in append mode creates the file if it is missing, and use closes the writer
            // even when write throws. FileWriter uses the platform default charset, which is UTF-8
            // on Android.
            FileWriter(file, /* append = */ true).use { it.write(text) }
        } catch (e: Exception) {
            SDKLogger.e("DataManager", "CSV: append to ${file.name} failed: ${e.message}", e)
        }
    }

    // --- Final flush / cleanup ---------------------------------------------------------------------
    
    suspend fun uploadRemainingData() {
        SDKLogger.d("DataManager", "DorsaVel.DataManager.uploadRemainingData( ) - Uploading final batch.")
        // Try final upload, but continue to clear caches even if it fails
        try {
            // forceDrain makes shouldDrainNow return true, so the queue is drained in this call
            // whatever the drain window. In CSV mode the batch is written and the drain is
            // skipped.
            uploadDataBatch(forceDrain = true)
            // Clearing after the upload discards anything that arrived while the final batch was
            // being prepared. On failure the buffers are cleared anyway, and the exception is
            // rethrown to the caller.
            clearDataBuffers()
        } catch (e: Exception) {
            SDKLogger.e("DataManager", "Final uploadDataBatch FAILED: ${e.message}")
            clearDataBuffers() // Still clear, even if the final upload failed
            throw e
        }
    }
    
    // --- Snapshot Logic ----------------------------------------------------------------------

    private fun snapshotInMemoryBuffers(): BatchData? {
        // Each copy-and-clear runs inside that buffer's own lock, so a sample ends up in at most
        // one snapshot. Different streams are captured at slightly different moments, not as a
        // single atomic cut.
        val altitude = synchronized(altitudeDataCapture) { altitudeDataCapture.toList().also { altitudeDataCapture.clear() } }
        val location = synchronized(locationDataCapture) { locationDataCapture.toList().also { locationDataCapture.clear() } }
        
        val wifi = synchronized(wifiDataCapture) { wifiDataCapture.toList().also { wifiDataCapture.clear() } }
        val wifiRtt = synchronized(wifiRttDataCapture) { wifiRttDataCapture.toList().also { wifiRttDataCapture.clear() } }
        val ble = synchronized(bleDataCapture) { bleDataCapture.toList().also { bleDataCapture.clear() } }
        val gnssMeas = synchronized(gnssMeasurementDataCapture) { gnssMeasurementDataCapture.toList().also { gnssMeasurementDataCapture.clear() } }
        val gnssStat = synchronized(gnssStatusDataCapture) { gnssStatusDataCapture.toList().also { gnssStatusDataCapture.clear() } }
        val gnssNav = synchronized(gnssNavDataCapture) { gnssNavDataCapture.toList().also { gnssNavDataCapture.clear() } }
        val gnssEph = synchronized(gnssEphemerisDataCapture) { gnssEphemerisDataCapture.toList().also { gnssEphemerisDataCapture.clear() } }
        val gnssPos = synchronized(gnssSatellitePositionDataCapture) { gnssSatellitePositionDataCapture.toList().also { gnssSatellitePositionDataCapture.clear() } }
        
        val accel = synchronized(accelCapture) { accelCapture.toList().also { accelCapture.clear() } }
        val gyro = synchronized(gyroCapture) { gyroCapture.toList().also { gyroCapture.clear() } }
        val mag = synchronized(magCapture) { magCapture.toList().also { magCapture.clear() } }
        val accelUncal = synchronized(accelUncalibratedCapture) { accelUncalibratedCapture.toList().also { accelUncalibratedCapture.clear() } }
        val gyroUncal = synchronized(gyroUncalibratedCapture) { gyroUncalibratedCapture.toList().also { gyroUncalibratedCapture.clear() } }
        val magUncal = synchronized(magUncalibratedCapture) { magUncalibratedCapture.toList().also { magUncalibratedCapture.clear() } }
        val rotVec = synchronized(rotationVectorCapture) { rotationVectorCapture.toList().also { rotationVectorCapture.clear() } }
        val gameRotVec = synchronized(gameRotationVectorCapture) { gameRotationVectorCapture.toList().also { gameRotationVectorCapture.clear() } }
        val geoRotVec = synchronized(geomagneticRotationVectorCapture) { geomagneticRotationVectorCapture.toList().also { geomagneticRotationVectorCapture.clear() } }
        val gravity = synchronized(gravityCapture) { gravityCapture.toList().also { gravityCapture.clear() } }
        val linAccel = synchronized(linearAccelCapture) { linearAccelCapture.toList().also { linearAccelCapture.clear() } }
        val prox = synchronized(proximityCapture) { proximityCapture.toList().also { proximityCapture.clear() } }
        val stepC = synchronized(stepCounterCapture) { stepCounterCapture.toList().also { stepCounterCapture.clear() } }
        val stepD = synchronized(stepDetectorCapture) { stepDetectorCapture.toList().also { stepDetectorCapture.clear() } }
        val sigM = synchronized(significantMotionCapture) { significantMotionCapture.toList().also { significantMotionCapture.clear() } }
        val temp = synchronized(ambientTemperatureCapture) { ambientTemperatureCapture.toList().also { ambientTemperatureCapture.clear() } }
        val light = synchronized(lightCapture) { lightCapture.toList().also { lightCapture.clear() } }
        val pressure = synchronized(pressureCapture) { pressureCapture.toList().also { pressureCapture.clear() } }
        val humidity = synchronized(relativeHumidityCapture) { relativeHumidityCapture.toList().also { relativeHumidityCapture.clear() } }
        
        // The sum only decides between null and a batch. A null return makes uploadDataBatch skip
        // encoding and count an empty snapshot.
        val totalCount = altitude.size + location.size +
            wifi.size + wifiRtt.size + ble.size + 
            gnssMeas.size + gnssStat.size + gnssNav.size + gnssEph.size + gnssPos.size +
            accel.size + gyro.size + mag.size + 
            accelUncal.size + gyroUncal.size + magUncal.size +
            rotVec.size + gameRotVec.size + geoRotVec.size + gravity.size + linAccel.size +
            prox.size + stepC.size + stepD.size + sigM.size + temp.size + light.size +
            pressure.size + humidity.size
            
        if (totalCount == 0) return null
        
        return BatchData(
            altitude = altitude,
            location = location,
            wifi = wifi,
            wifiRtt = wifiRtt,
            ble = ble,
            gnssStatus = gnssStat,
            gnssMeasurement = gnssMeas,
            gnssNavMessage = gnssNav,
            gnssEphemeris = gnssEph,
            gnssSatellitePosition = gnssPos,
            accel = accel,
            gyro = gyro,
            mag = mag,
            accelUncalibrated = accelUncal,
            gyroUncalibrated = gyroUncal,
            magUncalibrated = magUncal,
            rotationVector = rotVec,
            gameRotationVector = gameRotVec,
            geomagneticRotationVector = geoRotVec,
            gravity = gravity,
            linearAccel = linAccel,
            proximity = prox,
            stepCounter = stepC,
            stepDetector = stepD,
            significantMotion = sigM,
            ambientTemperature = temp,
            light = light,
            pressure = pressure,
            relativeHumidity = humidity
        )
    }
    
    /**
     * Optional wake-lock scope around a single upload tick. Held only when the
     * persistent wake lock is off and a positive timeout is configured; the timeout
     * bounds how long it can stay held. Best-effort and failure-safe.
     */
    private suspend fun withUploadWakeLock(block: suspend () -> Unit) {
        // Read on every tick, so changes to holdWakeLock or to the timeout apply from the next
        // tick.
        val cfg = ConfigManager.current.misc
        // No lock is taken when holdWakeLock is set or the timeout is zero or negative. With a
        // 30000 ms timeout, the lock is released automatically after 30 s even if the upload
        // hangs.
        val lock = if (cfg.holdWakeLock || cfg.uploadWakeLockTimeoutMs <= 0L) null
            else uploadWakeLock
        // Any failure to acquire is swallowed, and the block still runs, only without a lock.
        try { lock?.acquire(cfg.uploadWakeLockTimeoutMs) } catch (e: Throwable) {}
        try { block() } finally {
            // The isHeld check skips release when the timed acquire has already lapsed. Releasing
            // in finally also covers cancellation and exceptions thrown by the block.
            try { if (lock?.isHeld == true) lock.release() } catch (e: Throwable) {}
        }
    }

    /**
     * Collect one tick's snapshot (or, in CSV mode, write it to disk), and — in upload mode —
     * durably enqueue it to the on-disk [pendingBatchStore], then let the drain step flush a
     * bounded number of queued batches. The destructive [snapshotInMemoryBuffers] runs exactly
     * once here and the result is either a persisted disk row, a fallback live send, or a
     * logged drop.
     */
    internal suspend fun uploadDataBatch(forceDrain: Boolean = false) {
        SDKLogger.d("DataManager", "DorsaVel.DataManager.uploadDataBatch( )")

        // The snapshot is taken before the CSV check, so the buffers are emptied in both modes. In
        // CSV mode with no open session folder, the drained batch is not written anywhere.
        val batch = snapshotInMemoryBuffers()
        if (batch == null) {
            // No samples buffered this tick: nothing to ship.
            diagEmptySnapshots.incrementAndGet()
            SDKLogger.d("DataManager", "uploadDataBatch: snapshot EMPTY — nothing buffered this tick (sensors not firing, or all streams gated off by motion config)")
        } else {
            SDKLogger.d("DataManager", "uploadDataBatch: snapshot sizes accel=${batch.accel.size} gyro=${batch.gyro.size} loc=${batch.location.size} mag=${batch.mag.size} gameRot=${batch.gameRotationVector.size} grav=${batch.gravity.size} linAccel=${batch.linearAccel.size}")
        }

        // CSV export mode: write the drained batch to the session folder, then return.
        // No network upload, no pending/retry queue — local files only.
        if (CSVMode.enabled) {
            // CSV ticks return before the prune counter and the drain, so the on-disk queue is
            // neither pruned nor drained while CSV mode is on.
            if (batch != null) {
                val dir = synchronized(csvLock) { csvSessionDir }
                if (dir != null) writeBatchToCSV(batch, dir)
            }
            return
        }

        // UPLOAD MODE — durable path.
        if (batch != null) {
            // Encode + compress to the exact wire blob (null = no active deliveries/destination).
            val prepared = network.prepareDataPushBody(batch)
            // A null here means there is no destination. The snapshot has already been cleared, so
            // those samples are gone and are only counted in diagDroppedNoDest.
            if (prepared == null) {
                diagDroppedNoDest.incrementAndGet()
                SDKLogger.w("DataManager", "Dropping batch — no active deliveries / no destination (prepareDataPushBody returned null).")
            } else {
                // body holds the compressed wire bytes and rawSize the size before compression.
                // format is stored with the row, and the drain reads it back to send the blob with
                // the same encoding.
                val (body, rawSize, format) = prepared

                // Debug payload dump: write the exact encoded bytes of this batch plus a
                // manifest line. Only when a dump directory is configured.
                DebugCollectionConfig.dumpPayloadsDir?.let { dumpDir ->
                    try {
                        val d = File(dumpDir)
                        // The result of mkdirs is ignored. If the folder cannot be created,
                        // writeBytes throws and the catch below logs the failure.
                        d.mkdirs()
                        val i = dumpPayloadIndex.getAndIncrement()
                        File(d, "payload_$i.txt").writeBytes(body)
                        // Each manifest line pairs the payload file with fixed method, route and
                        // encoding text and with that payload's compressed and uncompressed sizes.
                        File(d, "manifest.txt").appendText(
                            "payload_$i.txt\tmethod=PATCH\troute=/v1/session/android?compressed=true\tformat=$format\tcontentEncoding=deflate\tcompressedBytes=${body.size}\tuncompressedBytes=$rawSize\n"
                        )
                        SDKLogger.i("DataManager", "DUMP payload_$i.txt bytes=${body.size} format=$format")
                    } catch (e: Exception) {
                        SDKLogger.e("DataManager", "payload dump failed: ${e.message}")
                    }
                }

                // Persist the encoded blob with a stable idempotency key; the row stays queued
                // until it is sent, permanently rejected, or dead-lettered by the drain step.
                val idempotencyKey = UUID.randomUUID().toString()
                // The key is generated once per batch and stored with the row, so every retry of
                // this batch sends the same key. The fallback live send below reuses it as well.
                val rowid = pendingBatchStore.insert(body, rawSize, idempotencyKey, format)
                // A negative rowid signals that the insert failed. Only a successful insert is
                // counted as queued.
                if (rowid >= 0) {
                    diagBatchesQueued.incrementAndGet()
                    SDKLogger.d("DataManager", "Batch queued to disk rowid=$rowid format=$format bytes=${body.size} (origSize=$rawSize)")
                }
                if (rowid < 0) {
                    // Disk write failed. Fall back to a best-effort live send so this tick's
                    // data isn't lost outright.
                    SDKLogger.e("DataManager", "PendingBatchStore.insert failed; falling back to live dataPush")
                    // dataPush receives the decoded batch, not the prepared blob. If it fails, the
                    // error is logged, and this method does not try the batch again.
                    try { network.dataPush(batch, idempotencyKey) }
                    catch (e: Exception) { SDKLogger.e("DataManager", "fallback dataPush failed: ${e.message}", e) }
                }
            }
        }

        // Bound the on-disk queue: every 30th tick, prune rows past the configured
        // size/age/count limits.
        if (pruneTickCounter++ % 30 == 0) {
            // pruneTickCounter starts at 0 and is incremented after the comparison, so pruning
            // runs on upload ticks 0, 30, 60 and so on: the first tick after creation, then every
            // 30th.
            val c = ConfigManager.current.misc
            pendingBatchStore.pruneIfNeeded(c.pendingBatchesMaxBytes, c.pendingBatchesMaxAgeMs, c.pendingBatchesMaxCount)
        }

        // Drain only when due (see shouldDrainNow); otherwise the batch just stays queued.
        if (!shouldDrainNow(forceDrain)) return

        // Runs in the same coroutine as the enqueue above, so this tick's own batch is already on
        // disk when the drain looks for due rows.
        drainPendingBatches()

    }

    /**
     * Whether this tick should drain the on-disk queue: always when forced or when the
     * drain interval is no longer than the upload interval; otherwise when the jittered
     * drain delay has elapsed or the queue holds at least maxBatchesDrainedPerTick batches.
     */
    private fun shouldDrainNow(force: Boolean): Boolean {
        if (force) return true
        val c = ConfigManager.current.misc
        // At or below the enqueue cadence there is no slack to coalesce into: drain every tick.
        if (c.drainIntervalSeconds <= uploadIntervalSeconds) return true
        // Example: drainIntervalSeconds is 60 and the upload interval is 10 s. After a drain picks
        // a 54000 ms delay, the next five ticks skip draining, and the tick at about 60 s drains.
        val due = SystemClock.elapsedRealtime() - lastDrainElapsedMs >= nextDrainDelayMs
        if (due) return true
        // Force the drain when the queue is backing up so the disk queue stays bounded.
        return pendingBatchStore.count() >= c.maxBatchesDrainedPerTick
    }

    /**
     * Drain up to [com.dorsavel.sdks.tracking.internal.MiscConfiguration.maxBatchesDrainedPerTick]
     * oldest-first rows that are due, enforcing retry/drop/backoff policy from [ConfigManager]:
     *  - Success            → delete row.
     *  - NonRetryableFailure→ delete row (will not ever succeed).
     *  - RetryableFailure   → without a response, defer without counting a retry; with a
     *                          server response, increment retryCount and delete the row when it
     *                          reaches maxBatchRetries (dead-letter), otherwise reschedule with
     *                          Retry-After or capped, jittered exponential backoff.
     * Stops once the per-tick budget is used or no row is due.
     */
    private suspend fun drainPendingBatches() {
        // Record when this drain started and pick the next delay (±20% jitter around the window
        // so multiple devices don't retry in lockstep).
        val c0 = ConfigManager.current.misc
        // Worked example: drainIntervalSeconds 60 gives windowMs 60000, and the 0.8 to 1.2 factor
        // picks a next delay between 48000 and 72000 ms.
        val windowMs = c0.drainIntervalSeconds * 1000L
        // The timer is reset before the offline check, so an offline tick still waits a full
        // jittered window before the next regular drain attempt, unless the queue backs up first.
        lastDrainElapsedMs = SystemClock.elapsedRealtime()
        nextDrainDelayMs = (windowMs * (0.8 + 0.4 * ThreadLocalRandom.current().nextDouble())).toLong()

        var sent = 0
        var dropped = 0
        var deferred = 0
        val c = ConfigManager.current.misc
        // Each bound has a floor: at least one row per pass, at least one allowed retry, a base
        // delay of at least 1 ms, and a cap no smaller than the base.
        val perTickBudget = c.maxBatchesDrainedPerTick.coerceAtLeast(1)
        val maxRetries = c.maxBatchRetries.coerceAtLeast(1)
        val baseMs = c.retryBaseDelayMs.coerceAtLeast(1L)
        val maxMs = c.retryMaxDelayMs.coerceAtLeast(baseMs)

        // Offline fast-exit: skip the whole pass while there is nowhere to send. Pending
        // batches stay durable on disk for a later tick.
        if (!network.isConnected()) {
            SDKLogger.d("DataManager", "drain skipped: offline (queued=${pendingBatchStore.count()})")
            return
        }

        // Each of the three handled outcomes increments exactly one of these counters, so a budget
        // of 5 ends the pass after five rows, whatever their outcomes.
        while (sent + dropped + deferred < perTickBudget) {
            val now = System.currentTimeMillis()
            // peekOldest receives the current time. A null result ends the pass before the budget
            // is spent.
            val row = pendingBatchStore.peekOldest(now) ?: break

            val result = try {
                // The stored blob and format are sent exactly as persisted. Nothing is re-encoded,
                // so the row's idempotency key always accompanies the same bytes.
                network.sendPreparedDataPush(row.blob, row.idempotencyKey, row.format)
            } catch (e: Exception) {
                // A throw from the send is treated as a retryable failure without a response,
                // so the row is deferred without counting a retry.
                SDKLogger.w("DataManager", "drain throw on rowid=${row.rowid}: ${e.message}")
                PreparedPushResult(FlushAttemptResult.RetryableFailure)
            }

            when (result.result) {
                FlushAttemptResult.Success -> {
                    // The row is deleted only after Success. A crash between the send and the
                    // delete therefore resends the row on a later drain, carrying the same
                    // idempotency key.
                    pendingBatchStore.delete(row.rowid)
                    sent++
                }
                FlushAttemptResult.NonRetryableFailure -> {
                    SDKLogger.w("DataManager", "Permanently dropping pending batch rowid=${row.rowid} (4xx)")
                    pendingBatchStore.delete(row.rowid)
                    dropped++
                }
                FlushAttemptResult.RetryableFailure -> {
                    if (!result.hadResponse) {
                        // No HTTP response: a transport failure, not evidence the server failed to
                        // process this batch. Defer it for a jittered beat WITHOUT touching
                        // retryCount, so an outage can't burn the dead-letter budget.
                        val jitter = (Random.nextDouble() * baseMs).toLong()
                        // With baseMs 1000 the deferral falls between 1000 and 2000 ms, cut down
                        // to maxMs if that is lower.
                        val backoffMs = (baseMs + jitter).coerceAtMost(maxMs)
                        pendingBatchStore.deferWithoutRetry(row.rowid, now + backoffMs)
                        deferred++
                        SDKLogger.i("DataManager", "Transport failure rowid=${row.rowid} (no response); deferring ~${backoffMs}ms WITHOUT retry-count (transient). queued=${pendingBatchStore.count()}")
                    } else {
                        // The server responded with a retryable error: count it, dead-letter when
                        // the budget is spent, else back off (honoring a server Retry-After if
                        // present, else jittered exponential).
                        val nextRetry = row.retryCount + 1
                        // Example with maxRetries 5: a row read with retryCount 4 gives nextRetry
                        // 5 and is deleted. Rows with lower counts are rescheduled.
                        if (nextRetry >= maxRetries) {
                            SDKLogger.w("DataManager", "Dead-lettering pending batch rowid=${row.rowid} after $nextRetry server-error responses")
                            pendingBatchStore.delete(row.rowid)
                            dropped++
                        } else {
                            // Exponential step: baseMs 1000 and retryCount 3 give 1000 shl 3 =
                            // 8000 ms, capped at maxMs. Clamping the shift at 20 keeps the product
                            // far from Long overflow for ordinary base delays.
                            val expDelay = (baseMs shl row.retryCount.coerceIn(0, 20)).coerceAtMost(maxMs)
                            // Full jitter: the delay is drawn uniformly from 0 to expDelay, so an
                            // 8000 ms step becomes any value from 0 to 8000.
                            val jitter = (Random.nextDouble() * expDelay).toLong()
                            // A server Retry-After, when present, replaces the jittered delay
                            // outright and is not capped by maxMs. Negative values are clamped to
                            // 0.
                            val backoffMs = (result.retryAfterMs ?: jitter).coerceAtLeast(0L)
                            // The next attempt time is absolute epoch milliseconds, now plus the
                            // backoff, on the same clock as the now passed to peekOldest.
                            pendingBatchStore.markRetry(row.rowid, now + backoffMs)
                            deferred++
                            SDKLogger.i("DataManager", "Server-error rowid=${row.rowid}; deferring ~${backoffMs}ms (retry $nextRetry/$maxRetries). queued=${pendingBatchStore.count()}")
                        }
                    }
                }
                else -> {}
            }
        }
        // A pass that handled no rows, for example because none was due, logs nothing.
        if (sent + dropped + deferred > 0) {
            SDKLogger.i("DataManager", "Drain tick complete: sent=$sent dropped=$dropped deferred=$deferred remaining=${pendingBatchStore.count()}")
        }
    }

    companion object {
        /**
         * Used until applyConfig sets the configured interval.
         */
        private const val DEFAULT_UPLOAD_INTERVAL_SECONDS = 10L
    }
}
