package com.dorsavel.sdks.tracking.internal

import android.content.Context
import android.util.Base64
import com.dorsavel.sdks.tracking.BuildConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

private const val TAG = "ConfigManager"

/**
 * Maps a remote log level to the SDK's local log level.
 */
internal fun RemoteLogLevel.toSdkLevel(): SDKLogLevel = when (this) {
    // The when has no else branch, so every RemoteLogLevel case must be mapped here.
    RemoteLogLevel.debug -> SDKLogLevel.DEBUG
    RemoteLogLevel.info -> SDKLogLevel.INFO
    RemoteLogLevel.warning -> SDKLogLevel.WARNING
    RemoteLogLevel.error -> SDKLogLevel.ERROR
    RemoteLogLevel.critical -> SDKLogLevel.CRITICAL
}

/**
 * Fetches, parses and distributes [AppConfiguration].
 *
 * A successfully fetched configuration is written to [current], applied to
 * the DataHolder and the RemoteLogger, and emitted via [configFetched].
 * Failed fetches are retried with exponential backoff.
 */
internal object ConfigManager {

    /**
     * Unknown keys from the server or from an override patch are dropped instead of failing the
     * decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * URL of the config endpoint. [BuildConfig.CONFIG_API] is a compile-time constant, so the
     * start and the tests set this to point the fetch elsewhere (e.g. the stub server).
     */
    @Volatile internal var configApiUrl: String = BuildConfig.CONFIG_API

    var current: AppConfiguration = AppConfiguration.default
        private set

    /** Configuration has been successfully fetched at least once. */
    @Volatile private var hasFetched = false

    /**
     * A real (persisted/decoded) configuration is available — e.g. the last
     * known-good config during a later session with no connectivity.
     */
    @Volatile private var hasLastGood = false

    /**
     * Flow that emits the configuration whenever a fetch completes.
     * Replay 1 so late subscribers still get the most recent value.
     */
    private val _configFetched = MutableSharedFlow<AppConfiguration>(
        replay = 1,
        extraBufferCapacity = 4
    )
    val configFetched: SharedFlow<AppConfiguration> = _configFetched.asSharedFlow()

    /** Application context stored during [init]. */
    var appContext: Context? = null
        private set

    /** Exponential backoff constants. */
    private const val INITIAL_BACKOFF_MS = 1_000L
    /**
     * 7,200,000 ms.
     */
    private const val MAX_BACKOFF_MS = 2L * 60L * 60L * 1_000L // 2 hours

    /**
     * Grace period for ensureLoaded() when an API key is already set. Within
     * this window, ensureLoaded() waits for the fetch; past it, it returns
     * whatever [current] holds (defaults or last-good) while the fetch keeps
     * retrying in the background.
     */
    private const val START_GRACE_MS = 15_000L

    /** Completed once the API key is set; the first fetch attempt waits on it. */
    private val apiKeyAvailable = CompletableDeferred<Unit>()

    /**
     * Signal that the API key has become available, releasing the first
     * config fetch attempt.
     */
    fun markApiKeyAvailable() {
        // complete returns false once already completed, so this logs only the first time.
        if (apiKeyAvailable.complete(Unit)) {
            SDKLogger.i(TAG, "API key now available — config fetch can proceed")
        }
    }

    /**
     * Load the persisted config override and the last-good configuration
     * persisted by a previous session, and apply the result before the first
     * fetch attempt. Must be called once during startup.
     */
    fun init(context: Context) {
        // Must be set first, because both loaders and applyRuntimeConfiguration return early
        // without a context.
        appContext = context.applicationContext
        loadConfigOverride()
        loadLastGood()
        // Applies the last-good config, or the defaults if none could be restored.
        applyRuntimeConfiguration(current)
    }

    // ─── Config override (developer-controlled) ──

    private const val CONFIG_PREFS = "dorsavel_config"
    private const val KEY_LAST_GOOD = "last_good_config_json"
    private const val KEY_OVERRIDE_ENABLED = "config_override_enabled"
    private const val KEY_OVERRIDE_PATCH = "config_override_patch"

    /** True when a merge-patch override is persisted and enabled. */
    @Volatile private var overrideEnabled: Boolean = false

    /** The persisted merge-patch JSON document (may be present while disabled). */
    @Volatile private var overridePatchJson: String? = null

    val configOverrideEnabled: Boolean
        get() = overrideEnabled

    val configOverridePatch: String?
        get() = overridePatchJson

