/*
 * Builds a colon-joined BSSID:SSID:level:frequency entry for one scan result.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.net.wifi.ScanResult

internal data object FingerprintEntryFormatter : (ScanResult) -> CharSequence {
    override fun invoke(result: ScanResult): CharSequence {
        // Integer division truncates toward zero: -67 gives -66, and -66 stays -66.
        val rssiBucket = (result.level / 2) * 2
        return "${result.BSSID}:${result.SSID}:$rssiBucket:${result.frequency}"
    }
}
