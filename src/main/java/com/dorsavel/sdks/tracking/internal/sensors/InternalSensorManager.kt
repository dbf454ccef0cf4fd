/*
 * Turns configured Android hardware sensors into typed readings and hands each one to the injected
 * DataManager. startUpdates reads the current motion configuration, starts a dedicated
 * HandlerThread, and registers this object as listener for each sensor that is both wanted and
 * present, plus a one-shot trigger listener for significant motion that re-arms itself. Each
 * SensorEvent is converted on that thread into a record carrying the sensor time and the
 * wall-clock time in seconds. stop flushes batched events with a bounded wait before unregistering
 * and quitting the thread, and applyConfig changes rate, latency and wake-up preference,
 * restarting when already running. Start, stop and reconfiguration lock on the instance, while
 * callbacks run unlocked on the sensor thread.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener2
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.MotionConfiguration
import com.dorsavel.sdks.tracking.internal.MotionFieldPolicy
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as the single SensorEventListener2 for every registered sensor, so one callback dispatches
 * on the sensor type and flush completion also arrives here.
 */
internal class InternalSensorManager(
    private val context: Context,
    private val manager: DataManager,
) : SensorEventListener2 {

    /**
     * Assigned only inside startUpdates, so stop and pick rely on a successful start having run
     * first.
     */
    private lateinit var sensorManager: SensorManager
    /**
     * Set only after the configuration checks pass, so when motion is disabled stop does nothing
     * and a later startUpdates tries again.
     */
    private var isStarted = false
    /**
     * Kept as a field so stop can cancel the trigger request made for it.
     */
    private var significantMotionSensor: Sensor? = null
    /**
     * Read from inside onTrigger to re-arm; stop nulls it so a trigger arriving afterwards does
     * not re-arm.
     */
    private var triggerListener: TriggerEventListener? = null
    /**
     * Sampling period in microseconds passed to registerListener; applyConfig recomputes it from a
     * frequency, e.g. 50 Hz gives 20000.
     */
    private var samplingRateMicros = 10_000 // 100 Hz
    /**
     * When true, pick prefers the wake-up variant, which affects only the accelerometer, gyroscope
     * and magnetometer.
     */
    private var useWakeupSensors = ConfigManager.current.motion.useWakeupSensors
    /**
     * Batching latency converted from milliseconds to microseconds and clamped into the Int range
     * registerListener takes, e.g. 200 ms gives 200000 and a negative value gives 0.
     */
    private var maxReportLatencyUs = (ConfigManager.current.motion.maxReportLatencyMs * 1_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    /**
     * Owns the looper on which registered sensor callbacks run; created on each start and quit on
     * stop.
     */
    private var sensorThread: HandlerThread? = null
    private var sensorHandler: Handler? = null
    /**
     * Never reset by stop, so the first-event diagnostic is logged once per instance, not once per
     * start.
     */
    private val diagFirstEventLogged = AtomicBoolean(false)

    /**
     * Volatile because stop writes it while holding the lock and onFlushCompleted reads it on the
     * sensor thread without locking.
     */
    @Volatile private var flushLatch: CountDownLatch? = null

    /**
     * Returns the wake-up variant when requested and available, otherwise the default sensor of
     * that type, or null when the device has neither.
     */
    private fun pick(type: Int): Sensor? =
        (if (useWakeupSensors) sensorManager.getDefaultSensor(type, true) else null)
            ?: sensorManager.getDefaultSensor(type)

    /** Diagnostic: what the hardware actually supports (wake-up availability, FIFO depth). */
    private fun logSensorCapabilities() {
        // Only these three types are reported, matching the ones pick may switch to wake-up
        // variants.
        listOf("accel" to Sensor.TYPE_ACCELEROMETER,
               "gyro" to Sensor.TYPE_GYROSCOPE,
               "mag" to Sensor.TYPE_MAGNETIC_FIELD).forEach { (name, type) ->
            val wake = sensorManager.getDefaultSensor(type, true)
            // Capabilities are printed for the wake-up sensor when one exists, else the default
            // one; with no sensor at all each field prints as null.
            val any = wake ?: sensorManager.getDefaultSensor(type)
            SDKLogger.i("InternalSensorManager", "CAP $name wakeupAvailable=${wake != null} fifoMax=${any?.fifoMaxEventCount} fifoReserved=${any?.fifoReservedEventCount} minDelayUs=${any?.minDelay} isWakeUp=${any?.isWakeUpSensor}")
        }
    }

    /**
     * Guarded by the instance lock so starts, stop and applyConfig cannot interleave their
     * registration; applyConfig reaches it while already holding the lock, which works because the
     * monitor is reentrant.
     */
    @Synchronized
    fun startUpdates() {
        SDKLogger.d("InternalSensorManager", "DorsaVel.InternalSensorManager.startUpdates()")

        // Makes repeated starts harmless; changing the rate goes through applyConfig, which stops
        // first.
        if (isStarted) {
            SDKLogger.i("InternalSensorManager", "already started, returning...")
            return
        }

        // The enabled flag and wanted fields are reread from the global configuration on every
        // start, so applyConfig's argument only affects rate, latency and wake-up choice.
        val motionConfig = ConfigManager.current.motion
        if (!motionConfig.enabled || !MotionFieldPolicy.hasAnyEnabledField(motionConfig)) {
            SDKLogger.i("InternalSensorManager", "motion disabled or no collected fields enabled; skipping sensor registration.")
            return
        }

        isStarted = true
        // Fetched here rather than in the constructor, so pick and logSensorCapabilities below
        // depend on this assignment happening first.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Dedicated thread for all IMU sensor callbacks.
        sensorThread = HandlerThread("DorsaVel-Sensors", Process.THREAD_PRIORITY_FOREGROUND).also { it.start() }
        // The handler must exist before any registerListener call so callbacks are delivered on
        // this thread instead of the main looper.
        sensorHandler = Handler(sensorThread!!.looper)
        logSensorCapabilities()

        // Only accelerometer, gyroscope and magnetometer go through pick; the rest use the plain
        // default lookup whatever useWakeupSensors says.
        val accelerometer = pick(Sensor.TYPE_ACCELEROMETER)
        val accelerometerUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
        val rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val gameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val geomagneticRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        val gyroscope = pick(Sensor.TYPE_GYROSCOPE)
        val gyroscopeUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
        val magnetometer = pick(Sensor.TYPE_MAGNETIC_FIELD)
        val magnetometerUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
        val gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        val stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
        val temperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        val light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        val pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
        val humidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY)

        // A sensor is registered only when its policy flag is true and the device has it, so
        // missing hardware is skipped silently apart from the summary log.
        val accelerometerWanted = MotionFieldPolicy.wantAccelerometer(motionConfig)
        val accelerometerUncalibratedWanted = MotionFieldPolicy.wantAccelerometerUncalibrated(motionConfig)
        val rotationVectorWanted = MotionFieldPolicy.wantRotationVector(motionConfig)
        val gameRotationVectorWanted = MotionFieldPolicy.wantGameRotationVector(motionConfig)
        val geomagneticRotationVectorWanted = MotionFieldPolicy.wantGeomagneticRotationVector(motionConfig)
        val gyroscopeWanted = MotionFieldPolicy.wantGyroscope(motionConfig)
        val gyroscopeUncalibratedWanted = MotionFieldPolicy.wantGyroscopeUncalibrated(motionConfig)
        val magnetometerWanted = MotionFieldPolicy.wantMagneticField(motionConfig)
        val magnetometerUncalibratedWanted = MotionFieldPolicy.wantMagneticFieldUncalibrated(motionConfig)
        val gravityWanted = MotionFieldPolicy.wantGravity(motionConfig)
        val proximityWanted = MotionFieldPolicy.wantProximity(motionConfig)
        val linearAccelerationWanted = MotionFieldPolicy.wantLinearAcceleration(motionConfig)
        val stepCounterWanted = MotionFieldPolicy.wantStepCounter(motionConfig)
        val stepDetectorWanted = MotionFieldPolicy.wantStepDetector(motionConfig)
        val ambientTemperatureWanted = MotionFieldPolicy.wantAmbientTemperature(motionConfig)
        val lightWanted = MotionFieldPolicy.wantLight(motionConfig)
        val pressureWanted = MotionFieldPolicy.wantPressure(motionConfig)
        val relativeHumidityWanted = MotionFieldPolicy.wantRelativeHumidity(motionConfig)

        if (accelerometerWanted && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (accelerometerUncalibratedWanted && accelerometerUncalibrated != null) {
            sensorManager.registerListener(this, accelerometerUncalibrated, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (rotationVectorWanted && rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (gameRotationVectorWanted && gameRotationVector != null) {
            sensorManager.registerListener(this, gameRotationVector, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (geomagneticRotationVectorWanted && geomagneticRotationVector != null) {
            sensorManager.registerListener(this, geomagneticRotationVector, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (gyroscopeWanted && gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (gyroscopeUncalibratedWanted && gyroscopeUncalibrated != null) {
            sensorManager.registerListener(this, gyroscopeUncalibrated, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (magnetometerWanted && magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (magnetometerUncalibratedWanted && magnetometerUncalibrated != null) {
            sensorManager.registerListener(this, magnetometerUncalibrated, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (gravityWanted && gravity != null) {
            sensorManager.registerListener(this, gravity, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (proximityWanted && proximity != null) {
            sensorManager.registerListener(this, proximity, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (linearAccelerationWanted && linearAcceleration != null) {
            sensorManager.registerListener(this, linearAcceleration, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (stepCounterWanted && stepCounter != null) {
            sensorManager.registerListener(this, stepCounter, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (stepDetectorWanted && stepDetector != null) {
            // Step detection uses SENSOR_DELAY_NORMAL (3) instead of the IMU sampling rate.
            sensorManager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs, sensorHandler)
        }
        if (ambientTemperatureWanted && temperature != null) {
            sensorManager.registerListener(this, temperature, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (lightWanted && light != null) {
            sensorManager.registerListener(this, light, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (pressureWanted && pressure != null) {
            sensorManager.registerListener(this, pressure, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        if (relativeHumidityWanted && humidity != null) {
            sensorManager.registerListener(this, humidity, samplingRateMicros, maxReportLatencyUs, sensorHandler)
        }
        // Summarises presence and wanted flags for only four sensors; other registrations are not
        // listed here.
        SDKLogger.i("InternalSensorManager", "IMU registration: rateUs=$samplingRateMicros maxLatencyUs=$maxReportLatencyUs useWakeup=$useWakeupSensors | present accel=${accelerometer != null} gyro=${gyroscope != null} mag=${magnetometer != null} gameRot=${gameRotationVector != null} grav=${gravity != null} | wanted accel=${accelerometerWanted} gyro=${gyroscopeWanted} mag=${magnetometerWanted} gameRot=${gameRotationVectorWanted}")

        // Significant Motion is a trigger sensor; it is armed separately from the listeners
        if (MotionFieldPolicy.wantSignificantMotion(motionConfig) && significantMotionSensor != null) {
            // Captured as a non-null local so onTrigger can re-arm with it; whether re-arming
            // happens is decided by the triggerListener field.
            val sensor = significantMotionSensor!!
            triggerListener = object : TriggerEventListener() {
                override fun onTrigger(event: TriggerEvent?) {
                    SDKLogger.d("InternalSensorManager", "Significant motion detected!")
                    // A null event yields sensor time 0.0 while the wall-clock time is still
                    // recorded.
                    val tsSensor = (event?.timestamp ?: 0L) / 1_000_000_000.0
                    val tsWall = System.currentTimeMillis() / 1000.0
                    manager.submitSignificantMotion(SignificantMotionData(tsSensor, tsWall))

                    // Re-arm the listener (one-shot sensor)
                    triggerListener?.let { listener ->
                        sensorManager.requestTriggerSensor(listener, sensor)
                    }
                }
            }
            // Arms the first trigger; each later one is armed from within onTrigger.
            triggerListener?.let { listener ->
                sensorManager.requestTriggerSensor(listener, sensor)
            }
        }

        SDKLogger.i("InternalSensorManager", "All sensors started...")
    }

    /**
     * Runs on the sensor thread without the instance lock, reading no mutable state besides the
     * atomic flag and the constructor-set manager.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // compareAndSet lets exactly one event log the diagnostic even if callbacks raced.
        if (diagFirstEventLogged.compareAndSet(false, true)) {
            SDKLogger.d("InternalSensorManager", "FIRST IMU sensor event received (type=${event.sensor.type} name=${event.sensor.name}) — callbacks ARE firing")
        }
        // Event timestamps are nanoseconds, converted to seconds, e.g. 12345000000 ns becomes
        // 12.345; wall time is milliseconds since the epoch divided by 1000.
        val tsSensor = event.timestamp / 1_000_000_000.0
        val tsWall = System.currentTimeMillis() / 1000.0

        // Types not listed here are ignored; for vector types a missing value index becomes 0.0.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                manager.submitAccel(AccelData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    x = event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    y = event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    z = event.values.getOrNull(2)?.toDouble() ?: 0.0
                ))
            }

            Sensor.TYPE_LIGHT -> {
                manager.submitLight(LightData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    lux = event.values[0].toDouble()
                ))
            }

            Sensor.TYPE_GYROSCOPE -> {
                manager.submitGyro(GyroData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    x = event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    y = event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    z = event.values.getOrNull(2)?.toDouble() ?: 0.0
                ))
            }

            Sensor.TYPE_PRESSURE -> {
                manager.submitPressure(PressureData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    pressureHpa = event.values[0].toDouble()
                ))
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                manager.submitMag(MagData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    x = event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    y = event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    z = event.values.getOrNull(2)?.toDouble() ?: 0.0
                ))
            }

            // A missing reading becomes NaN and counts as not near; near means strictly below the
            // sensor's maximum range, e.g. with range 5.0 a reading of 0.0 is near and 5.0 is not.
            Sensor.TYPE_PROXIMITY -> {
                val distanceCm = event.values.getOrNull(0)?.toDouble() ?: Double.NaN
                val isNear = !distanceCm.isNaN() && distanceCm < event.sensor.maximumRange

                manager.submitProximity(ProximityData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    near = isNear,
                    distance = distanceCm
                ))
            }

            Sensor.TYPE_GRAVITY -> {
                manager.submitGravity(GravityData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    x = event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    y = event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    z = event.values.getOrNull(2)?.toDouble() ?: 0.0
                ))
            }

            Sensor.TYPE_LINEAR_ACCELERATION -> {
                manager.submitLinearAccel(LinearAccelData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    x = event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    y = event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    z = event.values.getOrNull(2)?.toDouble() ?: 0.0
                ))
            }

            Sensor.TYPE_STEP_COUNTER -> {
                // The float count is truncated to Long; an empty value array reports 0.
                val steps = event.values.getOrNull(0)?.toLong() ?: 0L
                manager.submitStepCounter(StepCounterData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    count = steps
                ))
            }

            // Events whose first value is anything other than exactly 1.0 are dropped without
            // submitting.
            Sensor.TYPE_STEP_DETECTOR -> {
                // Step detection events contain event.values[0] = 1.0
                if (event.values[0] == 1.0f) {
                    SDKLogger.d("InternalSensorManager", "Step detected via Listener!")
                    manager.submitStepDetector(StepDetectorData(
                        sensorTimestamp = tsSensor,
                        wallClockTimestamp = tsWall
                    ))
                }
            }

            Sensor.TYPE_AMBIENT_TEMPERATURE -> {
                manager.submitAmbientTemperature(AmbientTemperatureData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    temperatureC = event.values[0].toDouble()
                ))
            }
            Sensor.TYPE_RELATIVE_HUMIDITY -> {
                manager.submitRelativeHumidity(RelativeHumidityData(
                    sensorTimestamp = tsSensor,
                    wallClockTimestamp = tsWall,
                    humidityPercent = event.values[0].toDouble()
                ))
            }
            // Six values are passed positionally in event order, so the record's constructor
            // parameter order must match the event layout.
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                manager.submitAccelUncalibrated(AccelUncalibratedData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0,
                    event.values.getOrNull(4)?.toDouble() ?: 0.0,
                    event.values.getOrNull(5)?.toDouble() ?: 0.0
                ))
            }
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                manager.submitGyroUncalibrated(GyroUncalibratedData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0,
                    event.values.getOrNull(4)?.toDouble() ?: 0.0,
                    event.values.getOrNull(5)?.toDouble() ?: 0.0
                ))
            }
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                manager.submitMagUncalibrated(MagUncalibratedData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0,
                    event.values.getOrNull(4)?.toDouble() ?: 0.0,
                    event.values.getOrNull(5)?.toDouble() ?: 0.0
                ))
            }
            // Four components are passed positionally; if the event carries only three values, the
            // fourth becomes 0.0.
            Sensor.TYPE_ROTATION_VECTOR -> {
                manager.submitRotationVector(RotationVectorData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0
                ))
            }
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                manager.submitGameRotationVector(GameRotationVectorData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0
                ))
            }
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                manager.submitGeomagneticRotationVector(GeomagneticRotationVectorData(
                    tsSensor, tsWall,
                    event.values.getOrNull(0)?.toDouble() ?: 0.0,
                    event.values.getOrNull(1)?.toDouble() ?: 0.0,
                    event.values.getOrNull(2)?.toDouble() ?: 0.0,
                    event.values.getOrNull(3)?.toDouble() ?: 0.0
                ))
            }
        }
    }

    /**
     * Accuracy changes are neither recorded nor logged.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Called on the sensor thread; with the latch count at 1, the first completed flush ends
     * stop's wait, and completions arriving when no stop is waiting find a null latch and do
     * nothing.
     */
    override fun onFlushCompleted(sensor: Sensor?) {
        flushLatch?.countDown()
    }

    /**
     * Holds the instance lock while it waits up to about 1.1 seconds; onFlushCompleted takes no
     * lock, so it can release the latch meanwhile. Calling it before a successful start does
     * nothing.
     */
    fun stop() = synchronized(this) {
        if (isStarted) {
            isStarted = false
            // Bounded drain: wait briefly for the flush to complete before unregistering.
            val latch = CountDownLatch(1).also { flushLatch = it }
            // flush returns false when nothing is registered for this listener or a flush fails,
            // and a thrown exception is mapped to false; either way there is nothing to wait for
            // and unregistering happens at once.
            val flushing = runCatching { sensorManager.flush(this) }.getOrDefault(false)
            if (flushing) {
                // The timeout caps the wait at one second even if no completion arrives; an
                // interruption is swallowed by runCatching.
                runCatching { latch.await(1, TimeUnit.SECONDS) }
                runCatching { Thread.sleep(100) } // margin for in-flight callbacks
            }
            // Cleared so a completion arriving after this point is ignored by onFlushCompleted.
            flushLatch = null
            // Removes this listener from every sensor it was registered for in one call.
            sensorManager.unregisterListener(this)
            significantMotionSensor?.let { sensor ->
                triggerListener?.let { sensorManager.cancelTriggerSensor(it, sensor) }
            }
            // Reset so the next start looks the sensor up again and builds a fresh trigger
            // listener.
            significantMotionSensor = null
            triggerListener = null
            // quitSafely lets messages already queued on the looper run before it ends; the next
            // start creates a new thread.
            sensorThread?.quitSafely(); sensorThread = null; sensorHandler = null
        }
    }

    /**
     * Stores the new settings under the lock; when not started they take effect at the next
     * startUpdates.
     */
    fun applyConfig(config: MotionConfiguration) = synchronized(this) {
        // Frequencies below 1 Hz, including zero or negative, are raised to 1 Hz so the division
        // stays finite, giving a period of 1000000 µs.
        val hz = config.samplingHz.coerceAtLeast(1.0)
        // The period is truncated and floored at 1000 µs, capping the rate at 1 kHz, e.g. 3 Hz
        // gives 333333 while 2000 Hz gives 500, which is raised to 1000.
        val newRate = (1_000_000.0 / hz).toInt().coerceAtLeast(1000)

        samplingRateMicros = newRate
        useWakeupSensors = config.useWakeupSensors
        // Same conversion and clamp as the field initializer.
        maxReportLatencyUs = (config.maxReportLatencyMs * 1_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

        // Re-register listeners with new rate if already running
        if (isStarted) {
            // stop must come first: it clears isStarted and the thread so startUpdates does not
            // return early and registers afresh with the new values; if the global configuration
            // now disables motion, startUpdates returns early and the sensors stay off.
            stop()
            startUpdates()
        }
    }
}
