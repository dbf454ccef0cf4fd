/*
 * Tests each collector end to end, along with the calculators behind the GNSS data. For collector
 * tests, start builds a fresh DataHolder, serves it a config built by config(), opens a session
 * under client id "client-1" and starts collection, so holder and sessionId are valid only after
 * that call. Shadows then feed in sensor, location, Wi-Fi, BLE and GNSS events. Work posted to
 * SensorCallbackThread's handler and to the main looper runs only when idle() or a looper advance
 * drives it, while uploads are awaited with waitUntil. Tests count per-stream samples from the
 * stub server's records or read dumped payload files. tearDown resets the static CSV, live-monitor
 * and debug switches, because they outlive each test instance.
 */
package com.dorsavel.sdks.tracking

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.net.MacAddress
import android.net.wifi.WifiManager
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.WifiRttManager
import android.os.Looper
import com.dorsavel.sdks.tracking.internal.ConfigManager
import com.dorsavel.sdks.tracking.internal.DataHolder
import com.dorsavel.sdks.tracking.internal.network.NewSessionBodyInput
import com.dorsavel.sdks.tracking.internal.network.RemainderTables
import com.dorsavel.sdks.tracking.internal.sensors.AccelData
import com.dorsavel.sdks.tracking.internal.sensors.GnssNavigationMessage
import com.dorsavel.sdks.tracking.internal.sensors.GpsEphemerisProto
import com.dorsavel.sdks.tracking.internal.sensors.PseudorangeCalculator
import com.dorsavel.sdks.tracking.internal.sensors.SatellitePositionCalculator
import com.dorsavel.sdks.tracking.internal.sensors.SensorCallbackThread
import com.dorsavel.sdks.tracking.internal.sensors.SensorDatabase
import com.dorsavel.stubs.CONFIG_PATH
import com.dorsavel.stubs.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.zip.Inflater
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.RangingResultBuilder
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.WifiScanResultBuilder

