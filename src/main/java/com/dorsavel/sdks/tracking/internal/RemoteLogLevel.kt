/*
 * Serializable log severities from debug to critical, serialized under their lowercase names.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteLogLevel {
    debug,
    info,
    warning,
    error,
    critical,
}
