/*
 * Collects raw GNSS measurements, navigation messages, GPS fixes and satellite status through
 * Android's LocationManager, and turns each into an SDK record. All four callbacks are registered
 * with SensorCallbackThread.handler, so they run on that thread. Measurements, navigation messages
 * and fixes go to the DataManager reached through DataHolder; satellite status goes only to a
 * gnss_status.csv file in the CSV session directory. startCollection opens that file and then
 * posts the registration to the handler, while stopCollection clears the started flag, unregisters
 * everything and closes the file. The config is read again on each callback, and fileLock
 * serializes access to statusWriter between threads.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.dorsavel.sdks.tracking.CSVMode
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.GnssConfiguration
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale

/**
 * Manages GNSS raw measurement, navigation message, location collection,
 * and GNSS status collection.
 */
class GnssManager(private val context: Context, private var config: GnssConfiguration) {

    /**
     * Resolved once when the manager is built, and every register and unregister call below uses
     * this same instance, so unregistration targets the objects that were registered.
     */
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Serializes access to statusWriter between the status callback, which runs on the sensor
     * callback thread, and the file open and close done from the threads that call startCollection
     * and stopCollection.
     */
    private val fileLock = Any()

    // File writers for GNSS status CSV
    private var statusWriter: BufferedWriter? = null

    // Requesting GPS location updates keeps the GNSS engine running so raw
    // measurements are delivered. Locations are only submitted when the
    // config asks for it.
    private val locationListener = object : LocationListener {
        // The flag is read on every fix, so turning submitLocations off through applyConfig stops
        // submission at the next fix while the request stays active. Errors are logged and
        // swallowed so they never reach the looper.
        override fun onLocationChanged(location: Location) {
            try {
                if (config.submitLocations) {
                    submitLocationUpdate(location)
                }
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Error in location callback: ${e.message}", e)
            }
        }
        // Provider changes are not tracked; the listener exists so that GPS updates stay
        // requested.
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Counts received measurement events so the logs show whether raw
    // measurements are actually flowing.
    private var measurementEventCount = 0

    private val measurementCallback = object : GnssMeasurementsEvent.Callback() {
        override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
            try {
                // The counter is incremented before the check, so the first event is #1. Events 1,
                // 30, 60, 90 and so on are logged; event 45 gives 45 % 30 = 15 and stays silent.
                // registerCallbacks resets the count to zero.
                measurementEventCount++
                if (measurementEventCount == 1 || measurementEventCount % 30 == 0) {
                    SDKLogger.i(TAG, "GNSS raw measurements event #$measurementEventCount (${event.measurements.size} satellites)")
                }
                // The callback can stay registered after applyConfig turns collectMeasurements
                // off. Events are then still counted and logged but are not forwarded.
                if (config.collectMeasurements) {
                    submitMeasurementEvent(event)
                }
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Error in GNSS measurements callback: ${e.message}", e)
            }
        }

        // Maps the platform status code to a readable label for the log. A code outside the four
        // known ones keeps its raw number, as in "UNKNOWN(9)".
        override fun onStatusChanged(status: Int) {
            val statusName = when (status) {
                GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> "NOT_SUPPORTED (device won't deliver raw measurements)"
                GnssMeasurementsEvent.Callback.STATUS_READY -> "READY"
                GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED -> "LOCATION_DISABLED"
                GnssMeasurementsEvent.Callback.STATUS_NOT_ALLOWED -> "NOT_ALLOWED"
                else -> "UNKNOWN($status)"
            }
            SDKLogger.i(TAG, "GNSS raw measurements onStatusChanged: $statusName")
        }
    }

    /**
     * Follows the same pattern as the measurement callback: the flag is checked at delivery, and
     * errors are logged without rethrowing.
     */
    private val navigationMessageCallback = object : android.location.GnssNavigationMessage.Callback() {
        override fun onGnssNavigationMessageReceived(message: android.location.GnssNavigationMessage) {
            try {
                if (config.collectNavigationMessages) {
                    submitNavigationMessage(message)
                }
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Error in GNSS navigation message callback: ${e.message}", e)
            }
        }
    }