    private fun loadConfigOverride() {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
        overrideEnabled = prefs.getBoolean(KEY_OVERRIDE_ENABLED, false)
        overridePatchJson = prefs.getString(KEY_OVERRIDE_PATCH, null)
        if (overrideEnabled && !overridePatchJson.isNullOrBlank()) {
            SDKLogger.i(TAG, "Config override active on init (${overridePatchJson!!.length} bytes)")
        }
    }

    /**
     * Persist a merge-patch override document and, when enabled, apply it
     * to the in-memory configuration immediately, without waiting for the
     * next fetch.
     *
     * Semantics: JSON Merge Patch over the config object.
     * Throws [IllegalArgumentException] if [patchJson] is non-null but not
     * a valid JSON object document.
     */
    fun setConfigOverride(patchJson: String?, enabled: Boolean) {
        // A blank patch is stored as null. putString with null removes the preference key.
        val cleaned = patchJson?.takeIf { it.isNotBlank() }
        // Validate up front so callers get a hard failure rather than a
        // silently-ignored bad patch.
        if (cleaned != null) {
            try {
                // Throws if the text is not JSON or is valid JSON but not an object.
                json.parseToJsonElement(cleaned).jsonObject
            } catch (e: Exception) {
                throw IllegalArgumentException("Config override must be a JSON object: ${e.message}")
            }
        }
        overrideEnabled = enabled
        overridePatchJson = cleaned
        // Without a context, the override only lives in memory until the process ends.
        appContext?.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean(KEY_OVERRIDE_ENABLED, enabled)
            ?.putString(KEY_OVERRIDE_PATCH, cleaned)
            ?.apply()
        SDKLogger.i(TAG, "Config override set: enabled=$enabled bytes=${cleaned?.length ?: 0}")

        // Apply immediately so the behaviour is observable without a fetch.
        try {
            if (enabled && cleaned != null) {
                // The patch is merged over the current in-memory config, round-tripped through
                // JSON, not over a server body.
                val baseElement = json.parseToJsonElement(json.encodeToString(AppConfiguration.serializer(), current))
                val patchElement = json.parseToJsonElement(cleaned)
                val merged = mergePatch(baseElement, patchElement)
                // If the merged document fails to decode, the catch below leaves current
                // unchanged.
                current = json.decodeFromJsonElement(AppConfiguration.serializer(), merged)
                applyRuntimeConfiguration(current)
                SDKLogger.i(TAG, "Config override applied to in-memory config immediately (network.uri=${current.network.resolvedUri})")
            }
            // When disabled (or nothing to apply), [current] is left as is.
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Immediate override apply failed (will apply on next fetch): ${e.message}")
        }
    }

    /** Effective runtime configuration as JSON. */
    fun getEffectiveConfigJson(): String = try {
        json.encodeToString(AppConfiguration.serializer(), current)
    } catch (e: Exception) {
        "{}"
    }

    /** Re-fetch configuration in the background. */
    fun refreshInBackground() {
        retryScope.launch { fetch() }
    }

    /**
     * JSON Merge Patch: recursively merge [patch] over [base].
     * JSON objects merge key-by-key (recursing); explicit JSON `null` in the
     * patch removes the key; any other patch value (scalar, array, or a new
     * key) replaces wholesale. Returns the merged document.
     */
    private fun mergePatch(base: JsonElement, patch: JsonElement): JsonElement {
        // If either side is not an object, the patch replaces the base entirely, including a
        // scalar or array at the top level.
        if (base !is JsonObject || patch !is JsonObject) return patch
        val out = base.toMutableMap()
        for ((k, v) in patch) {
            when {
                // An explicit null deletes the key. A missing key in the patch leaves the base
                // value untouched.
                v is JsonNull -> out.remove(k)
                // Recurse only when both sides are objects. An object patching a scalar, or a key
                // new to the base, is copied as is.
                out[k] is JsonObject && v is JsonObject -> out[k] = mergePatch(out[k]!!, v)
                else -> out[k] = v
            }
        }
        return JsonObject(out)
    }

    /**
     * Merge the config override (JSON merge patch) onto a fetched config
     * body before it is decoded into [AppConfiguration].
     *
     * No-op when the override is disabled or empty. A parse / merge failure is
     * logged and the
     * server body is returned unchanged, so a bad override can never break the
     * config fetch.
     */
    internal fun applyOverrideToBody(body: String): String {
        if (!overrideEnabled) return body
        // Enabled but with no patch text also returns the body untouched.
        val patch = overridePatchJson?.takeIf { it.isNotBlank() } ?: return body
        return try {
            // If the body is not a JSON object, the result is the patch alone.
            val merged = mergePatch(json.parseToJsonElement(body), json.parseToJsonElement(patch))
            SDKLogger.i(TAG, "Applied config override merge-patch to fetched config")
            json.encodeToString(JsonElement.serializer(), merged)
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Config override merge failed, using server config verbatim: ${e.message}")
            body
        }
    }

