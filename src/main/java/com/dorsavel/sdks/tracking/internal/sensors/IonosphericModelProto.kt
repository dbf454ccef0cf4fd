/*
 * Two lists of doubles, serializable with kotlinx.serialization; their lengths are unchecked.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

@Serializable
data class IonosphericModelProto(
    val alpha: List<Double>,
    val beta: List<Double>,
)
