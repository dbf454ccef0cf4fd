/*
 * Reports whether the device's sensor service has a default accelerometer, which is the only
 * condition for motion support here.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * The check sits in the companion object, so callers use MotionUtil.hasSupport without making an
 * instance.
 */
class MotionUtil {
  companion object {
    /**
     * Several default sensors are looked up, but the result depends only on the accelerometer
     * lookup, so a device without any of the others still returns true.
     */
    fun hasSupport(context: Context): Boolean {
      // The cast assumes the context returns a SensorManager for the sensor service.
      val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

      // Accelerometer
      val accelerometer = sensorManager.getDefaultSensor(
        Sensor.TYPE_ACCELEROMETER
      )
      // Rotation vector
      sensorManager.getDefaultSensor(
        Sensor.TYPE_ROTATION_VECTOR
      )
      // Magnetometer
      sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

      // Gravity
      sensorManager.getDefaultSensor(
        Sensor.TYPE_GRAVITY
      )
      sensorManager.getDefaultSensor(
        Sensor.TYPE_PROXIMITY
      )
      sensorManager.getDefaultSensor(
        Sensor.TYPE_LINEAR_ACCELERATION
      )
      sensorManager.getDefaultSensor(
        Sensor.TYPE_STEP_COUNTER
      )
      sensorManager.getDefaultSensor(
        Sensor.TYPE_SIGNIFICANT_MOTION
      )
      sensorManager.getDefaultSensor(
        Sensor.TYPE_STEP_DETECTOR
      )

      // If device does not have accelerometer, then return false
      return accelerometer != null
    }
  }
}
