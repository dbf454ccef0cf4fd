package com.dorsavel.sdks.tracking

/**
 * Result of a permission request.
 *
 * - [requested]: the `android.permission.*` strings that were requested.
 *   Empty means no request was made.
 * - [requestedBuckets]: the logical buckets that triggered a request.
 * - [alreadyGranted]: buckets that were already held before this call — no
 *   request was issued for these.
 * - [unavailable]: buckets that were ineligible.
 * - [deferred]: buckets that were skipped. The value is the reason.
 * - [requestCode]: the request code of this request.
 */
data class PermissionRequestResult(
    val requested: List<String>,
    val requestedBuckets: Set<DoorstepPermission>,
    val alreadyGranted: Set<DoorstepPermission>,
    val unavailable: Set<DoorstepPermission>,
    val deferred: Map<DoorstepPermission, String>,
    val requestCode: Int
) {
    /**
     * This is false when every bucket was already granted, unavailable or deferred, because no
     * permission strings were then requested.
     */
    val didRequest: Boolean get() = requested.isNotEmpty()
}
