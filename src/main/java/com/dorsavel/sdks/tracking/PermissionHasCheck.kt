package com.dorsavel.sdks.tracking

import android.content.Context

/**
 * Permission probe used when evaluating a permission: reports whether [context] holds the
 * given permission.
 */
internal class PermissionHasCheck(private val context: Context) : (String) -> Boolean {
    /**
     * Delegates to DorsaVel.hasPermission using the context captured at construction.
     */
    override fun invoke(permission: String): Boolean = DorsaVel.hasPermission(context, permission)
}
