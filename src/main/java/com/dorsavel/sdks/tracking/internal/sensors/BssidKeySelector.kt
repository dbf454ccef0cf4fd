/*
 * Selects a pair's first, string element as its key; the integer is ignored.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlin.Pair

internal data object BssidKeySelector : (Pair<String, Int>) -> String {
    override fun invoke(p1: Pair<String, Int>): String = p1.first
}