    /**
     * Perform a single config fetch attempt.
     *
     * @return Parsed [AppConfiguration] on success, `null` on any failure.
     */
    suspend fun fetch(): AppConfiguration? {
        // A single attempt with no retry. Its result is not written to disk as last-good and does
        // not clear inFlight.
        val config = tryFetchOnce() ?: return null

        current = config
        applyRuntimeConfiguration(config)
        hasFetched = true
        // tryEmit never suspends. Replay 1 keeps the latest config for subscribers that arrive
        // later.
        _configFetched.tryEmit(config)

        return config
    }

    /** Internal wrapper so fetchWithExponentialBackoff can retry without
     *  emitting an error on every failed attempt. */
    private suspend fun tryFetchOnce(): AppConfiguration? = withContext(Dispatchers.IO) {
        fetchOnceInIo()
    }

    /**
     * One GET of the config from [configApiUrl] with the network layer's API key, on the calling
     * (IO) thread. Returns `null` on any failure and never throws; it sets, applies, persists and
     * emits nothing, which is left to its callers.
     */
    private fun fetchOnceInIo(): AppConfiguration? {
        var conn: HttpURLConnection? = null
        return try {
            val ctx = appContext ?: return null
            val apiKey = DataHolder.getInstance(ctx).dataManager.network.apiKey
            if (apiKey.isEmpty()) {
                SDKLogger.w(TAG, "Config fetch skipped: API key is empty")
                return null
            }
            // The key's client id, when it is a JWT that carries one, selects the client's config.
            val clientId = extractClientIdFromJwt(apiKey)
            val url = if (clientId == null) configApiUrl
                else "$configApiUrl?clientID=${URLEncoder.encode(clientId, "UTF-8")}"
            SDKLogger.d(TAG, "GET $url")
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $apiKey")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 20_000
                readTimeout = 20_000
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                SDKLogger.w(TAG, "Config fetch failed with HTTP $code: ${readErrorBody(conn)}")
                return null
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            json.decodeFromString(AppConfiguration.serializer(), applyOverrideToBody(body))
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Config fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Read the client id from a JWT's payload, trying `clientID`, then
     * `client_id`, then `sub`. Returns `null` if the token is malformed or
     * none of them is set.
     */
    internal fun extractClientIdFromJwt(jwt: String): String? {
        return try {
            val parts = jwt.split('.')
            // A JWT must have exactly three dot-separated segments: header, payload and signature.
            if (parts.size != 3) return null
            // The payload segment is unpadded base64url.
            val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
            // optString returns an empty string for a missing key, hence the emptiness checks.
            payload.optString("clientID").takeIf { it.isNotEmpty() }
                ?: payload.optString("client_id").takeIf { it.isNotEmpty() }
                ?: payload.optString("sub").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /** Error response body of [conn], or an empty string if there is none. */
    internal fun readErrorBody(conn: HttpURLConnection): String {
        return try {
            // errorStream is null when there is no error body, which gives "".
            conn.errorStream?.let { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun persistLastGood(cfg: AppConfiguration) {
        val ctx = appContext ?: return
        try {
            val raw = json.encodeToString(AppConfiguration.serializer(), cfg)
            ctx.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_GOOD, raw).apply()
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Failed to persist last-good config: ${e.message}")
        }
    }

    private fun loadLastGood() {
        val ctx = appContext ?: return
        try {
            val raw = ctx.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LAST_GOOD, null) ?: return
            // If decoding fails, current stays at the defaults and hasLastGood stays false.
            current = json.decodeFromString(AppConfiguration.serializer(), raw)
            hasLastGood = true
            SDKLogger.i(TAG, "Restored last-good config from disk")
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Failed to restore last-good config: ${e.message}")
        }
    }

    /** Serializes the start of the shared fetch: only one is started at a time. */
    private val fetchMutex = Mutex()

    /** Coroutine scope for config retry tasks. Uses [SupervisorJob] so a
     *  failure in one retry does not cancel others. */
    private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Single in-flight fetch. Cleared once a real fetch succeeds. */
    @Volatile private var inFlight: Deferred<AppConfiguration>? = null

    /**
     * Return the configuration, starting the shared backoff fetch if none is
     * in flight. Concurrent callers await the same fetch.
     *
     * Without an API key this waits until a real configuration is fetched.
     * With an API key set, it waits at most [START_GRACE_MS] and then returns
     * [current] (last-good or default) while the fetch keeps retrying.
     */
    suspend fun ensureLoaded(): AppConfiguration {
        if (hasFetched) return current

        // Release the first fetch attempt's API-key wait if a key is already set.
        val apiKeySet = appContext?.let { ctx ->
            val keySet = try {
                // Any failure to read the key counts as "no key", which makes the caller wait
                // without a time limit.
                DataHolder.getInstance(ctx).dataManager.network.apiKey.isNotEmpty()
            } catch (_: Exception) {
                false
            }
            if (keySet) markApiKeyAvailable()
            keySet
        } ?: false

        val fetchTask = fetchMutex.withLock {
            // Checked again under the lock because another caller's fetch may have succeeded while
            // this one waited. withLock is inline, so this return leaves ensureLoaded itself.
            if (hasFetched) return current
            // Reuse the running fetch so concurrent callers share one backoff loop. A new task is
            // only started when none is in flight, and it is cleared only after success.
            inFlight ?: retryScope.async { fetchWithExponentialBackoff() }.also { inFlight = it }
        }

        // With no API key this can wait forever: the backoff loop never gives up, and its first
        // attempt waits for markApiKeyAvailable.
        if (!apiKeySet) return fetchTask.await()

        // The timeout cancels only this await. fetchTask runs in retryScope's own job, so it keeps
        // retrying and will still apply and emit the config when it succeeds.
        val real = withTimeoutOrNull(START_GRACE_MS) { fetchTask.await() }
        if (real != null) return real
        SDKLogger.w(
            TAG,
            "Config fetch slow/unavailable after ${START_GRACE_MS}ms; starting on " +
                "${if (hasLastGood) "last-good" else "default"} config while retry continues"
        )
        return current // fetchTask keeps backing off, and will apply+emit a real config on eventual success
    }

    /** Start loading configuration in the background without waiting for it. */
    fun preloadAsync() {
        retryScope.launch { ensureLoaded() }
    }

    /**
     * Fetch with exponential backoff: 1s, 2s, 4s, 8s, ... cap 2h.
     * Never gives up; returns once a fetch succeeds, after applying,
     * persisting and emitting the configuration.
     *
     * The first attempt waits until the API key has been set (via
     * [markApiKeyAvailable]).
     */
    internal suspend fun fetchWithExponentialBackoff(): AppConfiguration {
        var delayMs = INITIAL_BACKOFF_MS

        if (!apiKeyAvailable.isCompleted) {
            SDKLogger.i(TAG, "Awaiting DorsaVel.setAPIKey(...) before first config fetch attempt…")
        }
        apiKeyAvailable.await()

        var attempt = 0

        while (true) {
            attempt++
            val config = tryFetchOnce()
            if (config != null) {
                current = config
                // current is written before the volatile hasFetched, so a caller that sees
                // hasFetched at the fast path also sees the new config.
                applyRuntimeConfiguration(config)
                hasFetched = true
                hasLastGood = true
                // Cleared only after hasFetched is true, so later callers return current instead
                // of starting another loop.
                inFlight = null
                persistLastGood(config)
                _configFetched.tryEmit(config)
                SDKLogger.i(TAG, "Config fetch succeeded on attempt $attempt")
                return config
            }
            // Integer division, so the log shows whole seconds.
            SDKLogger.w(TAG, "Config fetch attempt $attempt failed; retrying in ${delayMs / 1000}s")
            delay(delayMs)
            // Delays run 1s, 2s, 4s and so on. The 14th failure would give 8192s, which is capped
            // at 7200s, and the cap keeps the doubling from overflowing.
            delayMs = (delayMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    // ─── Private ───────────────────────────────────────────────────────

    private fun applyRuntimeConfiguration(config: AppConfiguration) {
        // Without a context, neither the DataHolder nor the RemoteLogger receives the config.
        val ctx = appContext ?: return

        try {
            DataHolder.getInstance(ctx).applyConfig(config)
        } catch (e: Exception) {
            SDKLogger.w(TAG, "Failed to apply config to DataHolder: ${e.message}")
        }

        RemoteLogger.configure(
            appContext = ctx,
            enabled = config.remoteLogging.enabled,
            minLevel = config.remoteLogging.minLevel.toSdkLevel(),
            flushIntervalSeconds = config.remoteLogging.flushIntervalSeconds,
            batchSize = config.remoteLogging.batchSize,
            maxQueueSize = config.remoteLogging.maxQueueSize
        )
    }
}
