/*
 * Orders scan results by signal level, highest level first, by swapping the operands.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.net.wifi.ScanResult

class ScanLevelDescendingComparator<T> : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = compareValues(b.level, a.level)
}
