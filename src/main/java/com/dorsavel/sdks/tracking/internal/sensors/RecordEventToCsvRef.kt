package com.dorsavel.sdks.tracking.internal.sensors

/**
 * Function reference to [DataManager.recordEventToCSV] bound to a receiver.
 */
private class RecordEventToCsvRef(
    private val receiver: DataManager
) : (String, String, Double) -> Unit {
    /**
     * Forwards the arguments unchanged and in the same order, adding no handling of its own.
     */
    override fun invoke(streamName: String, fileName: String, sensorData: Double) {
        receiver.recordEventToCSV(streamName, fileName, sensorData)
    }
}
