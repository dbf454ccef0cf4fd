/*
 * Flush outcomes as three constants, with retryable and non-retryable failures kept distinct.
 */
package com.dorsavel.sdks.tracking.internal.network

internal enum class FlushAttemptResult {
    Success,
    RetryableFailure,
    NonRetryableFailure,
}
