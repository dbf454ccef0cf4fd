package com.dorsavel.sdks.tracking.internal

import android.content.Context
import com.dorsavel.sdks.tracking.internal.network.Network

/**
 * Persists the client-supplied Doorstep AI API key in its own
 * SharedPreferences file so it can be restored after a process restart.
 */
object ApiKeyStore {
    private const val PREFS_NAME = "DorsaVelAuth"
    private const val KEY_API_KEY = "apiKey"

    fun persist(context: Context, key: String) {
        // Blank keys are never written, so a previously stored key is kept instead of being
        // replaced with an unusable value.
        if (key.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_API_KEY, key)
            .apply()
    }

    /**
     * Returns null when nothing is stored or the stored value is blank, so callers only ever see a
     * usable key.
     */
    fun load(context: Context): String? {
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_API_KEY, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_API_KEY)
            .apply()
    }

    /**
     * Re-applies a persisted API key to the live [DataHolder] network layer
     * when no key is set there yet, and marks the key as available in
     * [ConfigManager]. No-op when a key is already present.
     *
     * @return whether a usable API key is now present on the network layer.
     */
    fun restoreIfNeeded(context: Context): Boolean {
        // ConfigManager is initialised with the application context before markApiKeyAvailable
        // below can run.
        if (ConfigManager.appContext == null) ConfigManager.init(context.applicationContext)

        val network: Network = DataHolder.getInstance(context.applicationContext).dataManager.network
        // A key already set on the network layer takes precedence, and the persisted key is not
        // read.
        if (network.apiKey.isNotBlank()) return true

        val loaded = load(context) ?: return false

        network.apiKey = loaded
        ConfigManager.markApiKeyAvailable()
        SDKLogger.i("ApiKeyStore", "Restored persisted API key after process restart; config gate unblocked")
        return true
    }
}
