/*
 * Checks for a default pressure sensor through the system sensor service, without registering any
 * listener.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

class AltitudeUtil {
    companion object {
        fun hasSupport(context: Context): Boolean {
            // A failed cast gives null, so support reports false.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val barometer = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
            return barometer != null

        }
    }
}
