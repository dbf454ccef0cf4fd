/*
 * Collects readings from the phone's motion, orientation, proximity and step sensors and sends one
 * combined snapshot to the data manager about every 10 ms. Sensor callbacks only overwrite the
 * latest values or raise flags. A separate sampling coroutine reads those values, works out roll,
 * pitch and yaw from the accelerometer and magnetometer, and clears the flags on each sample.
 * startUpdates registers the sensors and starts the sampler, and stop undoes both and resets every
 * value.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.util.Log
import com.dorsavel.sdks.tracking.internal.network.Network
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Acts as the SensorEventListener for every continuous sensor it registers, and submits each
 * MotionData it builds to manager.
 */
class MotionManager(private val context: Context, private val manager: DataManager) : SensorEventListener {
    
    /**
     * Assigned only in startUpdates, so stop relies on its isStarted check to avoid touching it
     * before that.
     */
    private lateinit var sensorManager: SensorManager
    private var isStarted = false

    /**
     * Each array is replaced by a copy of the latest event's values and keeps the last reading
     * until stop zeroes it.
     */
    private var accelValues = FloatArray(3)
    private var gyroValues = FloatArray(3)
    private var magneticValues = FloatArray(3)
    private var gravityValues = FloatArray(3)
    private var linearAccelValues = FloatArray(3)
    private var proximityState: Boolean = false
    /**
     * Stays -1 until a magnetic event or an accuracy callback reports a value, and goes back to -1
     * on stop.
     */
    private var magneticAccuracy: Int = -1

    /**
     * Written only by processSensorSample when a rotation matrix can be built, so a failed sample
     * keeps the previous angles.
     */
    private var roll = 0.0
    private var pitch = 0.0
    private var yaw = 0.0
    private var heading = 0.0

