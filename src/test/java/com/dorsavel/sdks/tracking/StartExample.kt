/*
 * Runs the SDK end to end against a local stub server: the test grants the location and WiFi
 * permissions, points the config URL at the server, marks the network connected and adds an
 * accelerometer, then starts a delivery through WifiPositioningExample. TestServices drives the
 * started services while location fixes and sensor events are fed in and the main looper's clock
 * advances. Each wait polls for up to 20 s and fails the test through check. What the server
 * recorded is printed at the end.
 */
package com.dorsavel.sdks.tracking

import android.Manifest
import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import java.time.Duration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/**
 * The start (README): the stub server on 127.0.0.1 and the SDK in its Robolectric host, through
 * WifiPositioningExample's start by place ID and its stop. Run it with
 * `mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        // The server has to run first: its baseUrl feeds the config URL set below, and every later
        // wait reads its records.
        val server = StubServer().start()
        // A short run: the server's config has the SDK upload and drain every 2 s (10 s and 45 s by default).
        server.configJson = """{ "network": { "http3Enabled": false }, "remoteLogging": { "enabled": false },
            "misc": { "dataPushDelayIntervalSeconds": 2, "drainIntervalSeconds": 2 } }"""
        val app = RuntimeEnvironment.getApplication()
        // The host app's part: permissions granted, the config URL on the server, a network.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        )
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        TestHost.allowPatch()
        TestHost.setConnected(app, true)
        // Android's part: WorkManager, the started services, an accelerometer.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val services = TestServices(app)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

        WifiPositioningExample.startDeliveryWithIntegratedWifiPositioning(app, "delivery-1", "ChIJN1t_tDeuEmsRUsoyG83frY4")
        // Two live service instances must be running, counted after run() has processed the starts
        // the SDK made.
        check(services.waitUntil(20_000) { "delivery-1" in DorsaVel.activeDeliveries && services.run().size == 2 }) { "the delivery did not start" }
        // Titles are read now, while the services are live; after the stop they are destroyed and
        // dropped from run()'s result.
        val notifications = services.run().map { shadowOf(it).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE) }
        repeat(3) { i ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each pass moves the fix 1e-4 degrees of latitude, about 11 m, so the three fixes
                // differ.
                latitude = -33.8688 + i * 1e-4; longitude = 151.2093; accuracy = 4f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0.1f * i, 0f, 9.81f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            // Advances the main looper's clock by one second and runs what falls due, so the three
            // passes span three seconds, past the 2 s upload interval set in the config.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Samples are uploaded on the SDK's upload tick (misc.dataPushDelayIntervalSeconds).
        check(services.waitUntil(20_000) { samples(server).sumOf { it.streams()["location"] ?: 0 } >= 3 }) { "no batch reached the server" }
        WifiPositioningExample.stopDeliveryWithIntegratedWifiPositioning("delivery-1")
        // Both parts must hold: the server got a complete record, and every service stopped
        // itself, so run() destroyed it and returns nothing.
        check(services.waitUntil(20_000) { server.records["complete"] != null && services.run().isEmpty() }) { "the delivery did not stop" }

        println("\n== Stub server on ${server.baseUrl}; callbacks (WifiPositioningExample's log)")
        ShadowLog.getLogsForTag("WifiPositioningExample").forEach { println("  ${it.msg}") }
        println("== Notifications while the delivery ran: ${notifications.joinToString { "\"$it\"" }}")
        println("== What the server received")
        server.records["session"].orEmpty().forEach { s ->
            println("  session ${s.str("id")}: target ${s.jsonObject["body"]!!.str("address")}, delivery ${s.jsonObject["body"]!!.str("clientSessionId")}")
        }
        samples(server).forEachIndexed { i, b -> println("  batch ${i + 1} (${b.str("format")}) for ${b.str("session")}: ${b.streams()}") }
        server.records["complete"].orEmpty().forEach { println("  completed session ${it.str("id")}") }
        server.stop()
    }

    private fun samples(server: StubServer) = server.records["samples"].orEmpty()
    private fun JsonElement.str(key: String) = jsonObject[key]?.jsonPrimitive?.content
    /**
     * Throws if a record has no streams object or a count is not an integer; samples() gives an
     * empty list when no batch arrived.
     */
    private fun JsonElement.streams() = (jsonObject["streams"] as JsonObject).mapValues { it.value.jsonPrimitive.content.toInt() }
}
