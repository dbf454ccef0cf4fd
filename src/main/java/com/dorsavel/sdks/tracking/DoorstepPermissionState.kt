package com.dorsavel.sdks.tracking

/**
 * State of a single permission.
 */
enum class DoorstepPermissionState {
    /**
     * Reordering these constants changes their ordinal and compareTo results.
     */
    GRANTED,
    NOT_DETERMINED,
    WHEN_IN_USE_ONLY,
    DENIED,
    PERMANENTLY_DENIED,
    RESTRICTED,
    UNAVAILABLE,
    NOT_DECLARED,
}
