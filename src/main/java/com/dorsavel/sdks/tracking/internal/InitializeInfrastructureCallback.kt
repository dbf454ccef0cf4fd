/*
 * No-op callback that discards the initialization result, whether success or failure.
 */
package com.dorsavel.sdks.tracking.internal

internal object InitializeInfrastructureCallback : (Result<Any?>) -> Unit {
        override fun invoke(result: Result<Any?>) {}
    }
