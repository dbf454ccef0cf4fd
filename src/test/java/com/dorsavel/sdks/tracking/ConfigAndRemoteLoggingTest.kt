/*
 * Robolectric tests that run ConfigManager and RemoteLogger against a local StubServer: fetching,
 * persisting and restoring config, keeping it on failed fetches, retrying with growing delays,
 * waiting for an API key, applying an override, and filtering, batching and capping remote log
 * lines. setUp points configApiUrl at a fresh server, clears the key and calls restart, which
 * resets ConfigManager's static state by reflection while preferences stay, so each test and each
 * simulated restart begins as a new process would. tearDown turns off the override and remote
 * logging and clears the key again.
 */
package com.dorsavel.sdks.tracking

import android.content.Context
import com.dorsavel.sdks.tracking.internal.ApiKeyStore
import com.dorsavel.sdks.tracking.internal.AppConfiguration
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.RemoteLogger
import com.dorsavel.sdks.tracking.internal.SDKLogLevel
import com.dorsavel.sdks.tracking.internal.SDKLogger
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the application context, SharedPreferences and ShadowLog that the tests
 * read.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigAndRemoteLoggingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the network object DataHolder currently holds.
     */
    private val network get() = DataHolder.getInstance(context).dataManager.network
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = StubServer().start()
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        ApiKeyStore.clear(context)
        network.apiKey = ""
        restart()
    }

    @After fun tearDown() {
        ConfigManager.setConfigOverride(null, false)
        // Turns remote logging off so lines from later tests are neither queued nor sent.
        RemoteLogger.configure(context, false, SDKLogLevel.WARNING, 30.0, 50, 1000)
        network.apiKey = ""
        ApiKeyStore.clear(context)
        server.stop()
    }

    /** What a new process gives ConfigManager: its in-memory state as first loaded; its preferences stay. */
    private fun restart() {
        fun field(name: String) = ConfigManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("inFlight").get(null) as Deferred<*>?)?.cancel()
        (field("_configFetched").get(null) as MutableSharedFlow<*>).resetReplayCache()
        // Names must match ConfigManager's private fields; a renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        mapOf(
            "current" to AppConfiguration.default, "hasFetched" to false, "hasLastGood" to false, "inFlight" to null,
            "appContext" to null, "overrideEnabled" to false, "overridePatchJson" to null,
        ).forEach { (name, value) -> field(name).set(null, value) }
        // The key gate is a val: a new process has a new one.
        TestHost.setStatic(field("apiKeyAvailable"), CompletableDeferred<Unit>())
    }

    /**
     * Waits for the next emitted config; past the timeout, withTimeout throws and the test fails.
     */
    private fun nextFetched(timeoutMs: Long = 5_000): AppConfiguration =
        runBlocking { withTimeout(timeoutMs) { ConfigManager.configFetched.first() } }

    private fun fetch(): AppConfiguration? = runBlocking { ConfigManager.fetch() }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Lines of this test's tag that reached the server, in arrival order. */
    private fun received(): List<String> = server.records["logs"].orEmpty()
        .flatMap { it.jsonObject.getValue("logs").jsonArray }
        .map { it.jsonObject.getValue("message").jsonPrimitive.content }
        .filter { it.startsWith("$TAG: ") }.map { it.removePrefix("$TAG: ") }

    /**
     * The 1-second flush interval lets the waits below see uploads quickly; the assertion makes
     * sure logging is on before the test logs anything.
     */
    private fun serveRemoteLogging(minLevel: String, batchSize: Int, maxQueueSize: Int) {
        server.configJson = """{"remoteLogging": {"enabled": true, "minLevel": "$minLevel", "flushIntervalSeconds": 1.0,
            "batchSize": $batchSize, "maxQueueSize": $maxQueueSize}}"""
        network.apiKey = "test-key"
        ConfigManager.init(context)
        assertTrue(fetch()!!.remoteLogging.enabled)
    }

    @Test fun hostKeyFetchesAppliesPersistsAndEmitsConfigThatInitRestoresAfterRestart() {
        server.configJson = """{"misc": {"dataPushDelayIntervalSeconds": 7, "defaultSessionTimeoutSeconds": 321.0}}"""
        // Without a key no fetch starts; setAPIKey releases it.
        DorsaVel.init(context) { it.getOrThrow() }
        DorsaVel.setAPIKey("test-key")

        val fetched = nextFetched()
        assertEquals(server.baseUrl, fetched.network.resolvedUri)
        assertEquals(321.0, fetched.misc.defaultSessionTimeoutSeconds!!, 0.0)
        assertEquals(fetched, ConfigManager.current)
        // Applied to the data layer, whose requests now go to the served network.uri.
        assertTrue(logs("DataManager").contains("Configured data push delay interval to 7s"))
        assertEquals(server.baseUrl, network.baseUrl)

        // With the server gone, the config can only come back from what the first fetch persisted.
        server.stop()
        restart()
        ConfigManager.init(context)
        assertEquals(fetched, ConfigManager.current)
    }

    @Test fun refusedUndecodableOrUnreachableFetchKeepsTheCurrentConfig() {
        network.apiKey = "test-key"
        ConfigManager.init(context)
        server.configJson = """{"misc": {"defaultSessionTimeoutSeconds": 321.0}}"""
        val good = fetch()!!

        // A 401 with a body: the failure is logged with the status and the server's error text.
        server.route("GET", "/v1/refused") { 401 to """{"error": "invalid key"}""" }
        ConfigManager.configApiUrl = server.baseUrl + "/v1/refused"
        assertNull(fetch())
        assertTrue(logs("ConfigManager").any { it.startsWith("Config fetch failed with HTTP 401") && "invalid key" in it })

        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        // A string where a number is expected, so decoding fails.
        server.configJson = """{"misc": {"defaultSessionTimeoutSeconds": "soon"}}"""
        assertNull(fetch())

        // Started and stopped at once, so its URL has nothing listening.
        val gone = StubServer().start().also { it.stop() }
        ConfigManager.configApiUrl = gone.baseUrl + CONFIG_PATH
        assertNull(fetch())

        assertEquals(good, ConfigManager.current)
        // Failed fetches emit nothing: the replay cache still holds only the good config.
        assertEquals(listOf(good), ConfigManager.configFetched.replayCache)
    }

    @Test fun failedFirstFetchIsRetriedWithGrowingDelaysUntilTheServerAnswers() {
        val attempts = CopyOnWriteArrayList<Long>()
        server.route("GET", "/v1/flaky") {
            // Monotonic milliseconds, so the gaps below measure the real retry delays.
            attempts += System.nanoTime() / 1_000_000
            // The first two attempts get 503, the third gets 200.
            if (attempts.size < 3) 503 to """{"error": "down"}"""
            else 200 to """{"network": {"uri": "${server.baseUrl}"}, "misc": {"defaultSessionTimeoutSeconds": 5.0}}"""
        }
        ConfigManager.configApiUrl = server.baseUrl + "/v1/flaky"
        network.apiKey = "test-key"
        ConfigManager.init(context)
        ConfigManager.preloadAsync()

        assertTrue(TestHost.waitUntil { attempts.size >= 1 })
        // While retries are pending, current stays at the default.
        assertEquals(AppConfiguration.default, ConfigManager.current)
        val fetched = nextFetched(timeoutMs = 8_000)
        assertEquals(5.0, fetched.misc.defaultSessionTimeoutSeconds!!, 0.0)
        assertEquals(3, attempts.size)
        // 100 ms of slack under 1 s and 2 s: attempts at 0, 1_000 and 3_000 pass, and the whole
        // run ends near 3 s, inside the 8 s timeout.
        assertTrue("first retry after ~1s: $attempts", attempts[1] - attempts[0] >= 900)
        assertTrue("second retry after ~2s: $attempts", attempts[2] - attempts[1] >= 1_900)
        assertEquals(fetched, ConfigManager.current)
    }

    @Test fun withoutKeyFirstFetchWaitsUntilTheHostSetsOne() {
        DorsaVel.init(context) { it.getOrThrow() }
        val loaded = CoroutineScope(Dispatchers.IO).async { ConfigManager.ensureLoaded() }
        try {
            // Half a second in which a fetch not waiting for the key would have logged an attempt.
            Thread.sleep(500)
            assertFalse(loaded.isCompleted)
            assertTrue(logs("ConfigManager").none { it.startsWith("Config fetch") })

            DorsaVel.setAPIKey("test-key")
            val config = runBlocking { withTimeout(5_000) { loaded.await() } }
            assertEquals(server.baseUrl, config.network.resolvedUri)
            // The first attempt waited for the key rather than failing and backing off.
            assertTrue(logs("ConfigManager").contains("Config fetch succeeded on attempt 1"))
        } finally {
            // Cancels the waiting fetch if an assertion failed first, so it doesn't outlive the
            // test.
            loaded.cancel()
        }
    }

    @Test fun overrideAppliesAtOnceAndToFetchedBodiesAcrossRestart() {
        network.apiKey = "test-key"
        ConfigManager.init(context)
        ConfigManager.setConfigOverride("""{"misc": {"defaultSessionTimeoutSeconds": 77.0}}""", enabled = true)
        assertEquals(77.0, ConfigManager.current.misc.defaultSessionTimeoutSeconds!!, 0.0)
        // The effective JSON decodes back to exactly the config in force.
        assertEquals(ConfigManager.current, ConfigManager.json.decodeFromString(AppConfiguration.serializer(), ConfigManager.getEffectiveConfigJson()))

        server.configJson = """{"misc": {"defaultSessionTimeoutSeconds": 321.0, "dataPushDelayIntervalSeconds": 7}}"""
        // restart keeps preferences, so the override stored above must survive it.
        restart()
        ConfigManager.init(context)
        // Override fields win and the rest comes from the server: 77 replaces the served 321,
        // while 7 stays as served.
        val patched = fetch()!!
        assertEquals(77.0, patched.misc.defaultSessionTimeoutSeconds!!, 0.0)
        assertEquals(7L, patched.misc.dataPushDelayIntervalSeconds)
        assertEquals(server.baseUrl, patched.network.resolvedUri)

        // With the override off, the next fetch returns the served 321.
        ConfigManager.setConfigOverride(null, enabled = false)
        assertEquals(321.0, fetch()!!.misc.defaultSessionTimeoutSeconds!!, 0.0)
    }

    @Test fun remoteLoggingSendsLinesAtOrAboveMinLevelInBatchesOnlyWhileOn() {
        network.apiKey = "test-key"
        ConfigManager.init(context)
        // Logged before remote logging is on, so it must not reach the server.
        SDKLogger.e(TAG, "while off")
        serveRemoteLogging(minLevel = "warning", batchSize = 2, maxQueueSize = 100)

        // Against minLevel warning, w1 and e1 pass and i1 and d1 are dropped, so exactly [w1, e1]
        // arrive.
        SDKLogger.w(TAG, "w1")
        SDKLogger.i(TAG, "i1")
        SDKLogger.d(TAG, "d1")
        SDKLogger.e(TAG, "e1")
        assertTrue(TestHost.waitUntil { received().size >= 2 })
        assertEquals(listOf("w1", "e1"), received())
        val batches = server.records.getValue("logs").map { it.jsonObject }
        // batchSize 2 caps each upload at two lines.
        assertTrue(batches.all { it.getValue("logs").jsonArray.size in 1..2 })
        assertEquals(BuildConfig.SDK_VERSION_NAME, batches[0].getValue("sdkVersion").jsonPrimitive.content)
    }

    @Test fun queueCapDropsTheOldestLines() {
        serveRemoteLogging(minLevel = "warning", batchSize = 50, maxQueueSize = 2)
        // Five lines into a queue capped at 2 leave only q4 and q5.
        for (i in 1..5) SDKLogger.w(TAG, "q$i")
        assertTrue(TestHost.waitUntil { received().isNotEmpty() })
        assertEquals(listOf("q4", "q5"), received())
    }

    /**
     * At minLevel debug anything the upload path logs would qualify, so this shows those lines are
     * kept out of the queue.
     */
    @Test fun uploadOwnLinesDoNotFeedTheQueue() {
        serveRemoteLogging(minLevel = "debug", batchSize = 1, maxQueueSize = 100)
        SDKLogger.d(TAG, "one")
        assertTrue(TestHost.waitUntil { received() == listOf("one") })
        // Past another flush interval, nothing the uploads themselves logged has come back.
        Thread.sleep(1_500)
        val messages = server.records.getValue("logs")
            .flatMap { it.jsonObject.getValue("logs").jsonArray }.map { it.jsonObject.getValue("message").jsonPrimitive.content }
        // No sent message mentions the logs endpoint the uploads post to.
        assertTrue(messages.toString(), messages.none { "/v1/logs" in it })
    }

    private companion object {
        /**
         * Both the log tag and, as "ConfigTest: ", the prefix that received() keeps and strips.
         */
        const val TAG = "ConfigTest"
    }
}
