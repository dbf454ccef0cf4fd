package com.dorsavel.sdks.tracking.internal.sensors

import kotlin.Pair

internal class CooldownElapsedFilter(
    private val nowElapsedMs: Long,
    private val lastRangedByBssid: Map<String, Long>,
    private val cooldownMs: Long
) : (Pair<String, Int>) -> Boolean {
    override fun invoke(p1: Pair<String, Int>): Boolean {
        // Never ranged: treat as far in the past without overflowing the subtraction
        val last = lastRangedByBssid[p1.first] ?: (Long.MIN_VALUE / 2)
        // Passes once the gap reaches cooldownMs: last=1000, now=6000, cooldown=5000 gives 5000 >=
        // 5000.
        return nowElapsedMs - last >= cooldownMs
    }
}
