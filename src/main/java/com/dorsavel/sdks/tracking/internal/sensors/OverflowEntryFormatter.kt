/*
 * Turns a counter map entry into one text fragment for joined output.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import java.util.concurrent.atomic.AtomicLong

/** Formats an entry as "key=count". */
private object OverflowEntryFormatter : (Map.Entry<String, AtomicLong>) -> CharSequence {
    /**
     * The count is read once, when invoked, so later increments are not reflected in text already
     * built.
     */
    override fun invoke(entry: Map.Entry<String, AtomicLong>): CharSequence =
        "${entry.key}=${entry.value.get()}"
}
