package com.dorsavel.sdks.tracking

import android.app.Activity
import android.content.Context

import androidx.core.app.ActivityCompat

/**
 * Builds the `shouldRationale` predicate. Returns Android's
 * `shouldShowRequestPermissionRationale` for the permission; when [trustRationale] is set and the
 * system reports a rationale for a permission not yet recorded as asked, the permission is
 * marked as asked.
 */
internal class RationaleCheck(private val act: Activity, private val trustRationale: Boolean, private val context: Context) : (String) -> Boolean {
    override fun invoke(perm: String): Boolean {
        val rationale = ActivityCompat.shouldShowRequestPermissionRationale(act, perm)
        // A system rationale implies an earlier prompt, so trustRationale backfills the asked
        // record; the wasAsked check skips existing entries.
        if (trustRationale && rationale && !DorsaVel.wasAsked(context, perm)) {
            DorsaVel.markAsked(context, listOf(perm))
        }
        // The system answer is returned unchanged; marking as asked is only a side effect.
        return rationale
    }
}
