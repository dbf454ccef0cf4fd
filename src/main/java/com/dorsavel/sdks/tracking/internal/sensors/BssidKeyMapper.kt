/*
 * Extracts the string key from a string-integer pair, discarding the integer part.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlin.Pair

internal data object BssidKeyMapper : (Pair<String, Int>) -> String {
    override fun invoke(p1: Pair<String, Int>): String = p1.first
}
