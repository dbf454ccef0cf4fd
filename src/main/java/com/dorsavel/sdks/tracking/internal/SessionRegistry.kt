/*
 * Keeps all sessions as one JSON object, keyed by client session id, in a single preference
 * string; each change decodes the whole map, edits it and writes it back. register,
 * recordServerSession and setTimeoutDeadline may come in any order: the first creates the entry
 * and later ones set only their own fields, keeping the rest.
 */
package com.dorsavel.sdks.tracking.internal

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Delivery sessions in flight, persisted in SharedPreferences so that a restarted process can
 * resume them. Every read-modify-write holds one lock, so callers on several threads don't lose
 * each other's changes.
 */
internal object SessionRegistry {

    private const val PREFS_NAME = "DorsaVelSessionRegistry"
    private const val KEY_SESSIONS = "sessions"
    private const val TAG = "SessionRegistry"

    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true }
    private val mapSerializer = MapSerializer(String.serializer(), Entry.serializer())

    /** One session: its server id once known, its target, and its auto-stop deadline if any. */
    @Serializable
    data class Entry(
        val serverSessionId: String?,
        val target: String,
        val manualForeground: Boolean,
        val timeoutDeadlineEpochMs: Long? = null,
    )

    /**
     * A repeated register for the same id replaces target and manualForeground and keeps the other
     * two fields.
     */
    fun register(ctx: Context, sessionId: String, target: String, manualForeground: Boolean) {
        update(ctx) { sessions ->
            // A server id or deadline written before the service registered the session is kept.
            val previous = sessions[sessionId]
            sessions[sessionId] = Entry(previous?.serverSessionId, target, manualForeground, previous?.timeoutDeadlineEpochMs)
        }
    }

    fun unregister(ctx: Context, sessionId: String) {
        update(ctx) { it.remove(sessionId) }
    }

    fun all(ctx: Context): Map<String, Entry> = synchronized(lock) { read(ctx) }

    /**
     * Before register runs, a placeholder with an empty target and manualForeground false is
     * stored; register later replaces both and keeps this server id.
     */
    fun recordServerSession(ctx: Context, clientSessionId: String, serverSessionId: String) {
        update(ctx) { sessions ->
            sessions[clientSessionId] = sessions[clientSessionId]?.copy(serverSessionId = serverSessionId)
                ?: Entry(serverSessionId, "", false)
        }
    }

    fun setTimeoutDeadline(ctx: Context, sessionId: String, deadlineEpochMs: Long) {
        update(ctx) { sessions ->
            sessions[sessionId] = sessions[sessionId]?.copy(timeoutDeadlineEpochMs = deadlineEpochMs)
                ?: Entry(null, "", false, deadlineEpochMs)
        }
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key or an undecodable string both yield an empty map, and the next update then
     * writes that map back over the unreadable string.
     */
    private fun read(ctx: Context): Map<String, Entry> {
        val raw = prefs(ctx).getString(KEY_SESSIONS, null) ?: return emptyMap()
        return try {
            json.decodeFromString(mapSerializer, raw)
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Unreadable session registry; starting empty: ${e.message}")
            emptyMap()
        }
    }

    /**
     * The lock spans read, change and write, so two updates can't both start from the same old
     * map; apply() updates the in-memory preferences at once, so the next read already sees the
     * change.
     */
    private fun update(ctx: Context, change: (MutableMap<String, Entry>) -> Unit) {
        synchronized(lock) {
            val sessions = read(ctx).toMutableMap()
            change(sessions)
            prefs(ctx).edit().putString(KEY_SESSIONS, json.encodeToString(mapSerializer, sessions)).apply()
        }
    }
}
