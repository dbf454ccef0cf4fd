/*
 * A closed set of SDK failures, each an Exception with a fixed message; the singletons carry no
 * data, and Unknown wraps any other Throwable.
 */
package com.dorsavel.sdks.tracking.internal

public sealed class SdkError(message: String) : Exception(message) {
    public object NetworkError : SdkError("Network error")
    public object Timeout : SdkError("Timeout")
    public object Unauthorized : SdkError("Unauthorized")
    public object UnexpectedOutput : SdkError("Unexpected output")
    public object UnsupportedDevice : SdkError("Unsupported device")
    public object PermissionDenied : SdkError("Required permissions not granted")

    /** Server config `misc.sdkEnabled` is false. */
    public object SdkDisabled : SdkError("SDK disabled by server config (misc.sdkEnabled=false)")

    /**
     * As a data class, two Unknown values are equal when their wrapped exceptions are equal.
     */
    public data class Unknown(val exception: Throwable) : SdkError("Unknown")
}