    private val sensorCollectionScope = CoroutineScope(Dispatchers.IO)
    private var samplingJob: Job? = null
    /**
     * One dedicated thread, one step above normal priority, runs the sampling loop. The loop
     * busy-waits, so it keeps this thread for as long as the job runs.
     */
    private val highPriorityDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "HighPriorityThread").apply {
                priority = Thread.NORM_PRIORITY + 1
            }
        }.asCoroutineDispatcher()

    /**
     * Null until the first step counter event arrives. After that it holds the counter's running
     * total, not a count per sample.
     */
    private var stepCount: Long? = null
    // Set on the sensor threads, read and cleared in one step on the sampling thread.
    private val significantMotionDetectedSinceLastSample = AtomicBoolean(false)
    /**
     * Set by step detector events and cleared by getAndSet in processSensorSample, so one sample
     * reports true if any step occurred since the previous sample.
     */
    private val stepDetectedSinceLastSample = AtomicBoolean(false)
    private var significantMotionSensor: Sensor? = null
    private var triggerListener: TriggerEventListener? = null

    /**
     * Calling this again while running only logs, so sensors are not registered twice and a second
     * sampler is not started.
     */
    fun startUpdates() {
        Log.d("MotionManager", "DorsaVel.MotionManager.startUpdates( ${Network.sessionId} )")
        if (isStarted) return

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null for hardware the device lacks; each let block below then
        // skips registration, and that sensor's values stay at zero.
        val acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val linearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
        val stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

        val samplingRate = SensorManager.SENSOR_DELAY_FASTEST

        acc?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }
        gyro?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }
        magnetic?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }
        gravity?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }
        proximity?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }

        linearAccel?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }
        stepCounter?.let {
            sensorManager.registerListener(this, it, samplingRate)
        }

        stepDetector?.let {
            // The step detector is registered at the normal delay rather than the fastest rate,
            // because its events mark steps and do not stream readings.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        significantMotionSensor?.let {
            val sensor = it
            // The listener captures sensor locally, so re-arming still uses the right sensor if
            // the field is later cleared.
            triggerListener = object : TriggerEventListener() {
                override fun onTrigger(event: TriggerEvent?) {
                    Log.d("MotionManager", "Significant motion detected!")
                    significantMotionDetectedSinceLastSample.set(true)
                    // Trigger sensors are one-shot, so re-arm after each trigger
                    triggerListener?.let { listener ->
                        sensorManager.requestTriggerSensor(
                            listener,
                            sensor
                        )
                    }
                }
            }
            // Arms the trigger for the first time. Without this call onTrigger would never fire.
            triggerListener?.let { listener ->
                sensorManager.requestTriggerSensor(
                    listener,
                    it
                )
            }
        }

        // The sampler starts even if no sensor was found. In that case it submits snapshots made
        // of zeros and defaults.
        startFixedRateSamplingTimer()
        isStarted = true
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Stores a copy, not the event's own array, so the sampler never reads a buffer
                // the platform refills.
                accelValues = event.values.clone()
            }

            Sensor.TYPE_GYROSCOPE -> {
                gyroValues = event.values.clone()
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticValues = event.values.clone()
                magneticAccuracy = event.accuracy
            }

            Sensor.TYPE_GRAVITY -> {
                gravityValues = event.values.clone()
            }

            Sensor.TYPE_LINEAR_ACCELERATION -> {
                linearAccelValues = event.values.clone()
            }

            Sensor.TYPE_PROXIMITY -> {
                // True when the reading is below the sensor's maximum range, meaning something is
                // near. For example, with a 5 cm range a reading of 0 gives true and a reading of
                // 5 gives false.
                proximityState = event.values[0] < event.sensor.maximumRange
            }

            Sensor.TYPE_STEP_COUNTER -> {
                stepCount = event.values[0].toLong()
            }

            Sensor.TYPE_STEP_DETECTOR -> {
                Log.d("MotionManager", "Step Detector Event Value: ${event.values[0]}")
                // Only a value of exactly 1.0 counts as a step. Any other value is only logged.
                if (event.values[0] == 1.0f) {
                    Log.d("MotionManager", "Step detected via Listener!")
                    stepDetectedSinceLastSample.set(true)
                }
            }
            else -> {
                // Types this class did not register are ignored.
                return
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only the magnetometer's accuracy is tracked. Accuracy changes from other sensors are
        // dropped.
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = accuracy
        }
    }

    private fun startFixedRateSamplingTimer() {
        // Cancels any earlier loop so that two samplers never submit at the same time.
        samplingJob?.cancel()
        // Busy-waits with yield() to sample every 10 ms, resyncing when drift exceeds one interval
        samplingJob = sensorCollectionScope.launch(highPriorityDispatcher) {
            val targetIntervalNs = 10_000_000L
            var nextScheduledTimeNs = System.nanoTime()
            var firstRun = true
            // The loop never ends by itself. It stops when the job is cancelled, either through
            // the isActive check or because yield throws on a cancelled job.
            while (true) {
                // The first pass samples at once. Later passes spin until the next scheduled time.
                if (!firstRun) {
                    while (System.nanoTime() < nextScheduledTimeNs) {
                        yield()
                    }
                }
                firstRun = false
                if (!isActive) break
                val currentTimeNs = System.nanoTime()
                val latenessNs = currentTimeNs - nextScheduledTimeNs
                // Small lateness is kept, so the next slot comes sooner and the loop catches up.
                // For example, with a slot at 100 ms reached at 104 ms, the next slot stays at 110
                // ms. At 125 ms the lateness of 25 ms is over 10, so the schedule restarts from
                // 125 and the next slot is 135 ms.
                if (latenessNs > targetIntervalNs) {
                    val latenessMs = latenessNs / 1_000_000L
                    Log.w("MotionManager", ">>> Timing drift detected: $latenessMs ms")
                    nextScheduledTimeNs = currentTimeNs
                }
                processSensorSample()
                nextScheduledTimeNs += targetIntervalNs
            }
        }
    }

    private fun processSensorSample() {
        val currentTimestampMs = System.currentTimeMillis()
        // Converts to fractional seconds, for example 1500 ms becomes 1.5.
        val currentTimestampSeconds = currentTimestampMs / 1000.0

        if (accelValues.size != 0 && magneticValues.size != 0) {
            val rotationMatrix = FloatArray(9)
            val inclinationMatrix = FloatArray(9)
            // getRotationMatrix returns false when the gravity reading is unusable, for example
            // near free fall. The angles then keep their previous values.
            if (SensorManager.getRotationMatrix(
                    rotationMatrix,
                    inclinationMatrix,
                    accelValues,
                    magneticValues
                )
            ) {
                val orientation = FloatArray(3)
                // getOrientation fills azimuth, pitch and roll in radians. Each is converted to
                // degrees, so 1.5708 rad becomes about 90.
                SensorManager.getOrientation(rotationMatrix, orientation)
                yaw = Math.toDegrees(orientation[0].toDouble()) // Azimuth
                pitch = Math.toDegrees(orientation[1].toDouble())
                roll = Math.toDegrees(orientation[2].toDouble())
                heading = yaw
            }
        }

        // getAndSet reads and clears each flag in one step, so an event that arrives during this
        // sample is kept for the next one, not lost.
        val currentSignificantMotionDetected = significantMotionDetectedSinceLastSample.getAndSet(false)

        val currentStepDetected = stepDetectedSinceLastSample.getAndSet(false)

        // getOrNull with a 0.0 fallback guards against an event array shorter than three values.
        val motionData = MotionData(
            magneticFieldX = magneticValues.getOrNull(0)?.toDouble() ?: 0.0,
            magneticFieldY = magneticValues.getOrNull(1)?.toDouble() ?: 0.0,
            magneticFieldZ = magneticValues.getOrNull(2)?.toDouble() ?: 0.0,
            magneticFieldAccuracy = magneticAccuracy,
            rawAccelX = accelValues.getOrNull(0)?.toDouble() ?: 0.0,
            rawAccelY = accelValues.getOrNull(1)?.toDouble() ?: 0.0,
            rawAccelZ = accelValues.getOrNull(2)?.toDouble() ?: 0.0,
            accelX = linearAccelValues.getOrNull(0)?.toDouble() ?: 0.0,
            accelY = linearAccelValues.getOrNull(1)?.toDouble() ?: 0.0,
            accelZ = linearAccelValues.getOrNull(2)?.toDouble() ?: 0.0,
            rotationRateX = gyroValues.getOrNull(0)?.toDouble() ?: 0.0,
            rotationRateY = gyroValues.getOrNull(1)?.toDouble() ?: 0.0,
            rotationRateZ = gyroValues.getOrNull(2)?.toDouble() ?: 0.0,
            gravityX = gravityValues.getOrNull(0)?.toDouble() ?: 0.0,
            gravityY = gravityValues.getOrNull(1)?.toDouble() ?: 0.0,
            gravityZ = gravityValues.getOrNull(2)?.toDouble() ?: 0.0,
            roll = roll,
            pitch = pitch,
            yaw = yaw,
            heading = heading,
            proximityState = proximityState,
            timestamp = currentTimestampSeconds,
            stepCount = stepCount,
            significantMotionDetected = currentSignificantMotionDetected,
            stepDetected = currentStepDetected,
        )

        manager.submitMotionUpdates(motionData)
    }

    fun stop() {
        if (isStarted) {
            println("DorsaVel.MotionManager.stop( ${Network.sessionId} )")
            isStarted = false
            // Unregisters this listener from all of its continuous sensors in one call. The
            // trigger sensor has to be cancelled separately below.
            sensorManager.unregisterListener(this)

            significantMotionSensor?.let { sensor ->
                triggerListener?.let { listener ->
                    sensorManager.cancelTriggerSensor(listener, sensor)
                }
            }

            // Cancelling makes the busy loop exit at its next yield or isActive check.
            samplingJob?.cancel()
            samplingJob = null

            // The arrays are zeroed in place, so a later restart begins from zeros and not stale
            // readings.
            accelValues.fill(0f)
            magneticValues.fill(0f)
            gyroValues.fill(0f)
            gravityValues.fill(0f)
            linearAccelValues.fill(0f)
            proximityState = false
            magneticAccuracy = -1

            roll = 0.0
            pitch = 0.0
            yaw = 0.0
            heading = 0.0

            stepCount = null
            significantMotionDetectedSinceLastSample.set(false)
            // Cleared so that the next startUpdates looks the sensor up again and builds a new
            // trigger listener.
            significantMotionSensor = null // Already null if sensor wasn't found
            triggerListener = null
        }
    }
}
