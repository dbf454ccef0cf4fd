package com.dorsavel.sdks.tracking.internal

/**
 * Maps a remote log level to the SDK's local log level.
 */
internal fun RemoteLogLevel.toSdkLevel(): SDKLogLevel = when (this) {
    // The when has no else branch, so every RemoteLogLevel case must be mapped here.
    RemoteLogLevel.debug -> SDKLogLevel.DEBUG
    RemoteLogLevel.info -> SDKLogLevel.INFO
    RemoteLogLevel.warning -> SDKLogLevel.WARNING
    RemoteLogLevel.error -> SDKLogLevel.ERROR
    RemoteLogLevel.critical -> SDKLogLevel.CRITICAL
}
