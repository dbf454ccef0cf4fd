/*
 * Exercises session calls, batch uploads, retry and cache rules and link generation against the
 * stub server through the Network owned by DataHolder's DataManager. setUp builds a fresh holder,
 * points ConfigManager at the stub and fetches an empty misc section. Tests then serve new misc
 * settings through fetchConfig, which changes how the shared DataManager and Network behave on
 * their next call. tearDown stops the flush worker and clears its cache on the IO dispatcher, so
 * cached requests do not leak into the next test.
 */
package com.dorsavel.sdks.tracking

import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.MetadataCollector
import com.dorsavel.sdks.tracking.internal.network.BatchData
import com.dorsavel.sdks.tracking.internal.network.FlushAttemptResult
import com.dorsavel.sdks.tracking.internal.network.GoLinkService
import com.dorsavel.sdks.tracking.internal.network.Network
import com.dorsavel.sdks.tracking.internal.network.NewSessionBodyInput
import com.dorsavel.sdks.tracking.internal.sensors.AccelData
import com.dorsavel.sdks.tracking.internal.sensors.DataManager
import com.dorsavel.sdks.tracking.internal.sensors.LocationData
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanData
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanEvent
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The network jobs through the Network, FlushWorker and PendingBatchStore that DataManager builds, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var dataManager: DataManager
    private lateinit var network: Network

    @Before fun setUp() {
        TestHost.allowPatch()
        server = StubServer().start()
        // A holder of this test's application, so that its network callbacks and files are this test's.
        DataHolder.instance = null
        // configApiUrl is set before init, so every fetch goes to the stub.
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        ConfigManager.init(app)
        dataManager = DataHolder.getInstance(app).dataManager
        network = dataManager.network
        // Sets the key directly on Network rather than through DorsaVel.setAPIKey.
        network.apiKey = "test-key"
        TestHost.setConnected(app, true)
        // Every test starts from a config whose misc section is empty.
        fetchConfig("{}")
    }

    @After fun tearDown() {
        network.flushWorker.stop()
        runBlocking { withContext(Dispatchers.IO) { network.flushWorker.clearCache() } }
        server.stop()
        DataHolder.instance = null
    }

    /** Serves [misc] as the config's misc section and fetches it, as the program does. */
    private fun fetchConfig(misc: String) {
        // Each call replaces the whole misc section, so a test restates every setting it needs at
        // each step.
        server.configJson = """{"network": {"http3Enabled": false}, "misc": $misc}"""
        runBlocking { assertNotNull(ConfigManager.fetch()) }
        // Applying the fetched config must leave the network's baseUrl on the stub.
        assertEquals(server.baseUrl, network.baseUrl)
    }

    /**
     * Opens a session for a client ID and returns the server id Network stored under it; getValue
     * throws if none was stored.
     */
    private fun openSession(client: String): String = runBlocking {
        assertNotNull(network.newSession(NewSessionBodyInput("1 Main St", "android", "dev-1", client, "2.2.3")))
        network.activeDeliveries.getValue(client)
    }

    private fun records(kind: String): List<JsonObject> = server.records[kind].orEmpty().map { it.jsonObject }

    private fun submitAccel(n: Int) = repeat(n) {
        // The time fields step by 0.01 and x by 0.1 per sample, so n calls give n distinct
        // samples, e.g. x = 0.0, 0.1, 0.2 for n = 3.
        dataManager.submitAccel(AccelData(100.0 + it * 0.01, 1_700_000_000.0 + it * 0.01, 0.1 * it, 0.2, 9.81))
    }

    /** Adds a data route that answers [status] and counts its requests. */
    private fun failDataPushes(status: AtomicInteger): AtomicInteger {
        val hits = AtomicInteger()
        server.route("PATCH", "/v1/session/android") { hits.incrementAndGet(); status.get() to """{"message":"failing"}""" }
        return hits
    }

    /**
     * A session opened with metadata and coordinates sends both in its body. An event then goes to
     * the same server id with exactly the given name and timestamp, and completing the session
     * sends the complete request and forgets the client's server id.
     */
    @Test fun sessionOpenedEventSentAndCompleted() = runBlocking {
        val body = NewSessionBodyInput("1 Main St", "android", "dev-1", "client-1", "2.2.3",
            metadata = MetadataCollector.collect(app, ConfigManager.current), coordinates = LatLngObject(52.5, 13.4))
        assertNotNull(network.newSession(body))
        val id = network.activeDeliveries.getValue("client-1")
        val kept = records("session").single()
        assertEquals(id, kept["id"]!!.jsonPrimitive.content)
        val sent = kept["body"]!!.jsonObject
        assertEquals("client-1", sent["clientSessionId"]!!.jsonPrimitive.content)
        assertEquals("35", sent["metadata"]!!.jsonObject["androidApiLevel"]!!.jsonPrimitive.content)
        assertEquals("52.5", sent["coordinates"]!!.jsonObject["latitude"]!!.jsonPrimitive.content)

        network.setTriggerEvent("client-1", "isWalking", 1000.0)
        val event = records("event").single()
        assertEquals(id, event["id"]!!.jsonPrimitive.content)
        assertEquals("""{"events":[{"name":"isWalking","timestamp":1000.0}]}""", event["body"].toString())

        network.completeSession("client-1")
        assertEquals(id, records("complete").single()["id"]!!.jsonPrimitive.content)
        assertNull(network.activeDeliveries["client-1"])
    }

    @Test fun aStartAnsweredAfterItsStopCompletesItsOwnSessionInsteadOfPublishingIt() = runBlocking {
        val body = NewSessionBodyInput("1 Main St", "android", "dev-1", "client-1", "2.2.3")
        // Start, stop, start again; the first start's answer arrives only then.
        val first = network.beginStartGeneration("client-1")
        network.completeSession("client-1")
        val second = network.beginStartGeneration("client-1")
        assertNull(network.newSession(body, first))
        // The second start is stopped too before its answer arrives.
        network.completeSession("client-1")
        assertNull(network.newSession(body, second))
        assertNull(network.activeDeliveries["client-1"])
        // Comparing the two id lists in order shows that every session the stale starts opened was
        // completed.
        assertEquals(records("session").map { it["id"] }, records("complete").map { it["id"] })
    }

    @Test fun aLiveJsonPushSendsItsIdempotencyKey() = runBlocking {
        openSession("client-1")
        val keys = CopyOnWriteArrayList<String?>()
        server.route("PATCH", "/v1/session/android") { keys += it.headers["idempotency-key"]; 200 to "{}" }
        val batch = BatchData(emptyList(), emptyList(), emptyList(), gnssStatus = emptyList(), gnssMeasurement = emptyList(),
            gnssNavMessage = emptyList(), accel = listOf(AccelData(100.0, 1_700_000_000.0, 0.1, 0.2, 9.81)))
        assertNotNull(network.dataPush(batch, "key-1"))
        // The list equality also shows that exactly one request was made, carrying the given key.
        assertEquals(listOf("key-1"), keys)
    }

    @Test fun batchesQueuedAndSentAsJsonAndV3() = runBlocking {
        val id = openSession("client-1")
        submitAccel(5)
        dataManager.uploadDataBatch(forceDrain = true)
        val json = records("samples").single()
        assertEquals(id, json["session"]!!.jsonPrimitive.content)
        assertEquals("json", json["format"]!!.jsonPrimitive.content)
        // streams counts rows per stream: the 5 accel samples just submitted.
        assertEquals("""{"accel":5}""", json["streams"].toString())
        // A successful drain leaves no batch pending.
        assertEquals(0, dataManager.debugPendingBatchCount())

        fetchConfig("""{"payloadFormat": "v3"}""")
        submitAccel(4)
        dataManager.submitWifiUpdates(WifiScanEvent(listOf(ap("aa:01"), ap("aa:02")), 1_700_000_000_000, 40, true, 2, true))
        dataManager.submitLocationUpdates(LocationData(52.5, 13.4, 30.0, 5f, 1f, 0.5f, 90f, 10f, 3f, 1_700_000_000.0, 1L, "gps", false))
        dataManager.uploadDataBatch(forceDrain = true)
        val v3 = records("samples")[1]
        assertEquals(id, v3["session"]!!.jsonPrimitive.content)
        assertEquals("v3", v3["format"]!!.jsonPrimitive.content)
        // Stream 2 is accel, table 30 holds one row per access point, location rides in the JSON remainder.
        assertEquals("""{"2":4,"30":2,"location":1}""", v3["streams"].toString())
        assertEquals(0, dataManager.debugPendingBatchCount())
    }

    @Test fun drainBacksOffOnServerErrorsDropsOnClientErrorsAndDeadLetters() = runBlocking {
        openSession("client-1")
        val status = AtomicInteger(503)
        val hits = failDataPushes(status)

        // A 5xx keeps the batch, due again only after its backoff.
        fetchConfig("""{"retryBaseDelayMs": 3600000, "retryMaxDelayMs": 3600000}""")
        submitAccel(3)
        dataManager.uploadDataBatch(forceDrain = true)
        // The second drain finds the batch inside its hour-long backoff, so no second request is
        // made.
        dataManager.uploadDataBatch(forceDrain = true)
        assertEquals(1, hits.get())
        assertEquals(1, dataManager.debugPendingBatchCount())

        // A 4xx other than 408/429 drops a batch at once; the one backing off is not due yet.
        status.set(400)
        fetchConfig("""{"retryBaseDelayMs": 1, "retryMaxDelayMs": 1}""")
        submitAccel(3)
        hits.set(0)
        dataManager.uploadDataBatch(forceDrain = true)
        assertEquals(1, hits.get())
        // The one pending batch is the one from the 503 step; the new batch was dropped after its
        // single 400.
        assertEquals(1, dataManager.debugPendingBatchCount())

        // With no backoff left, retryable answers are resent until maxBatchRetries, then the batch is dead-lettered.
        status.set(429)
        fetchConfig("""{"retryBaseDelayMs": 1, "retryMaxDelayMs": 1, "maxBatchRetries": 3}""")
        submitAccel(3)
        hits.set(0)
        dataManager.uploadDataBatch(forceDrain = true)
        // All three hits belong to the new batch, resent within one drain until maxBatchRetries
        // and then dead-lettered. The batch still pending is the one from the 503 step.
        assertEquals(3, hits.get())
        assertEquals(1, dataManager.debugPendingBatchCount())
        // The failing route never keeps samples, so nothing was accepted.
        assertTrue(records("samples").isEmpty())
    }

    @Test fun statusSplitsRetryableFromPermanent() = runBlocking {
        val status = AtomicInteger()
        failDataPushes(status)
        // The route ignores the body, so an empty byte array is enough to get each status back.
        // Every answered status must set hadResponse.
        for ((code, expected) in listOf(
            400 to FlushAttemptResult.NonRetryableFailure, 404 to FlushAttemptResult.NonRetryableFailure,
            408 to FlushAttemptResult.RetryableFailure, 429 to FlushAttemptResult.RetryableFailure,
            500 to FlushAttemptResult.RetryableFailure, 503 to FlushAttemptResult.RetryableFailure,
            200 to FlushAttemptResult.Success,
        )) {
            status.set(code)
            val r = network.sendPreparedDataPush(ByteArray(0))
            assertEquals("status $code", expected, r.result)
            assertTrue("status $code", r.hadResponse)
        }
        // No answer at all is retryable, without a response.
        server.stop()
        val r = network.sendPreparedDataPush(ByteArray(0))
        assertEquals(FlushAttemptResult.RetryableFailure, r.result)
        assertFalse(r.hadResponse)
    }

    @Test fun offlineRequestsCachedAndFlushedWhenNetworkReturns() = runBlocking {
        val id = openSession("client-1")
        // Marking the host offline makes the event go to the cache instead of the server.
        TestHost.setConnected(app, false)
        network.setTriggerEvent("client-1", "enRoute", 5.0)
        assertTrue(network.flushWorker.hasCachedRequests())
        assertTrue(records("event").isEmpty())

        TestHost.setConnected(app, true)
        // Coming back online starts a flush without any call from the test, and it sends the event
        // to the same server id.
        assertTrue(TestHost.waitUntil { records("event").size == 1 })
        assertEquals(id, records("event").single()["id"]!!.jsonPrimitive.content)
        assertTrue(TestHost.waitUntil { runBlocking { !network.flushWorker.hasCachedRequests() } })
    }

    @Test fun retryableFailuresCachedAndReplayedPermanentOnesNot() = runBlocking {
        val id = openSession("client-1")
        val status = AtomicInteger(503)
        // Counts every request to the event route, cached replays included.
        val hits = AtomicInteger()
        server.route("PATCH", "/v1/session/event/$id") { req ->
            hits.incrementAndGet()
            if (status.get() == 200) server.keep("event", Json.parseToJsonElement(req.body.decodeToString()))
            status.get() to "{}"
        }
        // A 4xx is not cached.
        status.set(400)
        network.setTriggerEvent("client-1", "a", 1.0)
        assertFalse(network.flushWorker.hasCachedRequests())

        // A 5xx is cached; the flush the cache starts gives up after 10 failed replays and keeps it.
        status.set(503)
        network.setTriggerEvent("client-1", "b", 2.0)
        assertTrue(network.flushWorker.hasCachedRequests())
        // 12 hits: the 400 send of a, the 503 send of b and b's 10 failed replays.
        assertTrue(TestHost.waitUntil { hits.get() == 12 && !network.flushWorker.isProcessingCache() })
        assertTrue(network.flushWorker.hasCachedRequests())

        // The next flush sends it as it was cached.
        status.set(200)
        network.flushWorker.flushCachedRequests()
        // The replay sends b's original body unchanged.
        assertEquals("""{"events":[{"name":"b","timestamp":2.0}]}""", records("event").single().toString())
        assertFalse(network.flushWorker.hasCachedRequests())

        // A permanent failure during a flush discards the cached request.
        status.set(503)
        network.setTriggerEvent("client-1", "c", 3.0)
        // The 200 flush of b made 13 hits; c's own send and its 10 failed replays bring the count
        // to 24.
        assertTrue(TestHost.waitUntil { hits.get() == 24 && !network.flushWorker.isProcessingCache() })
        status.set(404)
        network.flushWorker.flushCachedRequests()
        // The 404 during this flush discards c, so the event records still hold only b.
        assertFalse(network.flushWorker.hasCachedRequests())
        assertEquals(1, records("event").size)
    }

    @Test fun goLinkReturnsServerLinkAndFailsOnEmptyKeyOrErrorStatus() = runBlocking {
        // The stub keeps the address, a dark flag for baseMap "dark" and the marker color without
        // its #, and the returned link must equal the link it recorded.
        val link = DorsaVel.generateLink("1 Main St", deliveryID = "d-1", baseMap = "dark", markerColor = "#FF0000",
            linkAPI = server.baseUrl, apiKey = "link-key")
        val kept = records("link").single()
        assertEquals(kept["link"]!!.jsonPrimitive.content, link)
        assertEquals("1 Main St", kept["address"]!!.jsonPrimitive.content)
        assertEquals("true", kept["dark"]!!.jsonPrimitive.content)
        assertEquals("FF0000", kept["markerColor"]!!.jsonPrimitive.content)

        try {
            GoLinkService.generateLink(server.baseUrl, "1 Main St", "")
            fail("empty key")
        } catch (e: GoLinkService.ApiException) {
            // An empty key throws ApiException with statusCode 0.
            assertEquals(0, e.statusCode)
        }
        try {
            GoLinkService.generateLink(server.baseUrl, "", "link-key")
            fail("error status")
        } catch (e: GoLinkService.ApiException) {
            assertEquals(400, e.statusCode)
            assertEquals("Link API 400: address is required", e.message)
        }
        // A count of 1 shows that neither failing call added a link record.
        assertEquals(1, records("link").size)
    }

    /**
     * Builds one access-point entry for a scan in which only the BSSID varies.
     */
    private fun ap(bssid: String) =
        WifiScanData(bssid, "net", -60, 2412, "[WPA2]", 0, 2412, 0, false, 1_700_000_000_000, false, null, null, -60)
}
