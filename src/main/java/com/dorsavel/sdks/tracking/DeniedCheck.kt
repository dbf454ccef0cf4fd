package com.dorsavel.sdks.tracking

import android.content.Context

/**
 * Predicate "has the user denied this permission?" — backed by the SDK's recorded denials.
 */
internal class DeniedCheck(private val context: Context) : (String) -> Boolean {
    /**
     * Evaluated afresh on each call; this class caches no denial.
     */
    override fun invoke(permission: String): Boolean = DorsaVel.wasUserDenied(context, permission)
}
