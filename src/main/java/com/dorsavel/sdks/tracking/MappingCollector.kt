package com.dorsavel.sdks.tracking

import com.dorsavel.sdks.tracking.internal.AppConfiguration

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that transforms AppConfiguration to timestamp and emits to outer collector
 *
 * @param collector The downstream collector to emit timestamps to
 */
internal class MappingCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<AppConfiguration> {
    override suspend fun emit(value: AppConfiguration) {
        // The configuration's contents are ignored; each emission becomes its arrival wall-clock
        // time.
        val timestamp = System.currentTimeMillis()
        collector.emit(timestamp)
    }
}
