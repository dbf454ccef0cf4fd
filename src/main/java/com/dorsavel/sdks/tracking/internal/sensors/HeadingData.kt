/*
 * Holds true and magnetic headings, their accuracy, three axis values and one timestamp.
 */
package com.dorsavel.sdks.tracking.internal.sensors

data class HeadingData(
    val trueHeading: Double,
    val magneticHeading: Double,
    val headingAccuracy: Float,
    val x: Double,
    val y: Double,
    val z: Double,
    val timestamp: Double,
)
