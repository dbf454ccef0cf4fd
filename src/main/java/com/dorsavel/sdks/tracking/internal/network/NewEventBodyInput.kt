/*
 * Holds a list of Event values, which kotlinx.serialization encodes as one object with an events
 * field.
 */
package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
internal data class NewEventBodyInput(
    val events: List<Event>
)
