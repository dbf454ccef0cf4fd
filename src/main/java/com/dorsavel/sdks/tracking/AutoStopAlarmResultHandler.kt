package com.dorsavel.sdks.tracking

/**
 * Auto-stop result handler: a no-op callback that ignores the result.
 */
internal object AutoStopAlarmResultHandler : (Result<Any?>) -> Unit {
    /**
     * Success and failure are both dropped here, with no logging.
     */
    override fun invoke(result: Result<Any?>) {}
}
