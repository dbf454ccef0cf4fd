/*
 * Names the three payload formats: JSON, DSDPV2 and V3.
 */
package com.dorsavel.sdks.tracking.internal

internal enum class PayloadFormat {
    JSON,
    DSDPV2,
    V3
}
