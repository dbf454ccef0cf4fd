package com.dorsavel.sdks.tracking

import android.content.Context
import android.content.pm.PackageManager

/**
 * Filter restricting the evaluation to permissions the host declared in its manifest.
 * A null [declared] set lets every permission through.
 */
internal class DeclaredFilter(private val declared: Set<String>?) : (String) -> Boolean {
    /** The permissions the host app's manifest declares; null when they can't be read. */
    constructor(context: Context) : this(
        try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty().toSet()
        } catch (_: Exception) { null }
    )

    /**
     * Null filters nothing out; membership is an exact, case-sensitive string match.
     */
    override fun invoke(permission: String): Boolean = declared == null || permission in declared
}
