package com.dorsavel.sdks.tracking.internal

import android.content.Context
import java.util.UUID

/**
 * Persistent device identifier.
 *
 * A UUID generated on first call and stored in SharedPreferences so it survives
 * across process restarts until [reset] is called.
 */
internal object DeviceIdentifier {

    private const val KEY_UUID = "DorsaVel.persistentDeviceUUID.v1"
    private const val PREFS_NAME = "DorsaVel.DeviceIdentifier"

    private val lock = Any()

    @Volatile
    private var cachedUUID: String? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * Stores the application context so SharedPreferences can be read and written later.
     * Only the Application context is kept, never the passed-in context itself.
     */
    fun init(context: Context) {
        // Only the first call stores a context, so a later init with another context is ignored.
        // The second null check inside the lock stops two racing callers from both assigning it.
        if (appContext == null) {
            synchronized(lock) {
                if (appContext == null) {
                    appContext = context.applicationContext
                }
            }
        }
        // Pre-warm the cache so the first access is off the hot path.
        getOrCreateUUID()
    }

    /**
     * Return the persistent UUID, creating and persisting one if absent. Safe to call
     * from any thread; idempotent.
     */
    fun getOrCreateUUID(): String {
        cachedUUID?.let { return it }
        synchronized(lock) {
            // Checked again under the lock because another thread may have filled the cache while
            // this one waited.
            cachedUUID?.let { return it }
            val ctx = appContext
            val prefs = ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs?.getString(KEY_UUID, null)
            // An empty stored string is treated as absent and replaced.
            val uuid = if (stored.isNullOrEmpty()) {
                val fresh = UUID.randomUUID().toString()
                // apply() writes asynchronously, so the value is cached and returned before it
                // reaches disk. Without init, prefs is null and the fresh UUID lives only in the
                // cache.
                prefs?.edit()?.putString(KEY_UUID, fresh)?.apply()
                fresh
            } else {
                stored
            }
            cachedUUID = uuid
            return uuid
        }
    }

    /**
     * Reset the identifier, clearing both the cache and the stored value.
     */
    fun reset() {
        synchronized(lock) {
            // Clearing the cache forces the next call to generate and store a new UUID.
            cachedUUID = null
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.remove(KEY_UUID)
                ?.apply()
        }
    }
}
