/*
 * Holds one immutable snapshot of collected readings, one list per reading kind, so that a single
 * value can carry every sensor, location, Wi-Fi, BLE and GNSS stream together.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.sensors.AccelData
import com.dorsavel.sdks.tracking.internal.sensors.AccelUncalibratedData
import com.dorsavel.sdks.tracking.internal.sensors.AltitudeData
import com.dorsavel.sdks.tracking.internal.sensors.AmbientTemperatureData
import com.dorsavel.sdks.tracking.internal.sensors.BleScanData
import com.dorsavel.sdks.tracking.internal.sensors.GameRotationVectorData
import com.dorsavel.sdks.tracking.internal.sensors.GeomagneticRotationVectorData
import com.dorsavel.sdks.tracking.internal.sensors.GnssMeasurementEvent
import com.dorsavel.sdks.tracking.internal.sensors.GnssNavigationMessage
import com.dorsavel.sdks.tracking.internal.sensors.GnssStatusEvent
import com.dorsavel.sdks.tracking.internal.sensors.GpsEphemerisProto
import com.dorsavel.sdks.tracking.internal.sensors.GravityData
import com.dorsavel.sdks.tracking.internal.sensors.GyroData
import com.dorsavel.sdks.tracking.internal.sensors.GyroUncalibratedData
import com.dorsavel.sdks.tracking.internal.sensors.LightData
import com.dorsavel.sdks.tracking.internal.sensors.LinearAccelData
import com.dorsavel.sdks.tracking.internal.sensors.LocationData
import com.dorsavel.sdks.tracking.internal.sensors.MagData
import com.dorsavel.sdks.tracking.internal.sensors.MagUncalibratedData
import com.dorsavel.sdks.tracking.internal.sensors.PressureData
import com.dorsavel.sdks.tracking.internal.sensors.ProximityData
import com.dorsavel.sdks.tracking.internal.sensors.RelativeHumidityData
import com.dorsavel.sdks.tracking.internal.sensors.RotationVectorData
import com.dorsavel.sdks.tracking.internal.sensors.SatellitePositionVelocity
import com.dorsavel.sdks.tracking.internal.sensors.SignificantMotionData
import com.dorsavel.sdks.tracking.internal.sensors.StepCounterData
import com.dorsavel.sdks.tracking.internal.sensors.StepDetectorData
import com.dorsavel.sdks.tracking.internal.sensors.WifiRttEvent
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanEvent

/**
 * Six of the 29 lists have no default and must always be passed: altitude, location, wifi,
 * gnssStatus, gnssMeasurement and gnssNavMessage; every other list falls back to an empty list.
 * Because the defaulted wifiRtt and ble sit between wifi and gnssStatus, a positional call cannot
 * skip them, so a caller omitting them must name gnssStatus onward. Equality and hashCode compare
 * every list element by element, and copy is shallow, so copies share the same list instances.
 * Adding a property anywhere but the end shifts the positional constructor and the componentN
 * numbering for existing callers.
 */
internal data class BatchData(
    val altitude: List<AltitudeData>,
    val location: List<LocationData>,
    val wifi: List<WifiScanEvent>,
    val wifiRtt: List<WifiRttEvent> = emptyList(),
    val ble: List<BleScanData> = emptyList(),
    val gnssStatus: List<GnssStatusEvent>,
    val gnssMeasurement: List<GnssMeasurementEvent>,
    val gnssNavMessage: List<GnssNavigationMessage>,
    val gnssEphemeris: List<GpsEphemerisProto> = emptyList(),
    val gnssSatellitePosition: List<SatellitePositionVelocity> = emptyList(),
    val accel: List<AccelData> = emptyList(),
    val gyro: List<GyroData> = emptyList(),
    val mag: List<MagData> = emptyList(),
    val accelUncalibrated: List<AccelUncalibratedData> = emptyList(),
    val gyroUncalibrated: List<GyroUncalibratedData> = emptyList(),
    val magUncalibrated: List<MagUncalibratedData> = emptyList(),
    val rotationVector: List<RotationVectorData> = emptyList(),
    val gameRotationVector: List<GameRotationVectorData> = emptyList(),
    val geomagneticRotationVector: List<GeomagneticRotationVectorData> = emptyList(),
    val gravity: List<GravityData> = emptyList(),
    val linearAccel: List<LinearAccelData> = emptyList(),
    val proximity: List<ProximityData> = emptyList(),
    val stepCounter: List<StepCounterData> = emptyList(),
    val stepDetector: List<StepDetectorData> = emptyList(),
    val significantMotion: List<SignificantMotionData> = emptyList(),
    val ambientTemperature: List<AmbientTemperatureData> = emptyList(),
    val light: List<LightData> = emptyList(),
    val pressure: List<PressureData> = emptyList(),
    val relativeHumidity: List<RelativeHumidityData> = emptyList(),
)
