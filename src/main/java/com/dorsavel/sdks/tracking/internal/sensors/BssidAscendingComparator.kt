/*
 * Orders Wi-Fi scan results by BSSID in ascending string order, nulls first.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.net.wifi.ScanResult

class BssidAscendingComparator<T> : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = compareValues(a.BSSID, b.BSSID)
}
