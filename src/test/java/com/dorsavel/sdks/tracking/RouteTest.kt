/*
 * Drives delivery routes end to end. The facade persists stops in RouteStore and sends
 * TrackingService its route actions. The service turns fixes and geofence broadcasts into delivery
 * sessions on a StubServer, and a periodic WorkManager watchdog keeps the route running.
 * TestServices carries out the service starts the SDK asks for: services.run() executes them,
 * destroyAll() stands for a dead process, and services.ran pairs each intent with the instance
 * that handled it. Assertions read RouteStore's persisted sets, the stub server's session and
 * complete records, the shadow AlarmManager and the test WorkManager. setUp initialises the test
 * WorkManager and fetches config before any route starts, and tearDown waits until every upload
 * has drained before it stops the server.
 */
package com.dorsavel.sdks.tracking

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorsavel.sdks.tracking.internal.AutoStopReceiver
import com.dorsavel.sdks.tracking.internal.BootReceiver
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.TrackingService
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceBroadcastReceiver
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceConstants
import com.dorsavel.sdks.tracking.internal.geofence.GeofenceParams
import com.dorsavel.sdks.tracking.internal.geofence.RouteStore
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import com.google.android.gms.location.Geofence
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Routes of stops through DorsaVel.startRoute/clearRoute, TrackingService and its receivers and
 * worker. Play services has no service app here, so every geofencing and fused-location call fails
 * (ApiException 17); fixes reach the service's reconcileGeofences as its route location callback
 * hands them on.
 */
