package com.dorsavel.sdks.tracking.internal.network

import kotlinx.serialization.Serializable

@Serializable
data class NewEventBodyInput(
    val events: List<Event>
)
