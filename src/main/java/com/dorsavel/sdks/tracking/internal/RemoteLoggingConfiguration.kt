/*
 * Describes the remote logging settings as a serializable value; every field has a default, so a
 * payload that omits any field still decodes.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
public data class RemoteLoggingConfiguration(
    public val enabled:              Boolean       = false,
    public val minLevel:             RemoteLogLevel = RemoteLogLevel.warning,
    public val flushIntervalSeconds: Double         = 30.0,
    public val batchSize:            Int            = 50,
    public val maxQueueSize:         Int            = 1000,
) {
    public companion object {
        /**
         * Built once from the constructor defaults: disabled, warning as the minimum level, and a
         * 30-second flush.
         */
        public val default: RemoteLoggingConfiguration = RemoteLoggingConfiguration()
    }
}
