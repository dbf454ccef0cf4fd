/*
 * Orders string-integer pairs by their integer, highest first; equal integers compare as equal.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlin.Pair

class RttCandidateComparator<T> : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int = compareValues(b.second, a.second)
}
