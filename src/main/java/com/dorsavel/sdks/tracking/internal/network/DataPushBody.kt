/*
 * Pairs a sensor batch with an array of active delivery strings.
 */
package com.dorsavel.sdks.tracking.internal.network

internal data class DataPushBody(
    val data: BatchData,
    val activeDeliveries: Array<String>
)
