/*
 * Drives the public DorsaVel entry points end to end under Robolectric against a local stub
 * server. It checks what reaches the server, which services run in the foreground and what state
 * the SDK keeps afterwards. Each test calls ready() or init itself and starts deliveries through
 * started(), which blocks until the start callback fires; it then polls the stub's recorded
 * requests through services.waitUntil. host() resets the shared singletons and points
 * ConfigManager at the stub before every test. down() stops any delivery left over, then runs and
 * destroys the services and stops the server, so no test sees another's state.
 */
package com.dorsavel.sdks.tracking

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorsavel.sdks.tracking.internal.ApiKeyStore
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.SdkError
import com.dorsavel.sdks.tracking.internal.SessionRegistry
import com.dorsavel.sdks.tracking.internal.TrackingService
import com.dorsavel.sdks.tracking.internal.WifiPositioningService
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class DorsaVelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The stub server starts as each test instance is built, so its baseUrl is ready before host()
     * reads it; down() stops it again.
     */
    private val server = StubServer().start()
    /**
     * Tracks the services the tests start. Tests use it to run them, fetch a running instance by
     * type, simulate a sticky restart, destroy them all and poll a condition until it holds.
     */
    private val services = TestServices(app)

    @Before fun host() {
        // Grants the location and Wi-Fi state permissions to the test application before each
        // test, so every test starts from a host that already holds them.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        )
        // A test WorkManager has to exist before anything enqueues work; the watchdog test later
        // looks up the unique periodic work and drives it through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        TestHost.allowPatch()
        TestHost.setConnected(app, true)
        // Every test starts from CONFIG, and ConfigManager fetches from the stub's config path, so
        // a refresh reads whatever configJson holds at the moment of the call.
        server.configJson = CONFIG
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        // This test's process: a data holder on this test's application, no delivery yet.
        DataHolder.instance = null
        // Both delivery sets are process-wide, so leftovers from an earlier test would break the
        // emptiness and equality checks below.
        DorsaVel.activeDeliveries.clear()
        DorsaVel.startingDeliveries.clear()
    }

    @After fun down() {
        (DorsaVel.activeDeliveries + DorsaVel.startingDeliveries).forEach { DorsaVel.stopDelivery(it) }
        services.run()
        services.destroyAll()
        DataHolder.instance?.stopCollection()
        server.stop()
    }

    /**
     * Brings the SDK to a ready state in a fixed order: init with optional notification texts, an
     * API key, then one blocking config fetch so later steps see the stub's config. The init
     * callback rethrows a failure through getOrThrow, failing the test at once.
     */
    private fun ready(title: String? = null, text: String? = null) {
        DorsaVel.init(app, title, text) { it.getOrThrow() }
        DorsaVel.setAPIKey("test-key")
        runBlocking { DorsaVel.refreshConfig() }
    }

    /**
     * Runs a start call with a callback that completes a future, asserts the callback came within
     * waitUntil's limit, and returns the Result. A failure is returned rather than thrown, so
     * refusal tests can inspect exceptionOrNull.
     */
    private fun started(start: ((Result<String>) -> Unit) -> Unit): Result<String> {
        val result = CompletableFuture<Result<String>>()
        start { result.complete(it) }
        assertTrue("no start result", services.waitUntil { result.isDone })
        return result.get()
    }

    /**
     * Gives the requests the stub kept under a kind, or an empty list when none were kept.
     */
    private fun records(kind: String): List<JsonElement> = server.records[kind].orEmpty()
    /**
     * Walks the keys in order and returns the primitive's content at the end, e.g. str("body",
     * "address") reads body.address. A missing key gives null, but a step that is not an object
     * throws from jsonObject.
     */
    private fun JsonElement.str(vararg path: String): String? =
        path.fold(this as JsonElement?) { e, k -> e?.jsonObject?.get(k) }?.jsonPrimitive?.content

    private fun fix(lat: Double, lng: Double) {
        // The fix carries the current wall clock and elapsed-realtime clock and a 5 m accuracy.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * A start by place ID succeeds, and the tracking service's foreground notification shows the
     * texts given to init. The session body carries both the place ID and the delivery ID,
     * collection is on and the delivery counts as active.
     */
    @Test fun startByPlaceIdRunsTheServiceInTheForegroundAndSendsBatches() {
        ready("Courier", "On the way")
        val result = started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-place", onComplete = it) }
        assertTrue(result.toString(), result.isSuccess)

        val service = services.get<TrackingService>()!!
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Courier", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On the way", notification.extras.getString(Notification.EXTRA_TEXT))
        val session = records("session").single()
        assertEquals("ChIJplace", session.str("body", "address"))
        assertEquals("d-place", session.str("body", "clientSessionId"))
        assertTrue(DataHolder.getInstance(app).collecting)
        assertEquals(setOf("d-place"), DorsaVel.activeDeliveries)

        fix(52.52, 13.40)
        // Samples are sent asynchronously after the fix, so the test polls until some batch names
        // this session's server id.
        assertTrue(services.waitUntil { records("samples").any { it.str("session") == session.str("id") } })
    }

    @Test fun stopCompletesTheSessionStopsCollectionAndTheService() {
        ready()
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-stop", onComplete = it) }.getOrThrow()
        val serverId = records("session").single().str("id")

        val stopped = CompletableFuture<Result<String>>()
        DorsaVel.stopDelivery("d-stop") { stopped.complete(it) }
        // get() here has no timeout, so a callback that never comes blocks the test instead of
        // failing an assertion.
        assertTrue(stopped.get().isSuccess)
        assertTrue(services.waitUntil { records("complete").any { it.str("id") == serverId } })
        // The stop must also send a complete request for the server session, end collection, empty
        // the delivery set and remove the entry persisted in SessionRegistry.
        assertTrue(serviceStops())
        assertTrue(services.waitUntil { !DataHolder.getInstance(app).collecting })
        assertTrue(DorsaVel.activeDeliveries.isEmpty())
        assertTrue(SessionRegistry.all(app).isEmpty())
    }

    @Test fun initWithoutTextsThenSetApiKeyBringsTheServersConfigAndDefaultTexts() {
        // This process has fetched no config yet.
        for (name in listOf("hasFetched", "inFlight")) ConfigManager::class.java.getDeclaredField(name).apply {
            isAccessible = true
            set(null, if (type == Boolean::class.javaPrimitiveType) false else null)
        }
        val inited = CompletableFuture<Result<Unit>>()
        DorsaVel.init(context = app, onComplete = { inited.complete(it) })
        assertTrue(inited.get().isSuccess)
        DorsaVel.setAPIKey("key-7")
        // No refreshConfig is called in this test, so a resolved URI equal to the stub's base URL
        // shows that setAPIKey itself started the fetch.
        assertTrue(services.waitUntil { ConfigManager.current.network.resolvedUri == server.baseUrl })
        assertEquals("key-7", ApiKeyStore.load(app))

        val address = AddressType("123", "Main St", "", "City", "State", "12345")
        started { DorsaVel.startDeliveryByAddressType(address, "d-address", onComplete = it) }.getOrThrow()
        // The parts are joined with single spaces and the empty third part adds no extra space:
        // "123", "Main St", "", "City", "State", "12345" becomes "123 Main St City State 12345".
        assertEquals("123 Main St City State 12345", records("session").single().str("body", "address"))
        val notification = shadowOf(services.get<TrackingService>()!!).lastForegroundNotification
        // init got no title here, so the notification carries the default title.
        assertEquals("Delivery Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun recordEventOnAPlusCodeDeliveryReachesItsSession() {
        ready()
        started { DorsaVel.startDeliveryByPlusCode("8FVC9G8F+6X", "d-code", onComplete = it) }.getOrThrow()
        val session = records("session").single()
        // The Plus Code is sent unchanged as the session's address.
        assertEquals("8FVC9G8F+6X", session.str("body", "address"))

        val recorded = CompletableFuture<Result<String>>()
        DorsaVel.recordEvent("d-code", "arrived", 1_700_000_000.0) { recorded.complete(it) }
        assertTrue(services.waitUntil { recorded.isDone } && recorded.get().isSuccess)
        val event = records("event").single()
        assertEquals(session.str("id"), event.str("id"))
        // single() also asserts that exactly one event was sent in the body's events array.
        val sent = event.jsonObject["body"]!!.jsonObject["events"]!!.jsonArray.single()
        assertEquals("arrived", sent.str("name"))
    }

    @Test fun refusedStartsFailAndStartNothing() {
        ready()
        val blank = listOf(
            started { DorsaVel.startDeliveryByPlaceID(" ", "d-1", onComplete = it) },
            started { DorsaVel.startDeliveryByPlusCode("8FVC9G8F+6X", "", onComplete = it) },
        )
        // A blank place ID and an empty delivery ID both fail with IllegalArgumentException.
        assertTrue(blank.all { it.exceptionOrNull() is IllegalArgumentException })

        // Replacing the brace after "misc": makes sdkEnabled false the first key of that section,
        // e.g. "misc": { "sdkEnabled": false, "dataPushDelayIntervalSeconds": 1, …}.
        server.configJson = CONFIG.replace("\"misc\": {", "\"misc\": { \"sdkEnabled\": false,")
        try {
            runBlocking { DorsaVel.refreshConfig() }
            val disabled = started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-2", onComplete = it) }
            assertEquals(SdkError.SdkDisabled, disabled.exceptionOrNull())
        } finally {
            server.configJson = CONFIG
            runBlocking { DorsaVel.refreshConfig() }
        }
        // An empty list from services.run() means no refused start left a service running.
        assertTrue(services.run().isEmpty())
        assertTrue(records("session").isEmpty())
        assertTrue(DorsaVel.startingDeliveries.isEmpty())
    }

    @Test fun aKeyTheServerRefusesFailsTheStartAndLeavesNothingRunning() {
        ready()
        // The stub answers requests made with this key as refused, so the switched key must make
        // the start fail and leave no session, collection, delivery or registry entry.
        server.refusedKeys += "revoked"
        DorsaVel.setAPIKey("revoked")
        val refused = started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-refused", onComplete = it) }
        assertTrue(refused.isFailure)
        assertTrue(services.get<TrackingService>()?.activeSessions.isNullOrEmpty())
        assertTrue(records("session").isEmpty())
        assertFalse(DataHolder.getInstance(app).collecting)
        assertTrue(DorsaVel.activeDeliveries.isEmpty() && DorsaVel.startingDeliveries.isEmpty())
        assertTrue(SessionRegistry.all(app).isEmpty())
    }

    @Test fun refreshConfigAppliesTheServersConfigAndTheFlowReportsIt() {
        ready()
        val updates = CopyOnWriteArrayList<Long>()
        // The Unconfined dispatcher starts collecting at once on this thread. seen counts what was
        // already emitted, so the check below needs exactly one more update after one refresh.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { DorsaVel.configUpdates.collect { updates += it } }
        val seen = updates.size
        // replace swaps every brace, so each object in CONFIG gains a group key, the top-level one
        // included; that top-level key is the one ConfigManager.current.group reads.
        server.configJson = CONFIG.replace("{", "{ \"group\": \"fleet-7\",")
        runBlocking { DorsaVel.refreshConfig() }
        assertEquals("fleet-7", ConfigManager.current.group)
        assertTrue(services.waitUntil { updates.size == seen + 1 })
        // Cancelling the collector keeps it from outliving the test.
        collecting.cancel()
    }

    @Test fun aStartWithATimeoutStopsWhenItsAlarmFires() {
        ready()
        val before = System.currentTimeMillis()
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-timed", timeoutSeconds = 60.0, onComplete = it) }.getOrThrow()
        val serverId = records("session").single().str("id")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // before is taken ahead of the start call, so the 65 000 ms upper bound leaves room for
        // the start's own run time; e.g. before = 1 000 and a trigger at 61 200 gives 60 200.
        assertTrue(alarm.triggerAtMs - before in 60_000L..65_000L)
        // The same trigger time is persisted as the session's deadline.
        assertEquals(alarm.triggerAtMs, SessionRegistry.all(app)["d-timed"]!!.timeoutDeadlineEpochMs)

        // Firing the alarm's PendingIntent stands in for the deadline passing. It must complete
        // the server session, leave no active session and clear the alarm.
        alarm.operation!!.send()
        assertTrue(services.waitUntil { records("complete").any { it.str("id") == serverId } })
        assertTrue(services.get<TrackingService>()?.activeSessions.isNullOrEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /** Starts a delivery, then its process dies without completing it; returns its server id. */
    private fun startedThenProcessDies(deliveryId: String): String? {
        ready()
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", deliveryId, onComplete = it) }.getOrThrow()
        // Emptying activeSessions before destroying the service leaves the delivery's persisted
        // session in place, as the helper's doc describes for a dead process.
        services.get<TrackingService>()!!.activeSessions.clear()
        services.destroyAll()
        DataHolder.instance!!.stopCollection()
        // Dropping the holder and the active set makes the next getInstance build a fresh holder,
        // as a new process would.
        DataHolder.instance = null
        DorsaVel.activeDeliveries.clear()
        return records("session").single().str("id")
    }

    /** The resumed session sends its batches to its server session and stops as a stranger id. */
    private fun assertResumedThenStops(deliveryId: String, serverId: String?) {
        // The resumed network maps the delivery ID back to the same server id, so no second
        // session is opened; the session count of 1 below confirms it.
        assertTrue(services.waitUntil { DataHolder.getInstance(app).dataManager.network.activeDeliveries[deliveryId] == serverId })
        assertTrue(DataHolder.getInstance(app).collecting)
        fix(48.85, 2.35)
        assertTrue(services.waitUntil { records("samples").any { it.str("session") == serverId } })
        assertEquals(1, records("session").size)

        // init runs again, as an app would after a restart, before stopDelivery is called without
        // a callback.
        DorsaVel.init(app) { it.getOrThrow() }
        DorsaVel.stopDelivery(deliveryId)
        assertTrue(services.waitUntil { records("complete").any { it.str("id") == serverId } })
        assertTrue(services.get<TrackingService>()?.activeSessions.isNullOrEmpty())
    }

    @Test fun theStickyRestartResumesThePersistedSession() {
        val serverId = startedThenProcessDies("d-sticky")
        // A sticky restart of TrackingService alone, with no start call, has to resume the session
        // kept in SessionRegistry.
        services.restartSticky(TrackingService::class.java)
        assertResumedThenStops("d-sticky", serverId)
    }

    @Test fun theWatchdogResumesThePersistedSessionWhenTheServiceIsGone() {
        val serverId = startedThenProcessDies("d-watched")
        assertFalse(TrackingService.isRunning())
        // The watchdog is unique periodic work looked up by name; single() asserts exactly one
        // such entry exists.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("doorstep_session_watchdog").get().single()
        // Marking its period as met runs the watchdog now, while no tracking service is running.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        assertResumedThenStops("d-watched", serverId)
    }

    @Test fun eachDeliveryRunsWifiPositioningUntilTheLastOneStops() {
        ready("Courier")
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "w-1", onComplete = it) }.getOrThrow()
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "w-2", onComplete = it) }.getOrThrow()
        // Both deliveries share one WifiPositioningService with its own foreground notification,
        // registered as a GPS listener.
        val wifi = services.get<WifiPositioningService>()!!
        assertEquals("Courier", shadowOf(services.get<TrackingService>()!!).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("WiFi Positioning", shadowOf(wifi).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(wifi in locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))

        DorsaVel.stopDelivery("w-1")
        // === checks identity, so stopping the first of two deliveries neither stopped nor
        // replaced the Wi-Fi service.
        assertTrue(services.get<WifiPositioningService>() === wifi)
        DorsaVel.stopDelivery("w-2")
        assertTrue(serviceStops())
        assertTrue(services.run().isEmpty())
        assertFalse(wifi in locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))

        // A sticky restart has no session to scan for: the new instance stops and lets its wake lock go.
        services.restartSticky(WifiPositioningService::class.java)
        assertTrue(services.run().isEmpty())
        // getLatestWakeLock is the most recently created wake lock, the one the restarted instance
        // took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun aRequestCachedDuringADeliveryIsSentWithinTheFlushIntervalOnceTheServerIsBack() {
        ready()
        started { DorsaVel.startDeliveryByPlaceID("ChIJplace", "d-flush", onComplete = it) }.getOrThrow()
        val serverId = records("session").single().str("id")
        val healthy = AtomicBoolean(false)
        // The route keeps a record only when healthy, so records("event") stays empty while it
        // answers 503.
        server.route("PATCH", "/v1/session/event/$serverId") { req ->
            val up = healthy.get()
            if (up) server.keep("event", Json.parseToJsonElement(req.body.decodeToString()))
            (if (up) 200 else 503) to "{}"
        }
        DorsaVel.recordEvent("d-flush", "arrived")
        val flushWorker = DataHolder.getInstance(app).dataManager.network.flushWorker
        // Waits until the event is cached and no cache pass is running, so the switch to healthy
        // is seen by a later flush and not by one already under way.
        assertTrue(services.waitUntil(20_000) { runBlocking { flushWorker.hasCachedRequests() } && !flushWorker.isProcessingCache() })

        healthy.set(true)
        // misc.flushIntervalSeconds is 5.
        assertTrue(services.waitUntil(8_000) { records("event").isNotEmpty() })
        // The cached event is sent without ending the delivery.
        assertEquals(setOf("d-flush"), DorsaVel.activeDeliveries)
    }

    /** Waits for the tracking service to stop itself (its shutdown polls the flush worker every 10 s). */
    private fun serviceStops() = services.waitUntil(25_000) { services.run().none { it is TrackingService } } && !TrackingService.isRunning()

    private companion object {
        // Baseline config for every test: HTTP/3 and remote logging off, one-second push and drain
        // intervals, a 5 s flush interval that the flush test waits on, and holdWakeLock false.
        val CONFIG = """{
          "network": { "http3Enabled": false },
          "remoteLogging": { "enabled": false },
          "misc": { "dataPushDelayIntervalSeconds": 1, "drainIntervalSeconds": 1, "flushIntervalSeconds": 5, "holdWakeLock": false }
        }"""
    }
}
