/*
 * Immutable three-component double vector, serializable through kotlinx.serialization's generated
 * serializer.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
data class Vector3D(val x: Double, val y: Double, val z: Double)