    /**
     * This callback only feeds the CSV file, and registerCallbacks registers it only in CSV mode.
     * Started, stopped and first-fix events are ignored.
     */
    private val statusCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            try {
                logStatus(status)
            } catch (e: Exception) {
                SDKLogger.e(TAG, "Error in GNSS status callback: ${e.message}", e)
            }
        }
        override fun onStarted() {}
        override fun onStopped() {}
        override fun onFirstFix(ttff: Int) {}
    }

    /**
     * Access to [DataManager] via the singleton [DataHolder].
     * Returns null if it can't be obtained — forward calls are safely skipped.
     */
    private val dataManager: DataManager?
        get() = try {
            // The getter runs again on each access, so each submit looks up DataHolder afresh. If
            // the lookup throws, it logs a warning and returns null, and the ?. at the call site
            // then drops that one record.
            DataHolder.getInstance(context).dataManager
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Could not get DataManager: ${e.message}")
            null
        }

    /** Guards against double-start. */
    @Volatile
    private var isStarted = false

    /** Whether the GNSS callbacks are currently registered with LocationManager. */
    @Volatile
    internal var debugCallbacksRegistered = false

    /**
     * The file is opened at once on the caller's thread, but callbacks are registered later, when
     * the posted block runs on the sensor callback thread.
     */
    fun startCollection() {
        if (isStarted) {
            Log.d(TAG, "GNSS collection already started; ignoring duplicate startCollection()")
            return
        }
        // The flag is set before posting so that a stopCollection arriving before the posted block
        // runs is seen by the check inside it.
        isStarted = true
        try {
            // Opening the writer before registering means it already exists when the first status
            // callback arrives. With CSV mode off it stays null, and logStatus writes nothing.
            initializeLogFiles()
            // Register the GNSS callbacks on the sensor callback thread.
            SensorCallbackThread.handler.post {
                // A stop that came before this ran has already unregistered; registering now would
                // leave the callbacks on for good.
                if (!isStarted) return@post
                registerCallbacks()
                Log.d(TAG, "GNSS collection started")
            }
        } catch (e: Exception) {
            // If this catch runs, isStarted stays true, so further startCollection calls are
            // ignored until stopCollection clears the flag.
            Log.e(TAG, "Failed to start GNSS collection", e)
        }
    }

    /**
     * Clearing the flag first makes any still-pending posted registration return without
     * registering. This can be called without a prior start, because each unregister call guards
     * itself.
     */
    fun stopCollection() {
        isStarted = false
        try {
            unregisterCallbacks()
            closeLogFiles()
            Log.d(TAG, "GNSS collection stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop GNSS collection", e)
        }
    }

    /**
     * Re-registers the GNSS callbacks if collection is enabled and started.
     */
    fun retryCallbackRegistration() {
        // The retry proceeds only when the current config is enabled and collection is running, so
        // a retry after stopCollection does not bring the callbacks back.
        if (!config.enabled || !isStarted) {
            Log.d(TAG, "retryCallbackRegistration skipped (enabled=${config.enabled}, started=$isStarted)")
            return
        }
        Log.d(TAG, "Retrying callback registration")
        // Unregistering first avoids duplicate registrations. Registering again applies the
        // current config flags, so this is how applyConfig changes which callbacks are active.
        // Both calls run on the caller's thread rather than being posted.
        unregisterCallbacks()
        registerCallbacks()
    }

    /** Swaps the GNSS config at runtime without re-instantiating. */
    fun applyConfig(config: GnssConfiguration) {
        // Only the reference is replaced. Callbacks read it at delivery time, so the submit flags
        // apply at once, while the set of registered callbacks changes only at the next
        // registerCallbacks.
        this.config = config
        Log.d(TAG, "GNSS config updated: enabled=${config.enabled}, measurements=${config.collectMeasurements}, nav=${config.collectNavigationMessages}, status=${config.collectStatus}")
    }

    private fun initializeLogFiles() {
        synchronized(fileLock) {
            try {
                // If CSV mode is off, or there is no existing session directory, no file is
                // opened.
                if (!CSVMode.enabled) return

                val sessionDir = CSVMode.lastSessionDirectory
                    ?: return

                if (!sessionDir.exists()) return

                val statusFile = File(sessionDir, "gnss_status.csv")

                // Opening with append set to false truncates any existing gnss_status.csv, so each
                // start begins with a single header. The header's 12 column names match the 12
                // fields logStatus writes per row.
                statusWriter = BufferedWriter(FileWriter(statusFile, false))
                statusWriter?.write("timestamp,wallClockTimestamp,Svid,ConstellationType,Cn0DbHz,ElevationDegrees,AzimuthDegrees,UsedInFix,HasEphemerisData,HasAlmanacData,CarrierFrequencyHz,BasebandCn0DbHz")
                statusWriter?.newLine()
                // Flushing puts the header on disk even if no status event ever arrives.
                statusWriter?.flush()

            } catch (e: Exception) {
                // Silently fail in CSV mode
            }
        }
    }

    /**
     * No permission check happens here. A SecurityException from the measurement or navigation
     * registration lands in the outer catch and skips every registration after it.
     */
    @SuppressLint("MissingPermission")
    private fun registerCallbacks() {
        try {
            // Register GNSS measurements callback
            if (config.collectMeasurements) {
                // Resetting the count makes the throttled log start again at event #1 after each
                // registration.
                measurementEventCount = 0
                // Callbacks are delivered on the sensor callback thread.
                val registered = locationManager.registerGnssMeasurementsCallback(
                    measurementCallback,
                    SensorCallbackThread.handler
                )
                // The Boolean result is only logged. A false value does not stop the registrations
                // that follow.
                SDKLogger.i(TAG, "registerGnssMeasurementsCallback -> $registered (false = OS rejected; expect no raw measurements)")
            }

            // Register GNSS navigation message callback
            if (config.collectNavigationMessages) {
                val registered = locationManager.registerGnssNavigationMessageCallback(
                    navigationMessageCallback,
                    SensorCallbackThread.handler
                )
                SDKLogger.i(TAG, "registerGnssNavigationMessageCallback -> $registered")
            }

            // Request GPS location updates so the GNSS engine stays active
            // and the raw measurement callback above fires.
            if (config.collectLocations) {
                try {
                    // Uses a minimum interval of 1000 ms and a minimum distance of 0 m, so updates
                    // are time-driven, at most about once a second. Delivery uses the sensor
                    // callback thread's looper, the same thread as the other callbacks.
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000L,
                        0f,
                        locationListener,
                        SensorCallbackThread.handler.looper
                    )
                    SDKLogger.i(TAG, "Registered GPS_PROVIDER location updates (keeps the GNSS engine hot for raw measurements)")
                } catch (e: SecurityException) {
                    // No location permission; the measurement callback stays
                    // registered, so note why no events may arrive.
                    SDKLogger.w(TAG, "GPS_PROVIDER location updates DENIED (permission): ${e.message}" +
                        " — raw measurements may not flow")
                }
            }

            // Register GNSS status callback - ONLY in CSV mode
            if (config.collectStatus && CSVMode.enabled) {
                try {
                    // Registered only when collectStatus is set and CSV mode is on, because its
                    // sole output is the CSV file. A failure here is logged and does not affect
                    // the other callbacks.
                    locationManager.registerGnssStatusCallback(
                        statusCallback,
                        SensorCallbackThread.handler
                    )
                    SDKLogger.i(TAG, "Registered GNSS status callback (CSV mode)")
                } catch (e: Exception) {
                    SDKLogger.w(TAG, "Could not register GNSS status callback: ${e.message}")
                }
            }

        } catch (e: Exception) {
            SDKLogger.e(TAG, "Error registering GNSS callbacks: ${e.message}", e)
        }
        // This is set even when the outer catch ran, so it records that registration was
        // attempted, not that every callback succeeded.
        debugCallbacksRegistered = true
    }

    private fun unregisterCallbacks() {
        try {
            // Each callback is removed in its own try, so a failure or a callback that was never
            // registered does not skip the rest. All four are removed whichever ones the config
            // registered.
            try { locationManager.unregisterGnssMeasurementsCallback(measurementCallback) } catch (_: Exception) {}
            try { locationManager.unregisterGnssNavigationMessageCallback(navigationMessageCallback) } catch (_: Exception) {}
            try { locationManager.removeUpdates(locationListener) } catch (_: Exception) {}
            try { locationManager.unregisterGnssStatusCallback(statusCallback) } catch (_: Exception) {}
        } catch (_: Exception) {
            // Callbacks may not have been registered
        }
        // The flag is cleared after all four removals have been tried, whatever their outcome.
        debugCallbacksRegistered = false
    }

    private fun closeLogFiles() {
        synchronized(fileLock) {
            try {
                // Closing flushes any rows still buffered to the file; errors on close are
                // ignored.
                statusWriter?.close()
            } catch (_: Exception) {}
        }
    }

    private fun logStatus(status: GnssStatus) {
        synchronized(fileLock) {
            try {
                // With no writer, which is the case when CSV mode is off, the event is dropped
                // before any formatting work.
                if (statusWriter == null) return

                // One monotonic time and one wall-clock time are taken per callback and shared by
                // every satellite row, so rows from the same snapshot can be grouped. The wall
                // time is seconds with three decimals: 1234567 ms becomes "1234.567".
                val timestamp = SystemClock.elapsedRealtime()
                val wallClockTimestamp = String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0)

                // Writes one row per satellite. A snapshot with zero satellites writes no rows and
                // only flushes.
                for (i in 0 until status.satelliteCount) {
                    val line = StringBuilder()
                    line.append(timestamp).append(",")
                    line.append(wallClockTimestamp).append(",")
                    line.append(status.getSvid(i)).append(",")
                    line.append(status.getConstellationType(i)).append(",")
                    line.append(String.format(Locale.US, "%.1f", status.getCn0DbHz(i))).append(",")
                    line.append(String.format(Locale.US, "%.1f", status.getElevationDegrees(i))).append(",")
                    line.append(String.format(Locale.US, "%.1f", status.getAzimuthDegrees(i))).append(",")
                    // Boolean flags are written as 1 or 0 to keep the columns numeric.
                    line.append(if (status.usedInFix(i)) 1 else 0).append(",")
                    line.append(if (status.hasEphemerisData(i)) 1 else 0).append(",")
                    line.append(if (status.hasAlmanacData(i)) 1 else 0).append(",")

                    // API 29+ features
                    val carrierFreqHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        status.hasCarrierFrequencyHz(i)
                    ) {
                        String.format(Locale.US, "%.0f", status.getCarrierFrequencyHz(i))
                    } else ""
                    // On older API levels, or when the value is absent, an empty string still
                    // takes up its column, so every row keeps all 12 fields.
                    line.append(carrierFreqHz).append(",")

                    // API 30+ features
                    val basebandCn0 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        status.hasBasebandCn0DbHz(i)
                    ) {
                        String.format(Locale.US, "%.1f", status.getBasebandCn0DbHz(i))
                    } else ""
                    // The last field has no trailing comma, which keeps the row at exactly 12
                    // fields.
                    line.append(basebandCn0)

                    statusWriter?.write(line.toString())
                    statusWriter?.newLine()
                }
                // A single flush after all rows puts each snapshot on disk together, rather than
                // flushing row by row.
                statusWriter?.flush()

            } catch (e: Exception) {
                // Silently fail in CSV mode
            }
        }
    }

    /**
     * Maps every platform measurement in the event to a GnssSatelliteMeasurement, builds the clock
     * record, wraps both in a GnssMeasurementEvent stamped with elapsedRealtime, and hands it to
     * DataManager. Fields that need a newer API level, or that the measurement lacks, become null
     * rather than a default number.
     */
    private fun submitMeasurementEvent(event: GnssMeasurementsEvent) {
        try {
            // Convert measurements to list
            val measurements = event.measurements.map { m ->
                GnssSatelliteMeasurement(
                    svid = m.svid,
                    constellation = m.constellationType,
                    timeOffsetNanos = m.timeOffsetNanos,
                    state = m.state,
                    receivedSvTimeNanos = m.receivedSvTimeNanos,
                    receivedSvTimeUncertaintyNanos = m.receivedSvTimeUncertaintyNanos,
                    cn0DbHz = m.cn0DbHz,
                    basebandCn0DbHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && m.hasBasebandCn0DbHz()) {
                        // Here an absent or unsupported baseband C/N0 becomes null, whereas the
                        // status CSV writes an empty string for the same case.
                        m.basebandCn0DbHz
                    } else null,
                    pseudorangeRateMetersPerSecond = m.pseudorangeRateMetersPerSecond,
                    pseudorangeRateUncertaintyMetersPerSecond = m.pseudorangeRateUncertaintyMetersPerSecond,
                    accumulatedDeltaRangeMeters = m.accumulatedDeltaRangeMeters,
                    accumulatedDeltaRangeState = m.accumulatedDeltaRangeState,
                    accumulatedDeltaRangeUncertaintyMeters = m.accumulatedDeltaRangeUncertaintyMeters,
                    // API 26+ fields
                    carrierFrequencyHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m.hasCarrierFrequencyHz()) {
                        // The platform value is a float. It is widened to Double; a measurement
                        // without one gives null.
                        m.carrierFrequencyHz.toDouble()
                    } else null,
                    carrierPhase = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        m.carrierPhase
                    } else null,
                    carrierPhaseUncertainty = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        m.carrierPhaseUncertainty
                    } else null,
                    // API 29+ fields
                    codeType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        m.codeType
                    } else null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    // API 30+ fields
                    fullInterSignalBiasNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        m.hasFullInterSignalBiasNanos()) m.fullInterSignalBiasNanos else null,
                    fullInterSignalBiasUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        m.hasFullInterSignalBiasUncertaintyNanos()) m.fullInterSignalBiasUncertaintyNanos else null,
                    // API 29+ field
                    multipathIndicator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        m.multipathIndicator
                    } else null,
                    satelliteInterSignalBiasNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        m.hasSatelliteInterSignalBiasNanos()) m.satelliteInterSignalBiasNanos else null,
                    satelliteInterSignalBiasUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        m.hasSatelliteInterSignalBiasUncertaintyNanos()) m.satelliteInterSignalBiasUncertaintyNanos else null,
                    null
                )
            }

            // Create clock data
            val clockData = GnssClockMeasurement(
                timeNanos = event.clock.timeNanos,
                // Unix timestamp captured at callback time
                wallClockTimestamp = System.currentTimeMillis() / 1000.0,
                fullBiasNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.fullBiasNanos else null,
                biasNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.biasNanos else null,
                biasUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.biasUncertaintyNanos else null,
                driftNanosPerSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.driftNanosPerSecond else null,
                driftUncertaintyNanosPerSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.driftUncertaintyNanosPerSecond else null,
                hardwareClockDiscontinuityCount = event.clock.hardwareClockDiscontinuityCount,
                timeUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.timeUncertaintyNanos else null,
                elapsedRealtimeNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.elapsedRealtimeNanos else null,
                elapsedRealtimeUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.elapsedRealtimeUncertaintyNanos else null,
                leapSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) event.clock.leapSecond else null,
                referenceCarrierFreqHzForLsb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    event.clock.hasReferenceCarrierFrequencyHzForIsb()) event.clock.referenceCarrierFrequencyHzForIsb else null,
                referenceCodeForLsb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    event.clock.hasReferenceCodeTypeForIsb()) event.clock.referenceCodeTypeForIsb else null,
                referenceConstellationTypeForLsb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    event.clock.hasReferenceConstellationTypeForIsb()) event.clock.referenceConstellationTypeForIsb else null,
                gpsWeek = null,
                gpsTimeOfWeek = null
            )

            // Create event
            val measurementEvent = GnssMeasurementEvent(
                timestamp = SystemClock.elapsedRealtime(),
                clock = clockData,
                satellites = measurements,
                null,
                null
            )

            // Submit to DataManager
            dataManager?.submitGnssMeasurementUpdates(measurementEvent)

        } catch (e: Exception) {
            // Any failure while mapping or submitting drops this one event with a warning. The
            // callback then carries on with later events.
            SDKLogger.w(TAG, "Error submitting measurement: ${e.message}")
        }
    }

    private fun submitNavigationMessage(message: android.location.GnssNavigationMessage) {
        try {
            // Records two times: monotonic milliseconds from elapsedRealtime, and wall-clock
            // seconds with a millisecond fraction, e.g. 1500 ms becomes 1.5. The platform fields,
            // including the raw data payload, are passed as they are.
            val event = GnssNavigationMessage(
                timestamp = SystemClock.elapsedRealtime(),
                wallClockTimestamp = System.currentTimeMillis() / 1000.0,
                type = message.type,
                svid = message.svid,
                status = message.status,
                messageId = message.messageId,
                submessageId = message.submessageId,
                data = message.data
            )

            // If DataManager cannot be obtained, this message is dropped without a retry.
            dataManager?.submitGnssNavUpdates(event)

        } catch (e: Exception) {
            SDKLogger.w(TAG, "Error submitting nav message: ${e.message}")
        }
    }

    private fun submitLocationUpdate(location: Location) {
        try {
            location.apply {
                // On API levels below O the speed, bearing and vertical accuracies become 0f, and
                // below N elapsedRealtimeNanos becomes 0L. A fix time of 0 is replaced by the
                // current time before conversion to seconds, so 2500 ms becomes 2.5. A null
                // provider becomes "unknown".
                val locationData = LocationData(
                    latitude = latitude,
                    longitude = longitude,
                    altitude = altitude,
                    accuracy = accuracy,
                    speed = speed,
                    speedAccuracyMetersPerSecond = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) speedAccuracyMetersPerSecond else 0f,
                    bearing = bearing,
                    bearingAccuracyDegrees = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) bearingAccuracyDegrees else 0f,
                    verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) verticalAccuracyMeters else 0f,
                    timestamp = (time.takeIf { it > 0 } ?: System.currentTimeMillis()) / 1000.0,
                    elapsedRealtimeNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) elapsedRealtimeNanos else 0L,
                    provider = provider ?: "unknown",
                    isFromMockProvider = isFromMockProvider
                )

                // This call sits inside the apply block, so it is made once per fix with the
                // record just built.
                dataManager?.submitLocationUpdates(locationData)
            }
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Error submitting location: ${e.message}")
        }
    }

    companion object {
        /**
         * The tag is shared by the android.util.Log calls and the SDKLogger calls in this class.
         */
        private const val TAG = "GnssManager"
    }
}
