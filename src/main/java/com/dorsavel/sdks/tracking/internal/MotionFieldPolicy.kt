/*
 * Decides, from a MotionConfiguration's optional fields map, which motion and environment sensor
 * readings are wanted. Each want helper passes one fixed key to isFieldEnabled, which counts a
 * missing map or missing key as enabled and turns a field off only with an explicit false.
 * hasAnyEnabledField gives a coarser check over the whole map.
 */
package com.dorsavel.sdks.tracking.internal

internal object MotionFieldPolicy {
    fun isFieldEnabled(config: MotionConfiguration, fieldName: String): Boolean {
        // A null fields map means no filtering, so every field counts as enabled.
        val fields = config.fields ?: return true
        // For example, with {"gyroscope": false}, "gyroscope" gives false while "light", which is
        // absent, gives true.
        return fields[fieldName] != false
    }

    fun hasAnyEnabledField(config: MotionConfiguration): Boolean {
        val fields = config.fields ?: return true
        // An empty map counts as enabled; otherwise at least one true value is needed, so
        // {"accel": false} gives false even though isFieldEnabled still allows every unlisted key.
        return if (fields.isEmpty()) true else fields.values.any { it }
    }

    /**
     * A key absent from the map, including one spelled differently there, is treated as enabled.
     */
    fun wantAccelerometer(config: MotionConfiguration): Boolean = isFieldEnabled(config, "accel")
    fun wantAccelerometerUncalibrated(config: MotionConfiguration): Boolean = isFieldEnabled(config, "accelUncalibrated")
    fun wantLinearAcceleration(config: MotionConfiguration): Boolean = isFieldEnabled(config, "linearAccel")
    fun wantGyroscope(config: MotionConfiguration): Boolean = isFieldEnabled(config, "gyroscope")
    fun wantGyroscopeUncalibrated(config: MotionConfiguration): Boolean = isFieldEnabled(config, "gyroscopeUncalibrated")
    fun wantMagneticField(config: MotionConfiguration): Boolean = isFieldEnabled(config, "magneticField")
    fun wantMagneticFieldUncalibrated(config: MotionConfiguration): Boolean = isFieldEnabled(config, "magneticFieldUncalibrated")
    fun wantRotationVector(config: MotionConfiguration): Boolean = isFieldEnabled(config, "rotationVector")
    fun wantGameRotationVector(config: MotionConfiguration): Boolean = isFieldEnabled(config, "gameRotationVector")
    fun wantGeomagneticRotationVector(config: MotionConfiguration): Boolean = isFieldEnabled(config, "geomagneticRotationVector")
    fun wantGravity(config: MotionConfiguration): Boolean = isFieldEnabled(config, "gravity")
    fun wantProximity(config: MotionConfiguration): Boolean = isFieldEnabled(config, "proximity")
    fun wantStepCounter(config: MotionConfiguration): Boolean = isFieldEnabled(config, "stepCounter")
    fun wantStepDetector(config: MotionConfiguration): Boolean = isFieldEnabled(config, "stepDetector")
    fun wantSignificantMotion(config: MotionConfiguration): Boolean = isFieldEnabled(config, "significantMotion")
    fun wantAmbientTemperature(config: MotionConfiguration): Boolean = isFieldEnabled(config, "ambientTemperature")
    fun wantLight(config: MotionConfiguration): Boolean = isFieldEnabled(config, "light")
    fun wantPressure(config: MotionConfiguration): Boolean = isFieldEnabled(config, "pressure")
    fun wantRelativeHumidity(config: MotionConfiguration): Boolean = isFieldEnabled(config, "relativeHumidity")
}
