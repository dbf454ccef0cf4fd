/*
 * Holds one immutable sample of motion sensor readings with a timestamp: magnetic field and its
 * accuracy, raw and processed acceleration, rotation rate, gravity, orientation angles, heading,
 * proximity, and step and significant-motion flags.
 */
package com.dorsavel.sdks.tracking.internal.sensors

/**
 * As a data class it compares by value and supports copy(). Only stepCount is nullable, so a
 * sample can omit the step count while every other field must have a value.
 */
data class MotionData(
    val magneticFieldX: Double,
    val magneticFieldY: Double,
    val magneticFieldZ: Double,
    val magneticFieldAccuracy: Int,
    val rawAccelX: Double,
    val rawAccelY: Double,
    val rawAccelZ: Double,
    val accelX: Double,
    val accelY: Double,
    val accelZ: Double,
    val rotationRateX: Double,
    val rotationRateY: Double,
    val rotationRateZ: Double,
    val gravityX: Double,
    val gravityY: Double,
    val gravityZ: Double,
    val roll: Double,
    val pitch: Double,
    val yaw: Double,
    val heading: Double,
    val proximityState: Boolean,
    val timestamp: Double,
    val stepCount: Long?,
    val significantMotionDetected: Boolean,
    val stepDetected: Boolean
)
