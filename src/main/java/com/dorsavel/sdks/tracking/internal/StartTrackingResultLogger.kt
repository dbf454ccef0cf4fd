/*
 * Callback that logs a start-tracking result at debug level under the TrackingService tag.
 */
package com.dorsavel.sdks.tracking.internal

internal object StartTrackingResultLogger : (Result<Any?>) -> Unit {
        override fun invoke(result: Result<Any?>) {
            SDKLogger.d("TrackingService", "Start tracking result: $result")
        }
    }
