package com.dorsavel.sdks.tracking.internal.sensors

import android.content.Context
import com.dorsavel.sdks.tracking.internal.LocationConfiguration
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Resolves which location provider to use based on config **/
internal object LocationProviderResolver {
    /** Checks if Google Play Services is available on this device **/
    fun isGmsAvailable(context: Context): Boolean {
        // Errors as well as exceptions count as unavailable, so a failed check never reaches the
        // caller.
        return try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Resolve the actual location provider name to use.
     * Returns: "fused" or "legacy"
     */
    fun resolve(context: Context, config: LocationConfiguration): String {
        // Only "gms" (any case) with Play Services available gives "fused"; every other value
        // falls back to "legacy".
        return when {
            // GMS requested and available -> use fused provider
            config.provider.equals("gms", ignoreCase = true) && isGmsAvailable(context) -> "fused"

            else -> "legacy"
        }
    }
}
