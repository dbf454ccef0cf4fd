/*
 * Wraps a DataManager as a suspending task that uploads one data batch per invocation.
 */
package com.dorsavel.sdks.tracking.internal.sensors

private class UploadTimerTask(
    private val manager: DataManager
) : suspend () -> Unit {
    override suspend fun invoke() {
        manager.uploadDataBatch()
    }
}
