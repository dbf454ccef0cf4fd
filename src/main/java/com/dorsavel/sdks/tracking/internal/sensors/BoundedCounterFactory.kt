/*
 * Supplies a new AtomicLong counter starting at zero for any key, ignoring the key itself.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import java.util.concurrent.atomic.AtomicLong

private object BoundedCounterFactory : (String) -> AtomicLong {
    override fun invoke(key: String): AtomicLong = AtomicLong(0L)
}
