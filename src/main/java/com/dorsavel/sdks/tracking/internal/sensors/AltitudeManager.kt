package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.dorsavel.sdks.tracking.internal.AltitudeConfiguration
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val LOG_TAG = "AltitudeManager"

/**
 * Pressure events only update the latest readings; a separate fixed-rate loop submits them, so
 * output rate follows samplingIntervalNs, not the event rate.
 */
class AltitudeManager(private val context: Context, private val manager: DataManager) :
    SensorEventListener {
    // Written on the sensor callback thread and by stop, read on the sampling thread.
    @Volatile private var relativeAltitude = 0.0
    @Volatile private var initialPressure: Double? = null
    @Volatile private var currentPressure = 0.0
    private var isStarted = false

    /// Sensor Manager
    private lateinit var sensorManager: SensorManager

    // MARK: - Timer Control
    private val sensorCollectionScope = CoroutineScope(Dispatchers.IO)
    private var samplingJob: Job? = null

    // Sampling period in microseconds used for sensor registration
    private var samplingRateMicros: Int = 10000 // default 100Hz (10000us)
    // Target fixed-rate sampling interval in nanoseconds (default 100Hz)
    private var samplingIntervalNs: Long = 10_000_000 // 10 ms

    /**
     * High-priority dispatcher for sensor data collection.
     * Runs on a single dedicated thread with a raised Java thread priority.
     */
    private val highPriorityDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "HighPriorityThread").apply {
            priority = Thread.NORM_PRIORITY + 1
        }
    }.asCoroutineDispatcher()

    fun startUpdates() {
        SDKLogger.d(LOG_TAG, "DorsaVel.AltitudeManager.startUpdates( )")

        // Prevents a second registration and a second sampling loop.
        if (isStarted) {
            return
        }

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

        // 1. HARDWARE REGISTRATION (Event-Driven)
        barometer?.let {
            // Register with the configured sampling period on the sensor callback thread
            sensorManager.registerListener(
                this,
                it,
                samplingRateMicros,
                SensorCallbackThread.handler
            )
        }

        // 2. SOFTWARE SAMPLING START (Fixed-Rate Thread)
        startFixedRateSamplingTimer()
        isStarted = true
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PRESSURE) {
            try {
                currentPressure = event.values[0].toDouble()

                // The first reading after start becomes the baseline, so altitude is relative to
                // where tracking began.
                if (initialPressure == null) {
                    initialPressure = currentPressure
                }

                val baseline = initialPressure?.toFloat() ?: run {
                    SDKLogger.w(LOG_TAG, "Initial pressure unavailable; skipping altitude calculation safely.")
                    return
                }
                // With the baseline as reference pressure, the result is metres above the start
                // point; the first reading yields 0.
                relativeAltitude = SensorManager.getAltitude(baseline, currentPressure.toFloat()).toDouble()

            } catch (e: Exception) {
                SDKLogger.e(LOG_TAG, "Error while processing pressure sensor update: ${e.message}", e)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Starts a fixed-rate sampling timer on the dedicated high-priority thread.
     * This keeps the sampling rate independent of sensor hardware timing.
     */
    private fun startFixedRateSamplingTimer() {
        // Ensures only one sampling loop runs.
        samplingJob?.cancel()

        samplingJob = sensorCollectionScope.launch(highPriorityDispatcher) {
            // The interval is read once, so a new rate needs a restart.
            val intervalNs = samplingIntervalNs
            var nextSampleTimeNs = System.nanoTime()

            while (isActive) {
                val currentTimeNs = System.nanoTime()

                // Catch-up logic to prevent lag if processing takes longer than the interval
                if (currentTimeNs - nextSampleTimeNs > intervalNs) {
                    nextSampleTimeNs = currentTimeNs
                }

                // Process the sample
                processSensorSample()
                nextSampleTimeNs += intervalNs

                // ---- SLEEP UNTIL NEXT SAMPLE ----
                val sleepMs = (nextSampleTimeNs - System.nanoTime()) / 1_000_000 // ns → ms

                if (sleepMs > 0) {
                    delay(sleepMs)

                }
            }
        }
    }

    /**
     * Process the latest sensor values and deliver to DataManager.
     * Called by the fixed-rate timer at deterministic intervals.
     */
    private fun processSensorSample() {
        // Wall-clock seconds with millisecond precision.
        val timestamp = System.currentTimeMillis() / 1000.0

        val data = AltitudeData(
            timestamp,
            relativeAltitude,
            currentPressure
        )

        manager.submitAltitudeUpdates(data)
    }

    fun stop() {
        if (isStarted) {
            isStarted = false
            sensorManager.unregisterListener(this)

            // Stop sampling timer
            samplingJob?.cancel()
            samplingJob = null

            initialPressure = null
            relativeAltitude = 0.0
            currentPressure = 0.0
        }
    }

    /**
     * Apply runtime sampling configuration.
     */
    fun applyConfig(config: AltitudeConfiguration) {
        // Zero or negative rates become 1 Hz.
        val hz = config.samplingHz.coerceAtLeast(1.0)
        // 50 Hz gives 20000 µs; rates above 1000 Hz stay at 1000 µs.
        samplingRateMicros = (1_000_000.0 / hz).toInt().coerceAtLeast(1000)
        samplingIntervalNs = (1_000_000_000.0 / hz).toLong().coerceAtLeast(1_000_000L) // at least 1ms
        // Restart applies the new period to both sensor registration and the running loop.
        if (isStarted) {
            stop()
            startUpdates()
        }
    }
}
