/*
 * Keeps a pair only when its string key is absent from the blacklist set.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlin.Pair

internal class NotBlacklistedFilter(private val blacklist: Set<String>) : (Pair<String, Int>) -> Boolean {
    override fun invoke(p1: Pair<String, Int>): Boolean = p1.first !in blacklist
}
