package com.dorsavel.sdks.tracking

/** The SDK's entry point: a host app calls it to track deliveries. */
object DorsaVel {
    // Permissions

    // Routes
}
