package com.dorsavel.sdks.tracking

/** A timestamped live location point (see [LiveMonitor] location track). */
data class LiveLatLng(val lat: Double, val lon: Double, val tsMs: Long)
