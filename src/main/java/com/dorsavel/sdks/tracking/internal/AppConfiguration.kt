/*
 * Gathers the settings for each tracking area into one serializable value, and every section falls
 * back to its own default, so decoding a payload that leaves fields out fills those fields from
 * the defaults.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class AppConfiguration(
  val group: String? = null,

  val network: NetworkConfiguration = NetworkConfiguration.default,
  val location: LocationConfiguration = LocationConfiguration.default,
  val motion: MotionConfiguration = MotionConfiguration.default,
  val altitude: AltitudeConfiguration = AltitudeConfiguration.default,
  val wifi: WifiConfiguration = WifiConfiguration.Default,
  val ble: BleConfiguration = BleConfiguration.default,
  val gnss: GnssConfiguration = GnssConfiguration.Default,
  val misc: MiscConfiguration = MiscConfiguration.default,
  val remoteLogging: RemoteLoggingConfiguration = RemoteLoggingConfiguration.default,
) {
  companion object {
    /**
     * Every field takes its default here, so group is null and each section holds its type's
     * default.
     */
    val default = AppConfiguration()
  }
}