@RunWith(RobolectricTestRunner::class)
class RouteTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    /**
     * Each facade call is followed by services.run(), so the starts it requested actually happen
     * before anything is asserted.
     */
    private val services = TestServices(app)
    /** Every intent the SDK asked Android to start TrackingService with, as the service ran it. */
    private val ran get() = services.ran.filter { it.second is TrackingService }.map { it.first }

    // Default config: radius 250 m, exit ring 300 m, enter accuracy 200 m, exit accuracy 100 m, 2 fixes.
    private val stopA = DeliveryStop("route-a", "1 Harbour Rd", 40.0, -73.0, customerId = "cust-7", driverId = "drv-3")
    /**
     * stopB's own 80 m radius wins over both the config default and any route default, while
     * stopA, which has none, takes whichever default applies.
     */
    private val stopB = DeliveryStop("route-b", "9 Hill St", 40.05, -73.0, radiusMeters = 80.0)

    @Before fun setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // The test WorkManager has to exist before a route enqueues its watchdog, so that the
        // unique work lands where watchdog() and the test driver can see it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        TestHost.allowPatch()
        TestHost.setConnected(app, true)
        server = StubServer().start()
        // The config URL must point at this test's stub server before the fetch, and the fetch has
        // to succeed for the defaults listed above to apply.
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        DorsaVel.init(app) {}
        DorsaVel.setAPIKey("route-test-key")
        assertNotNull(runBlocking { ConfigManager.fetch() })
    }

    @After fun tearDown() {
        // Both active and still-starting deliveries are stopped, so none of them outlives the
        // test.
        DorsaVel.clearRoute()
        (DorsaVel.activeDeliveries + DorsaVel.startingDeliveries).forEach { DorsaVel.stopDelivery(it) }
        // Runs the clear and stop intents just queued before the service instances are destroyed.
        services.run()
        services.destroyAll()
        // DataHolder is a per-application instance, so its collection has to end here or the next
        // test inherits it.
        waitUntil("collection to stop") { !DataHolder.getInstance(app).collecting }
        // Nothing is left for the next test's server (or its service's shutdown) to drain.
        val flush = DataHolder.getInstance(app).dataManager.network.flushWorker
        // All three conditions must hold together: no cache drain under way, no request in flight
        // and nothing cached.
        waitUntil("the uploads to drain") {
            !flush.isProcessingCache() && !flush.hasPendingNetworkRequests() && !runBlocking { flush.hasCachedRequests() }
        }
        server.stop()
    }

    // ---- jobs ----

    @Test fun startRoutePersistsRunsAndWatchesItAndClearRouteUndoesAll() {
        // The callback has already run by the next line, so the persisted route can be checked
        // without waiting.
        var result: Result<Unit>? = null
        DorsaVel.startRoute(listOf(stopA, stopB), RouteGeofenceOptions(defaultRadiusMeters = 120.0)) { result = it }
        assertTrue(result!!.isSuccess)
        val store = RouteStore(app)
        assertTrue(store.isRouteActive())
        // The route default of 120 m is written into stopA, which had no radius, while stopB keeps
        // its own 80 m.
        assertEquals(listOf(stopA.copy(radiusMeters = 120.0), stopB), store.currentStops())

        services.run()
        // The only service request the facade makes is ACTION_REGISTER_STOPS.
        assertEquals(listOf(TrackingService.ACTION_REGISTER_STOPS), ran.map { it.action })
        assertTrue(TrackingService.isRunning())
        assertNotNull(shadowOf(services.get<TrackingService>()!!).lastForegroundNotification)
        waitUntil("the watchdog to be enqueued") { watchdog()?.state == WorkInfo.State.ENQUEUED }
        // Play services refused the geofences: nothing is taken as registered.
        idleFor(300)
        // The 300 ms of idling gives Play services' refusals time to come back before the
        // registered set is read.
        assertEquals(emptySet<String>(), store.registeredDeliveryIds())

        DorsaVel.clearRoute()
        assertFalse(store.isRouteActive())
        assertEquals(emptyList<DeliveryStop>(), store.currentStops())
        services.run()
        // ran.last() is the clear, because the register intent ran earlier.
        assertEquals(TrackingService.ACTION_CLEAR_STOPS, ran.last().action)
        // The service's route monitoring is what cancels the watchdog.
        assertEquals(WorkInfo.State.CANCELLED, watchdog()?.state)
    }

    @Test fun arrivalStartsTheStopsDeliveryAndDepartureCompletesStopsAndRetiresIt() {
        // As if Play services had accepted both geofences earlier.
        RouteStore(app).setRegisteredDeliveryIds(setOf(stopA.deliveryId, stopB.deliveryId))
        // This is the helper, which also waits until the watchdog is enqueued.
        startRoute()

        // Trace: 150 m north with 30 m accuracy is inside the 250 m default radius and within the
        // 200 m enter accuracy, so stopA enters.
        feed(fix(stopA, 150.0, accuracy = 30f))
        // Besides returning the server-side id, awaitSession checks the address and waits until
        // DorsaVel lists the delivery as active.
        val serverId = awaitSession(stopA)
        // The session carries the stop's coordinates and ids.
        val body = sessionOf(stopA)!!["body"]!!.jsonObject
        // Values are compared as JSON primitive contents, so the coordinates read back as "40.0"
        // and "-73.0".
        assertEquals(listOf("40.0", "-73.0", "cust-7", "drv-3"),
            listOf(body["coordinates"]!!.jsonObject["latitude"], body["coordinates"]!!.jsonObject["longitude"], body["customerId"], body["driverId"]).map { it!!.jsonPrimitive.content })
        assertEquals(setOf(stopA.deliveryId), RouteStore(app).activeDeliveryIds())
        assertTrue(stopA.deliveryId in services.get<TrackingService>()!!.activeSessions)

        // At 400 m the fix is beyond the 300 m exit ring with 10 m accuracy, but it is only the
        // first of the two outside fixes needed, so stopA stays active.
        feed(fix(stopA, 400.0))
        assertTrue(stopA.deliveryId in RouteStore(app).activeDeliveryIds())
        feed(fix(stopA, 400.0))
        // The second consecutive outside fix completes the session, which the stub server records
        // under the id that awaitSession returned.
        waitUntil("the stop's session to be completed") { serverId in completedSessions() }
        assertTrue(stopA.deliveryId in RouteStore(app).completedIds())
        // Completing stopA also drops it from the registered set, which leaves only stopB watched.
        assertEquals(setOf(stopB.deliveryId), RouteStore(app).registeredDeliveryIds())
        assertFalse(stopA.deliveryId in services.get<TrackingService>()!!.activeSessions)
    }

    @Test fun departureWithDropoffDelayStopsTheDeliveryThroughTheAutoStopAlarm() {
        RouteStore(app).setRegisteredDeliveryIds(setOf(stopA.deliveryId, stopB.deliveryId))
        // The 2 s drop-off delay replaces the immediate stop seen in the previous test.
        startRoute(RouteGeofenceOptions(timeoutSeconds = 600.0, autoStopAfterDropoffSeconds = 2.0))
        feed(fix(stopA, 0.0))
        val serverId = awaitSession(stopA)
        // The route's timeout applies to the stop's delivery.
        waitUntil("the delivery's timeout alarm") { autoStopAlarm(stopA) != null }
        // The expected trigger is now plus 600 s in milliseconds, with 5 s of slack for the time
        // the session took to start.
        assertEquals(System.currentTimeMillis() + 600_000.0, autoStopAlarm(stopA)!!.triggerAtTime.toDouble(), 5_000.0)

        // Two outside fixes meet the exit count, but because there is a drop-off delay the service
        // schedules an alarm instead of sending ACTION_STOP.
        feed(fix(stopA, 400.0), fix(stopA, 400.0))
        val exitedAt = System.currentTimeMillis()
        services.run()
        assertFalse(ran.any { it.action == TrackingService.ACTION_STOP })
        val alarm = autoStopAlarm(stopA)!!
        // Trace: the alarm is due 2_000 ms after the exit, give or take 500 ms.
        assertEquals(exitedAt + 2_000.0, alarm.triggerAtTime.toDouble(), 500.0)
        // Until the delay has run out the stop is neither completed nor retired.
        assertFalse(stopA.deliveryId in RouteStore(app).completedIds())
        assertTrue(stopA.deliveryId in RouteStore(app).registeredDeliveryIds())

        // Completion is marked once the delay has passed in real time, but the session itself ends
        // only when the alarm is delivered.
        waitUntil("the drop-off delay to run out") { stopA.deliveryId in RouteStore(app).completedIds() }
        // Robolectric's AlarmManager does not fire alarms by itself, so the test delivers this one
        // by hand.
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        waitUntil("the stop's session to be completed") { serverId in completedSessions() }
        // The next fix retires the stop.
        feed(fix(stopA, 400.0))
        // Taking stopA out of the registered set needed one more fix after completion.
        assertEquals(setOf(stopB.deliveryId), RouteStore(app).registeredDeliveryIds())
    }

    @Test fun geofenceBroadcastMakesTheServiceResumeTheRouteAndReevaluate() {
        startRoute()
        // The process is gone; Play services wakes the app with a transition.
        services.destroyAll()
        assertFalse(TrackingService.isRunning())
        // GeofenceBroadcastReceiver starts the service with the transition and the ids of every
        // geofence in the event, in event order.
        app.sendBroadcast(geofencingIntent(Geofence.GEOFENCE_TRANSITION_ENTER, stopA, stopB))
        services.run()
        val transition = ran.last()
        assertEquals(TrackingService.ACTION_GEOFENCE_ENTER, transition.action)
        assertEquals(listOf(stopA.deliveryId, stopB.deliveryId), transition.getStringArrayExtra(TrackingService.EXTRA_DELIVERY_IDS)!!.toList())
        assertTrue(TrackingService.isRunning())
        // Started by a broadcast with no instance running, the service still posts its foreground
        // notification.
        assertNotNull(shadowOf(services.get<TrackingService>()!!).lastForegroundNotification)
        // Re-evaluation asks Play services for the last location, which it refuses: nothing enters.
        idleFor(300)
        assertEquals(emptySet<String>(), RouteStore(app).activeDeliveryIds())
        // The refused last-location request leaves the route itself untouched.
        assertTrue(RouteStore(app).isRouteActive())

        // DWELL and error events are not forwarded; a transition for a cleared route stops the service.
        val before = ran.size
        app.sendBroadcast(geofencingIntent(Geofence.GEOFENCE_TRANSITION_DWELL, stopA))
        app.sendBroadcast(geofencingIntent(Geofence.GEOFENCE_TRANSITION_EXIT, stopA).putExtra("gms_error_code", 1000))
        services.run()
        // Neither broadcast started the service.
        assertEquals(before, ran.size)
        services.destroyAll()
        // Clearing the store without going through the facade stands for a route that ended while
        // no service was running.
        RouteStore(app).clear()
        app.sendBroadcast(geofencingIntent(Geofence.GEOFENCE_TRANSITION_EXIT, stopA))
        services.run()
        // The unfiltered services.ran is used here because it holds the service instance that the
        // shadow needs.
        val exited = services.ran.last().second
        assertEquals(TrackingService.ACTION_GEOFENCE_EXIT, ran.last().action)
        // The exit is still delivered, but with no route the service stops itself without going to
        // the foreground.
        assertNull(shadowOf(exited).lastForegroundNotification)
        assertTrue(shadowOf(exited).isStoppedBySelf)
    }

    @Test fun bootCompletedResumesAPersistedActiveRoute() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java)
        // No route is persisted yet, so the boot broadcast starts nothing.
        app.sendBroadcast(boot)
        services.run()
        assertTrue(ran.isEmpty())

        startRoute()
        // The device restarts: no service, no watchdog, and a process the host has not initialised.
        services.destroyAll()
        // Cancelling all work removes the watchdog, as a reboot would.
        WorkManager.getInstance(app).cancelAllWork()
        forgetHostInit()
        // A stale registered id is planted to show that boot resets the set.
        RouteStore(app).setRegisteredDeliveryIds(setOf(stopA.deliveryId))
        app.sendBroadcast(boot)
        services.run()
        assertEquals(TrackingService.ACTION_REGISTER_STOPS, ran.last().action)
        // Registrations from before the reboot are gone with it.
        assertEquals(emptySet<String>(), RouteStore(app).registeredDeliveryIds())
        assertTrue(TrackingService.isRunning())
        // Boot also enqueues the watchdog again after it was cancelled above.
        waitUntil("the watchdog to be enqueued") { watchdog()?.state == WorkInfo.State.ENQUEUED }
        // Arrivals start deliveries as before.
        feed(fix(stopA, 0.0))
        awaitSession(stopA)
    }

    @Test fun routeWatchdogRestartsARouteWhoseServiceIsGoneAndEndsWithIt() {
        startRoute()
        // The test driver needs the watchdog's work id to trigger its periods.
        val id = watchdog()!!.id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // While the service runs, the watchdog leaves it alone.
        driver.setPeriodDelayMet(id)
        idleFor(300)
        services.run()
        // ran still holds only the register intent from startRoute.
        assertEquals(1, ran.size)

        services.destroyAll()
        driver.setPeriodDelayMet(id)
        // With no instance running, the next period restarts the route with ACTION_REGISTER_STOPS.
        waitUntil("the watchdog to restart the route") { ran.size == 2 }
        assertEquals(TrackingService.ACTION_REGISTER_STOPS, ran.last().action)
        assertTrue(TrackingService.isRunning())

        // With no active route left it cancels itself.
        RouteStore(app).clear()
        driver.setPeriodDelayMet(id)
        waitUntil("the watchdog to cancel itself") { watchdog()?.state == WorkInfo.State.CANCELLED }
    }

    // ---- the rules the jobs rest on ----

    @Test fun enteringNeedsTheStopsRadiusAndAnAccurateFix() {
        startRoute()
        // Inside A but too coarse (enter accuracy 200 m); just beyond B's own 80 m radius.
        feed(fix(stopA, 200.0, accuracy = 250f), fix(stopB, 95.0))
        // Beyond A's 250 m radius; a fix without accuracy.
        feed(fix(stopA, 270.0), fix(stopA, 0.0).apply { removeAccuracy() })
        // B's own 80 m radius turned away its 95 m fix, although the 250 m default would have let
        // it in.
        assertEquals(emptySet<String>(), RouteStore(app).activeDeliveryIds())
        // At 70 m the fix is inside 80 m, and its 190 m accuracy is just under the 200 m limit.
        feed(fix(stopB, 70.0, accuracy = 190f))
        assertEquals(setOf(stopB.deliveryId), RouteStore(app).activeDeliveryIds())
        awaitSession(stopB)
        // Exactly one ACTION_START ran, and its session extra is the stop's delivery id.
        assertEquals(listOf(stopB.deliveryId), ran.filter { it.action == TrackingService.ACTION_START }.map { it.getStringExtra(TrackingService.EXTRA_SESSION) })
    }

    @Test fun leavingNeedsTheHysteresisRingAndConsecutiveAccurateFixes() {
        startRoute()
        // A fix 0 m from stopA with the default 10 m accuracy enters at once.
        feed(fix(stopA, 0.0))
        awaitSession(stopA)
        // Beyond the radius but inside the 300 m exit ring; beyond it but too coarse (exit accuracy 100 m).
        feed(fix(stopA, 280.0), fix(stopA, 280.0), fix(stopA, 280.0), fix(stopA, 400.0, accuracy = 150f), fix(stopA, 400.0, accuracy = 150f))
        // One fix outside, one back in the ring (resets the count), one outside again.
        feed(fix(stopA, 400.0), fix(stopA, 290.0), fix(stopA, 400.0))
        // Trace of the exit count: the 280 m fixes and the 150 m-accuracy fixes add nothing; then
        // 400 m gives 1, 290 m resets it to 0, and 400 m gives 1 again, short of the 2 needed.
        assertEquals(setOf(stopA.deliveryId), RouteStore(app).activeDeliveryIds())
        assertFalse(stopA.deliveryId in RouteStore(app).completedIds())
        // This fix makes two in a row, so the stop leaves the active set and is completed.
        feed(fix(stopA, 400.0))
        assertEquals(emptySet<String>(), RouteStore(app).activeDeliveryIds())
        assertTrue(stopA.deliveryId in RouteStore(app).completedIds())
    }

    @Test fun aStopWhoseStartFailedIsNotEnteredAgainWithinTheCooldown() {
        startRoute()
        // Without a key the facade refuses the start; the stop is no longer active.
        DorsaVel.setAPIKey("")
        feed(fix(stopA, 0.0))
        // The start fails asynchronously, so the test waits for the stop to drop out of the active
        // set.
        waitUntil("the failed start") { stopA.deliveryId !in RouteStore(app).activeDeliveryIds() }
        DorsaVel.setAPIKey("route-test-key")
        // Even with the key restored, this fix is refused because the failed entry was recorded
        // within RE_ENTER_COOLDOWN_MS.
        feed(fix(stopA, 0.0))
        assertEquals(emptySet<String>(), RouteStore(app).activeDeliveryIds())
        // Once the cooldown has passed, the stop enters again.
        RouteStore(app).setEnteredAt(stopA.deliveryId, System.currentTimeMillis() - GeofenceConstants.RE_ENTER_COOLDOWN_MS - 1)
        // Backdating the recorded entry by the cooldown plus 1 ms puts it just past the cooldown
        // without any waiting.
        feed(fix(stopA, 0.0))
        assertEquals(setOf(stopA.deliveryId), RouteStore(app).activeDeliveryIds())
        awaitSession(stopA)
    }

    @Test fun completedStopsAreNeitherEnteredNorRegisteredAgain() {
        RouteStore(app).setRegisteredDeliveryIds(setOf(stopA.deliveryId, stopB.deliveryId))
        // A 0.3 s drop-off delay lets completion happen within the test's wait.
        startRoute(RouteGeofenceOptions(autoStopAfterDropoffSeconds = 0.3))
        feed(fix(stopA, 0.0))
        awaitSession(stopA)
        feed(fix(stopA, 400.0), fix(stopA, 400.0))
        waitUntil("the drop-off delay to run out") { stopA.deliveryId in RouteStore(app).completedIds() }

        // A new service instance registers the route again: only the stop still to come.
        services.destroyAll()
        // The service is started directly, not through the facade.
        TrackingService.startRoute(app)
        services.run()
        // Registration settles asynchronously, and the completed stopA is left out of the new set.
        waitUntil("the registration to settle") { RouteStore(app).registeredDeliveryIds() == setOf(stopB.deliveryId) }
        // Starts are counted before the fix, so any new start would raise the count.
        val starts = ran.count { it.action == TrackingService.ACTION_START }
        feed(fix(stopA, 0.0))
        services.run()
        assertEquals(starts, ran.count { it.action == TrackingService.ACTION_START })
    }

    // ---- helpers ----

    private fun startRoute(options: RouteGeofenceOptions = RouteGeofenceOptions()) {
        // Because the callback runs before startRoute returns, getOrThrow makes a failed start
        // throw from this call.
        DorsaVel.startRoute(listOf(stopA, stopB), options) { it.getOrThrow() }
        services.run()
        assertEquals(TrackingService.ACTION_REGISTER_STOPS, ran.last().action)
        // The test WorkManager runs the watchdog's first period at once; it finds the service running.
        waitUntil("the watchdog to be enqueued") { watchdog()?.state == WorkInfo.State.ENQUEUED }
    }

    /** Leaves DorsaVel as a fresh process has it: not initialised by the host (Robolectric keeps one process). */
    private fun forgetHostInit() {
        // Reflection reaches private fields by name, so renaming appContext, sessions or its
        // context field makes this throw NoSuchFieldException.
        DorsaVel::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(DorsaVel, null)
        val sessions = DorsaVel::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(DorsaVel)
        sessions.javaClass.getDeclaredField("context").apply { isAccessible = true }.set(sessions, null)
    }

    /** Hands each fix to the service as its route location callback does. */
    private fun feed(vararg fixes: Location) {
        val service = services.get<TrackingService>()!!
        // The stops and the remote-config params are read again for every fix, so each fix sees
        // the store as the previous one left it.
        for (f in fixes) service.reconcileGeofences(f, RouteStore(app).currentStops(), GeofenceParams.fromRemoteConfig())
    }

    /** A fix [metersNorth] north of [stop]. */
    private fun fix(stop: DeliveryStop, metersNorth: Double, accuracy: Float = 10f) = Location("fused").apply {
        // One degree of latitude is taken as 111 km, so 150 m north adds about 0.00135 degrees;
        // longitude is unchanged, which keeps the distance along a meridian.
        latitude = stop.latitude + metersNorth / 111_000.0
        longitude = stop.longitude
        // The default of 10 m passes both the 200 m enter limit and the 100 m exit limit.
        this.accuracy = accuracy
    }

    /** Waits for the server session of [stop]'s delivery; checks its address and returns its id. */
    private fun awaitSession(stop: DeliveryStop): String {
        waitUntil("the session of ${stop.deliveryId}") { sessionOf(stop) != null }
        val session = sessionOf(stop)!!
        assertEquals(stop.address, session["body"]!!.jsonObject["address"]!!.jsonPrimitive.content)
        waitUntil("the delivery to be active") { stop.deliveryId in DorsaVel.activeDeliveries }
        // This is the server's session id, which completedSessions lists once the session
        // completes.
        return session["id"]!!.jsonPrimitive.content
    }

    /**
     * A session is matched by clientSessionId equal to the stop's delivery id, and a record
     * without body or clientSessionId throws.
     */
    private fun sessionOf(stop: DeliveryStop) = server.records["session"].orEmpty().map { it.jsonObject }
        .firstOrNull { it["body"]!!.jsonObject["clientSessionId"]!!.jsonPrimitive.content == stop.deliveryId }

    private fun completedSessions() = server.records["complete"].orEmpty().map { it.jsonObject["id"]!!.jsonPrimitive.content }

    /** The route watchdog's unique work: the one enqueued, else the last one. */
    private fun watchdog() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("doorstep_route_watchdog").get()
        .let { all -> all.firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: all.lastOrNull() }

    /**
     * Gives null when no scheduled alarm's saved intent carries this delivery id.
     */
    private fun autoStopAlarm(stop: DeliveryStop) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.getStringExtra(AutoStopReceiver.EXTRA_DELIVERY_ID) == stop.deliveryId }

    /** A transition intent as Play services fills it in: each geofence as a marshalled parcel. */
    private fun geofencingIntent(transition: Int, vararg stops: DeliveryStop): Intent {
        // Each geofence is marshalled on its own, giving one byte array per geofence in the list
        // extra.
        val geofences = ArrayList<ByteArray>()
        for (stop in stops) {
            // The radius is fixed at 250 m whatever the stop's own radius, and the request id is
            // the delivery id the receiver forwards.
            val geofence = Geofence.Builder().setRequestId(stop.deliveryId)
                .setCircularRegion(stop.latitude, stop.longitude, 250f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
            val parcel = Parcel.obtain()
            (geofence as Parcelable).writeToParcel(parcel, 0)
            geofences += parcel.marshall()
            // The parcel is recycled only after marshall has copied its bytes out.
            parcel.recycle()
        }
        // The triggering location sits on the first stop's centre, so at least one stop must be
        // passed.
        return Intent(GeofenceConstants.ACTION_GEOFENCE_EVENT).setClass(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
            .putExtra("com.google.android.location.intent.extra.triggering_location", fix(stops[0], 0.0))
    }

    /**
     * When services.waitUntil returns false, check throws IllegalStateException with this message.
     */
    private fun waitUntil(what: String, done: () -> Boolean) = check(services.waitUntil(done = done)) { "Timed out waiting for $what" }

    /** Lets work on real threads (Play services' refusals, IO coroutines) come back to the main looper. */
    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Sleeping 20 ms between idles gives other threads time to post, so the loop can run up to
        // one sleep past ms.
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /**
     * Runs only the tasks already posted to the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
