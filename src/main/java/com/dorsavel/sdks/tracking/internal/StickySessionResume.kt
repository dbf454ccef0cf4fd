package com.dorsavel.sdks.tracking.internal

import com.dorsavel.sdks.tracking.DorsaVel

/**
 * Re-attaches persisted sessions after a restart. Sessions with a server id keep it, sessions with
 * only a target start fresh, and sessions with neither are unregistered.
 */
internal suspend fun TrackingService.resumeStickySessions(
        toResume: Map<String, SessionRegistry.Entry>,
        dataHolder: DataHolder
    ) {
        // The first session that reuses its persisted server id. It decides whether collection
        // must be restarted here, and routes that restart.
        var resumedClientId: String? = null
        for ((clientId, entry) in toResume) {
            // Another start may have raced us into activeSessions; don't
            // double-register an active session.
            if (clientId in activeSessions) continue
            val serverId = entry.serverSessionId
            if (serverId != null) {
                // Route this client id's deliveries to the persisted server session instead of
                // creating one.
                dataHolder.dataManager.network.activeDeliveries[clientId] = serverId
                activeSessions.add(clientId)
                if (resumedClientId == null) resumedClientId = clientId
                SDKLogger.i(
                    "TrackingService",
                    "Resumed session $clientId -> $serverId (no new server session)"
                )
            } else if (entry.target.isNotBlank()) {
                // No server session id was persisted: register the session locally and
                // start a new one for the persisted target.
                activeSessions.add(clientId)
                dataCollector.start(entry.target, clientId) { result ->
                    SDKLogger.i(
                        "TrackingService",
                        "Sticky-restart late start for $clientId: $result"
                    )
                }
            } else {
                // Unrecoverable: no server id and no target persisted. Drop it.
                SDKLogger.w(
                    "TrackingService",
                    "Dropping unrecoverable session $clientId (no server id, no target)"
                )
                SessionRegistry.unregister(applicationContext, clientId)
                // Nothing is left for a timeout to stop.
                continue
            }
            // Re-arm the session timeout from the persisted deadline.
            entry.timeoutDeadlineEpochMs?.let { DorsaVel.rearmSessionTimeout(applicationContext, clientId, it) }
        }

        val firstResumed = resumedClientId
        if (firstResumed != null && !dataHolder.collecting) {
            // Restart collection, routed through the first session to resume.
            dataHolder.startCollection(firstResumed, DeviceIdentifier.getOrCreateUUID())
        }
        // Counts sessions that were already active, not just ones resumed in this pass.
        if (activeSessions.isNotEmpty()) startWifiPositioning()
    }
