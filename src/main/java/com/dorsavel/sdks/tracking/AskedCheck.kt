package com.dorsavel.sdks.tracking

import android.content.Context

/**
 * Predicate "has this permission already been asked for?" — backed by the SDK's own
 * asked-set so the evaluation can tell un-prompted from denied.
 */
internal class AskedCheck(private val context: Context) : (String) -> Boolean {
    /**
     * Looked up on every call; this class caches no answer.
     */
    override fun invoke(permission: String): Boolean = DorsaVel.wasAsked(context, permission)
}
