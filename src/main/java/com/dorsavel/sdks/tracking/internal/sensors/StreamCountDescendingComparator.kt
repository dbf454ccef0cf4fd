/*
 * Sorts counter map entries so the highest counts come first.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import java.util.concurrent.atomic.AtomicLong

/** Orders entries by their count, descending. */
private class StreamCountDescendingComparator : Comparator<Map.Entry<String, AtomicLong>> {
    /**
     * Comparing b against a reverses natural order: counts 5 and 9 yield positive, so 9 sorts
     * first; equal counts yield zero.
     */
    override fun compare(a: Map.Entry<String, AtomicLong>, b: Map.Entry<String, AtomicLong>): Int =
        b.value.get().compareTo(a.value.get())
}