/** Each collector fed through Robolectric's shadows, joined as DataHolder joins them, read back from the stub server. */
@RunWith(RobolectricTestRunner::class)
class SensorCollectionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The server starts as the test instance is built; JUnit builds one instance per test, and
     * tearDown stops it.
     */
    private val server = StubServer().start()
    private lateinit var holder: DataHolder
    /**
     * Set by start; received() counts only samples for this session.
     */
    private var sessionId = ""
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val wifiManager = app.getSystemService(WifiManager::class.java)
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Keyed by sensor type, so send finds the sensor that start registered with the shadow
     * manager.
     */
    private val sensors = HashMap<Int, Sensor>()
    private val dumpDir = File(app.cacheDir, "dumps")

    /** Config the stub serves: every collector off and one-second ticks, unless [sections] says otherwise. */
    private fun config(vararg sections: Pair<String, String>): String {
        // Every collector starts disabled with 1 s push and drain intervals, and the linked map
        // keeps the JSON keys in this order.
        val all = linkedMapOf(
            "network" to """{"http3Enabled":false}""", "remoteLogging" to """{"enabled":false}""",
            "misc" to """{"dataPushDelayIntervalSeconds":1,"drainIntervalSeconds":1}""",
            "motion" to """{"enabled":false}""", "altitude" to """{"enabled":false}""",
            "location" to """{"enabled":false}""", "wifi" to """{"enabled":false}""",
            "ble" to """{"enabled":false}""", "gnss" to """{"enabled":false}""",
        )
        // An override replaces its whole section, so a test that overrides misc has to repeat the
        // 1 s intervals, and an empty object drops the enabled:false default.
        all.putAll(sections)
        // Example: config("gnss" to "{}") gives the same JSON with "gnss":{} in gnss's original
        // place.
        return all.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    /** A fresh DataHolder on this test's application, [configJson] fetched from the stub, a session open, then collection started. */
    private fun start(configJson: String, vararg sensorTypes: Int, collect: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        // Sensors are added to the shadow SensorManager before collection starts, so collectors
        // registering listeners can find them.
        for (type in sensorTypes) sensors[type] = SensorBuilder.newBuilder().setType(type).build().also { shadowOf(sensorManager).addSensor(it) }
        // A holder left over from a previous test is stopped and cleared, so getInstance builds a
        // new one.
        DataHolder.instance?.stopCollection()
        DataHolder.instance = null
        holder = DataHolder.getInstance(app)
        ConfigManager.init(app)
        // The API key is set on the network layer before the session request.
        holder.dataManager.network.apiKey = "test-key"
        ConfigManager.configApiUrl = server.baseUrl + CONFIG_PATH
        server.configJson = configJson
        assertNotNull(runBlocking { ConfigManager.fetch() })
        TestHost.allowPatch()
        TestHost.setConnected(app, true)
        // The session is opened through the network layer directly, with client id "client-1".
        runBlocking { holder.dataManager.network.newSession(NewSessionBodyInput("1 Main St", "device", "uuid", "client-1", "test")) }
        // getValue throws if newSession recorded no delivery for "client-1".
        sessionId = holder.dataManager.network.activeDeliveries.getValue("client-1")
        // With collect false, the test submits data to dataManager itself.
        if (collect) holder.startCollection("client-1", "device")
    }

    /**
     * The event carries high accuracy and the current nanoTime, and it goes to every listener on
     * that sensor; getValue throws for a type that start did not add.
     */
    private fun send(type: Int, vararg values: Float) = sensors.getValue(type).let { sensor ->
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, System.nanoTime(), values), sensor)
    }

    /** Runs what is posted on the collectors' callback thread, then on the main thread (broadcasts). */
    private fun idle() {
        shadowOf(SensorCallbackThread.handler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Samples per stream the stub server has received for this test's session, over all batches. */
    private fun received(): Map<String, Int> {
        // Sums sample counts over every "samples" record the stub has received.
        val total = HashMap<String, Int>()
        for (r in server.records["samples"].orEmpty()) {
            val o = r.jsonObject
            // Records from other sessions are skipped.
            if (o.getValue("session").jsonPrimitive.content != sessionId) continue
            // Example: two batches each holding one accel sample give accel 2 through merge with
            // Int::plus.
            for ((k, v) in o.getValue("streams").jsonObject) total.merge(k, v.jsonPrimitive.int, Int::plus)
        }
        return total
    }

    /** The dumped payloads (DebugCollectionConfig.dumpPayloadsDir), inflated and parsed, in order. */
    private fun dumped(): List<JSONObject> = (0 until (dumpDir.list()?.size ?: 0)).mapNotNull { i ->
        val f = File(dumpDir, "payload_$i.txt").takeIf { it.exists() } ?: return@mapNotNull null
        // Indices run up to the number of files in the folder, manifest.txt included, so the index
        // past the last payload finds no file and gives null; Inflater(true) reads raw deflate
        // with no zlib header.
        val inflater = Inflater(true).apply { setInput(f.readBytes()) }
        // The output buffer is 1 shl 20 = 1,048,576 bytes, filled by a single inflate call.
        val out = ByteArray(1 shl 20)
        JSONObject(String(out, 0, inflater.inflate(out)))
    }

    /**
     * TestHost.waitUntil returns false on timeout, and check then fails with the counts received
     * so far.
     */
    private fun waitUntil(condition: () -> Boolean) = check(TestHost.waitUntil(condition = condition)) { "timed out; received ${received()}" }

    @After fun tearDown() {
        // Tests that never call start leave holder uninitialised, so there is nothing to stop.
        if (::holder.isInitialized) {
            holder.stopCollection()
            // Leave the default config behind, and no DataHolder on this test's application.
            server.configJson = "{}"
            runBlocking { ConfigManager.fetch() }
            DataHolder.instance = null
        }
        server.stop()
        // These switches are global objects, so a value left set would leak into later tests.
        CSVMode.enabled = false
        CSVMode.lastSessionDirectory = null
        LiveMonitor.enabled = false
        DebugCollectionConfig.forceWifiEnabled = false
        DebugCollectionConfig.forceBleEnabled = false
        DebugCollectionConfig.bleManufacturerIdFilters = emptyList()
        DebugCollectionConfig.dumpPayloadsDir = null
    }

    @Test fun imuAndEnvironmentSensorsGoOutInTheNextBatchGatedByMotionFields() {
        // Among the motion fields only accel is on, and the rate reducer outputs 50 Hz.
        start(config("motion" to """{"fields":{"accel":true,"gyroscope":false},"useRateReducer":true,"rateReducerOutputHz":50}"""),
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE)
        // Trace: four rounds send 4 accel, 4 gyroscope and 4 light events; the reducer keeps 2
        // accel, gyroscope is dropped and all 4 light samples pass, plus the single pressure
        // sample.
        repeat(4) {
            send(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.8f, 0.2f)
            send(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f)
            send(Sensor.TYPE_LIGHT, 120f)
        }
        send(Sensor.TYPE_PRESSURE, 1013.2f)
        // Gyroscope is off in the fields; accel goes through the rate reducer (100 Hz -> 50 Hz keeps every second sample).
        waitUntil { received() == mapOf("accel" to 2, "light" to 4, "pressure" to 1) }
    }

    @Test fun altitudeAtItsFixedRateAndLocationWithHeadingShowInLiveMonitor() {
        // Enabled before start so the monitor sees samples from the start of collection.
        LiveMonitor.enabled = true
        // Giving "location" as {} drops its enabled:false; altitude samples at a fixed 20 Hz.
        start(config("altitude" to """{"samplingHz":20}""", "location" to "{}"), Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR)
        val began = System.currentTimeMillis()
        send(Sensor.TYPE_PRESSURE, 1013.25f)
        send(Sensor.TYPE_PRESSURE, 1001.25f)
        // One rotation-vector event is expected to produce exactly one heading sample.
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0.7071f, 0.7071f)
        // Play services is absent, so the platform provider delivers the fix.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.40; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Waits for the fix and more than ten altitude samples.
        waitUntil { received()["location"] == 1 && (received()["altitude"] ?: 0) > 10 }
        holder.stopCollection()
        val seconds = (System.currentTimeMillis() - began) / 1000.0
        Thread.sleep(100) // a sample the loop was taking as it stopped
        // Flushing after the stop sends whatever the loop took after the last upload.
        runBlocking { holder.flushAndClearData() }

        val now = System.currentTimeMillis()
        val altitude = LiveMonitor.snapshot("altitude", now)
        // The latest altitude equals SensorManager.getAltitude for 1001.25 hPa against 1013.25
        // hPa, about 100 m.
        assertEquals(SensorManager.getAltitude(1013.25f, 1001.25f).toDouble(), altitude.latest!!, 0.01)
        // Every sample the 20 Hz loop took went out, whatever the pressure event rate.
        assertEquals(altitude.count.toInt(), received()["altitude"])
        // Example: after 1.5 s the count must fall in 12..32, that is at least 8 a second and at
        // most 20 a second plus 2 spare.
        assertTrue("${altitude.count} samples in $seconds s", altitude.count in (seconds * 8).toLong()..(seconds * 20 + 2).toLong())
        // The track holds only the one simulated fix.
        assertEquals(listOf(52.52 to 13.40), LiveMonitor.locationTrack().map { it.lat to it.lon })
        assertEquals(1L, LiveMonitor.snapshot("heading", now).count)
    }

    /**
     * Each access point is a 5180 MHz WPA2 network whose SSID is built from its BSSID, and
     * responder marks it as an 802.11mc RTT responder.
     */
    private fun ap(bssid: String, rssi: Int, responder: Boolean = false) = WifiScanResultBuilder()
        .setBssid(bssid).setSsid("\"net-$bssid\"").setRssi(rssi).setFrequency(5180).setCapabilities("[WPA2]")
        .setIs80211McRttResponder(responder).build()

    @Test fun wifiScansAreFilteredDeduplicatedBatchedAndRanged() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // The single ranging result is for ...01 with 4_200 mm, which the dumped wifiRtt entry is
        // checked against below.
        shadowOf(app.getSystemService(WifiRttManager::class.java)).setRangeResults(listOf(
            RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString("02:00:00:00:00:01"), 1_000L, 4_200).build()))
        // Trace: with a -80 dBm floor only -90 is dropped, and of -40, -60 and -70 the two
        // strongest, ...01 and ...02, are kept.
        val scan = listOf(ap("02:00:00:00:00:01", -40, responder = true), ap("02:00:00:00:00:02", -60),
            ap("02:00:00:00:00:03", -70), ap("02:00:00:00:00:04", -90))
        shadowOf(wifiManager).setScanResults(scan)
        // Dumping is switched on before start so the first payload is written too.
        DebugCollectionConfig.dumpPayloadsDir = dumpDir.path
        start(config("wifi" to """{"minRssiDbm":-80,"maxApsPerScan":2,"rttEnabled":true}"""))
        idle() // the first scan request's results arrive
        waitUntil { received()["wifi"] == 1 && received()["wifiRtt"] == 1 }
        // The same scan again is a duplicate; a changed one goes out.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        // Only ...02's RSSI changes, from -60 to -50, so the scan differs even though the BSSIDs
        // kept from it are the same.
        shadowOf(wifiManager).setScanResults(scan.take(1) + ap("02:00:00:00:00:02", -50) + scan.drop(2))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        // Two wifi samples in all, because the repeated broadcast added none.
        waitUntil { received()["wifi"] == 2 }

        // Scans are gathered from every dumped payload, in payload order.
        val scans = dumped().flatMap { p -> p.getJSONObject("data").getJSONArray("wifi").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
        // Below -80 dBm is dropped, then the two strongest are kept.
        assertEquals(listOf(listOf("02:00:00:00:00:01", "02:00:00:00:00:02"), listOf("02:00:00:00:00:01", "02:00:00:00:00:02")),
            scans.map { s -> s.getJSONArray("scanResults").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("bssid") } } })
        // single() requires exactly one payload to carry wifiRtt, so ranging ran once across both
        // scans.
        val rtt = dumped().mapNotNull { it.getJSONObject("data").optJSONArray("wifiRtt") }.single().getJSONObject(0)
        assertEquals(4_200, rtt.getJSONArray("results").getJSONObject(0).getInt("distanceMm"))
    }

    @Test fun throttledAggressiveScanningFallsBackToTheConservativeCycle() {
        // Every startScan now reports failure, and each failure is counted as a throttle failure.
        shadowOf(wifiManager).setStartScanSucceeds(false)
        start(config("wifi" to """{"useAggressiveScanning":true,"aggressiveScanIntervalMs":500}"""))
        // Advancing the callback thread's looper by time drives the scan timer without real
        // waiting.
        val looper = shadowOf(SensorCallbackThread.handler.looper)
        // Five declined requests in a row turn aggressive scanning off.
        repeat(5) { looper.idleFor(Duration.ofMillis(500)) }
        val wifi = holder.wifiManager
        assertFalse(wifi.isAggressiveScanningEnabled())
        // throttleFailures comes from a status map of Any, so it is read as a Number.
        fun declined() = (wifi.getScanningStatus().getValue("throttleFailures") as Number).toInt()
        val before = declined()
        // From then on requests come every 30 s, not every 500 ms.
        looper.idleFor(Duration.ofSeconds(10))
        // At most one more request came in 10 s, where 500 ms spacing would have made about 20.
        assertTrue("${declined() - before} requests in 10 s", declined() - before <= 1)
    }

    /**
     * A fixed prefix is put before each payload before parsing; RSSI is -60 and the timestamp is
     * the current nanoTime.
     */
    @Suppress("DEPRECATION")
    private fun advertisement(address: String, payload: ByteArray) = ScanResult(
        adapter.getRemoteDevice(address),
        ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6) + payload), -60, System.nanoTime())

    private val eddystone = byteArrayOf(3, 3, 0xAA.toByte(), 0xFE.toByte())
    private val apple = byteArrayOf(5, 0xFF.toByte(), 0x4C, 0x00, 1, 2)
    private val other = byteArrayOf(5, 0xFF.toByte(), 0x06, 0x00, 1, 2)

    @Test fun bleAdvertisementsPassTheConfiguredFilters() {
        // The shadow scanner hands what is in the air to each scan as it starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:01", eddystone))
        // Two advertisements are in the air, and the serviceUuids filter below is what separates
        // them.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:02", other))
        // misc is replaced whole, so the 1 s intervals are repeated alongside payloadFormat v3,
        // under which streams are named by RemainderTables.
        start(config("ble" to """{"enabled":true,"serviceUuids":["0000feaa-0000-1000-8000-00805f9b34fb"]}""",
            "misc" to """{"dataPushDelayIntervalSeconds":1,"drainIntervalSeconds":1,"payloadFormat":"v3"}"""))
        idle()
        // Only the Eddystone advertisement passes; a tick running as collection stops would send it late, so the test waits for the upload.
        waitUntil { received()[RemainderTables.BLE.toString()] == 1 }
    }

    @Test fun gnssMeasurementsGoOut() {
        start(config("gnss" to "{}"))
        idle() // callbacks are registered on the callback thread
        val event = GnssMeasurementsEvent.Builder()
            .setClock(GnssClock().apply { timeNanos = 1_000_000L; fullBiasNanos = -1_300_000_000_000_000_000L })
            .setMeasurements(listOf(5, 12).map { sv ->
                GnssMeasurement().apply { svid = sv; constellationType = GnssStatus.CONSTELLATION_GPS; cn0DbHz = 40.0; carrierFrequencyHz = 1575.42e6f }
            })
            .build()
        shadowOf(locationManager).simulateGnssMeasurementsEvent(event)
        // One event with two satellites arrives as one gnssMeasurement sample.
        waitUntil { received()["gnssMeasurement"] == 1 }

        // Stopped again before the callback thread got to its registration: nothing stays registered.
        holder.stopCollection()
        // The latch blocks the callback thread, so the start's registration and the stop's removal
        // both queue behind it.
        val gate = CountDownLatch(1)
        SensorCallbackThread.handler.post { gate.await() }
        holder.startCollection("client-1", "device")
        holder.stopCollection()
        // Releasing the latch lets both run in order, and idle then drains them.
        gate.countDown()
        idle()
        // No listener is left on the GPS provider.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test fun pseudorangesComeFromEachConstellationsOwnTimeBase() {
        // Nanoseconds in a week; gpsTime is week 2300 plus 345_600.123456789 s, four days into it.
        val week = 604_800_000_000_000L
        val gpsTime = 2_300 * week + 345_600_123_456_789L
        // GPS receive time is timeNanos minus fullBiasNanos, so this bias makes it equal gpsTime.
        val clock = GnssClock().apply { timeNanos = 1_000_000_000L; fullBiasNanos = -(gpsTime - 1_000_000_000L) }
        val towNanos = gpsTime % week
        // Builds a measurement with the given constellation, state and received satellite time,
        // and returns its pseudorange in metres.
        fun range(constellation: Int, state: Int, svTimeNanos: Long) = PseudorangeCalculator.calculatePseudorange(GnssMeasurement().apply {
            constellationType = constellation; this.state = state; cn0DbHz = 40.0; timeOffsetNanos = 0.0
            receivedSvTimeNanos = svTimeNanos; receivedSvTimeUncertaintyNanos = 10
        }, clock).first!!
        // 70.000123 ms in flight, to the nanosecond.
        val flight = 70_000_123L
        // Trace: 0.070000123 s × 299_792_458 m/s ≈ 20_985_509 m.
        val metres = flight * 1e-9 * 299_792_458.0
        assertEquals(metres, range(GnssStatus.CONSTELLATION_GPS, 1 or 8, towNanos - flight), 0.01)
        // BeiDou time of week is 14 s behind GPS time; GLONASS time of day is UTC + 3 h, 18 leap seconds behind GPS time.
        assertEquals(metres, range(GnssStatus.CONSTELLATION_BEIDOU, 1 or 8, towNanos - 14_000_000_000L - flight), 0.01)
        // Trace: towNanos is four days plus 0.123456789 s, so adding 10_782 s (3 h less 18 s) and
        // taking it modulo a day gives about 10_782.123 s into the GLONASS day.
        val gloTod = (towNanos + (3 * 3600 - 18) * 1_000_000_000L) % 86_400_000_000_000L
        assertEquals(metres, range(GnssStatus.CONSTELLATION_GLONASS, 1 or 128, gloTod - flight), 0.01)
    }

    @Test fun satellitePositionIsTakenAtTheTransmitTimeLessTheSatelliteClockOffset() {
        // The two ephemerides differ only in af0, passed as 1e-3 or 0.
        fun ephemeris(af0: Double) = GpsEphemerisProto(5, 2300, 345_600.0, 345_600.0, 5153.6, 0.01, 0.96, 1.0, 0.5, 0.3, 4.5e-9,
            0.0, -8e-9, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, af0, 0.0, 0.0, 0.0, 1, 1, 0, 2.0)
        // A clock 1 ms fast puts the satellite where a true clock puts it 1 ms earlier.
        val fast = SatellitePositionCalculator.calculateSatellitePositionAndVelocity(ephemeris(1e-3), 345_700.0, 2300)!!.positionECEF
        val exact = SatellitePositionCalculator.calculateSatellitePositionAndVelocity(ephemeris(0.0), 345_700.0 - 1e-3, 2300)!!.positionECEF
        // Each ECEF axis must agree within 1 cm.
        assertEquals(exact.x, fast.x, 0.01)
        assertEquals(exact.y, fast.y, 0.01)
        assertEquals(exact.z, fast.z, 0.01)
    }

    @Test fun sensorDatabaseKeepsSamplesWrittenRightAfterItOpens() {
        val dir = File(app.cacheDir, "sensor-db").apply { mkdirs() }
        val db = SensorDatabase(File(dir, "sensors.db"))
        // The sample is written right after the constructor returns, with no wait for the database
        // to open.
        db.insertAccel(1.0, 2.0, 0.1, 0.2, 9.8)
        db.exportCSV(dir)
        db.close()
        // A header and one row, with values in insert order: wall clock, sensor timestamp, x, y,
        // z.
        assertEquals(listOf("wall_clock,sensor_ts,x,y,z", "1.0,2.0,0.1,0.2,9.8"), File(dir, "accel.csv").readLines())
    }

    @Test fun csvModeWritesStreamsEventsAndGnssStatusInsteadOfUploading() {
        // Set before start so that the session writes CSV files instead of uploading.
        CSVMode.enabled = true
        start(config("motion" to "{}", "gnss" to "{}"), Sensor.TYPE_ACCELEROMETER)
        idle()
        send(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.8f, 0.2f)
        // The trigger event lands in events.csv, not on the server.
        runBlocking { holder.dataManager.network.setTriggerEvent("client-1", "isWalking") }
        shadowOf(locationManager).simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35f, 40f, 120f, true, true, true, false, 0f, false, 0f).build())
        // !! fails if CSV mode set no session folder.
        val dir = CSVMode.lastSessionDirectory!!
        // gnss_status.csv needs its header plus one satellite row.
        waitUntil { File(dir, "accel.csv").exists() && File(dir, "gnss_status.csv").readLines().size == 2 }
        holder.stopCollection()
        runBlocking { holder.flushAndClearData() }

        // A header plus the one accel row.
        assertEquals(2, File(dir, "accel.csv").readLines().size)
        assertTrue(File(dir, "events.csv").readLines()[1].endsWith(",client-1,isWalking"))
        // The third column holds the svid.
        assertEquals("7", File(dir, "gnss_status.csv").readLines()[1].split(',')[2])
        // Neither samples nor events reached the stub server.
        assertEquals(emptyMap<String, Int>(), received())
        assertEquals(null, server.records["event"])
    }

    @Test fun debugConfigForcesWifiAndBleOnAndDumpsEachPayload() {
        // Both are forced on even though config() leaves wifi and ble disabled.
        DebugCollectionConfig.forceWifiEnabled = true
        DebugCollectionConfig.forceBleEnabled = true
        // Of the two advertisements queued below, only the one whose manufacturer id is in this
        // list is expected to pass.
        DebugCollectionConfig.bleManufacturerIdFilters = listOf(0x4C)
        DebugCollectionConfig.dumpPayloadsDir = dumpDir.path
        shadowOf(wifiManager).setScanResults(listOf(ap("02:00:00:00:00:09", -50)))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:03", apple))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:04", other))
        start(config("misc" to """{"dataPushDelayIntervalSeconds":1,"drainIntervalSeconds":1,"payloadFormat":"v3"}"""))
        idle()
        // One wifi sample and one BLE sample, each under its RemainderTables name.
        waitUntil { received()[RemainderTables.WIFI.toString()] == 1 && received()[RemainderTables.BLE.toString()] == 1 }

        // One manifest line per dumped payload, checked against the count of payload_ files.
        val manifest = File(dumpDir, "manifest.txt").readLines()
        assertEquals(manifest.size, dumpDir.list()!!.count { it.startsWith("payload_") })
        // The first payload went out as a PATCH, and every one is v3.
        assertTrue(manifest[0].startsWith("payload_0.txt\tmethod=PATCH") && manifest.all { "format=v3" in it })
    }

    @Test fun captureBuffersDropTheOldestAndRepeatedNavMessagesOnce() {
        DebugCollectionConfig.dumpPayloadsDir = dumpDir.path
        // The cache is capped at 64 samples per stream; collect is false, so only the submissions
        // below reach it.
        start(config("misc" to """{"maxCacheSizePerStream":64,"drainIntervalSeconds":1}"""), collect = false)
        val dm = holder.dataManager
        // Trace: 70 accel samples with x from 0 to 69 into a 64-sample cap drop the oldest 6,
        // leaving x from 6 to 69.
        repeat(70) { dm.submitAccel(AccelData(it.toDouble(), it.toDouble(), it.toDouble(), 0.0, 0.0)) }
        // Two identical nav messages, then one that differs only in its last data byte.
        repeat(2) { dm.submitGnssNavUpdates(GnssNavigationMessage(1L, 2.0, 1, 5, 1, 1, 1, byteArrayOf(1, 2, 3))) }
        dm.submitGnssNavUpdates(GnssNavigationMessage(1L, 2.0, 1, 5, 1, 1, 1, byteArrayOf(1, 2, 4)))
        // One upload sends everything cached.
        runBlocking { dm.uploadDataBatch() }

        // The repeated nav message is sent once, so 2 of the 3 go out.
        assertEquals(mapOf("accel" to 64, "gnssNav" to 2), received())
        val accel = dumped().single().getJSONObject("data").getJSONArray("accel")
        assertEquals(6.0, accel.getJSONObject(0).getDouble("x"), 0.0)
        assertEquals(69.0, accel.getJSONObject(63).getDouble("x"), 0.0)
    }

    @Test fun rttCandidatesAreDistinctAllowedAndOutOfCooldownStrongestFirst() {
        val responders = listOf("a" to -50, "b" to -40, "a" to -30, "c" to -60, "d" to -45, "e" to -70)
        // "a" keeps its first RSSI, "c" is blacklisted, "d" was ranged 10 s ago under a 30 s cooldown, "e" 30 s ago.
        fun pick(maxPeers: Int) = com.dorsavel.sdks.tracking.internal.sensors.WifiManager.selectRttCandidateBssids(
            responders, setOf("c"), mapOf("d" to 90_000L, "e" to 70_000L), 100_000L, 30_000L, maxPeers)
        // Trace: of b at -40, a at -50 and e at -70, strongest first gives b, a, e; e's gap of
        // exactly 30_000 ms equals the cooldown and is still allowed.
        assertEquals(listOf("b", "a", "e"), pick(10))
        // maxPeers cuts the sorted list from its weak end.
        assertEquals(listOf("b", "a"), pick(2))
        // Zero peers gives an empty list rather than an error.
        assertEquals(emptyList<String>(), pick(0))
    }
}
