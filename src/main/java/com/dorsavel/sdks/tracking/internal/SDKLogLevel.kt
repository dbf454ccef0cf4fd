/*
 * Orders SDK log levels by priority, from DEBUG at 0 to CRITICAL at 4.
 */
package com.dorsavel.sdks.tracking.internal

public enum class SDKLogLevel(val priority: Int) {
    DEBUG(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    CRITICAL(4);
}
