/*
 * Checks three rules the data jobs rely on. A v3 batch must encode and parse back to the same
 * session IDs, JSON remainder, column-encoded accelerometer stream and remainder tables.
 * Retry-After headers must turn into a delay in milliseconds, and the pending batch store must
 * prune rows by age, then count, then size.
 */
package com.dorsavel.sdks.tracking

import com.dorsavel.sdks.tracking.internal.network.BatchData
import com.dorsavel.sdks.tracking.internal.network.PendingBatchStore
import com.dorsavel.sdks.tracking.internal.network.RemainderTables
import com.dorsavel.sdks.tracking.internal.network.V3Encoder
import com.dorsavel.sdks.tracking.internal.network.parseRetryAfterMs
import com.dorsavel.sdks.tracking.internal.sensors.AccelData
import com.dorsavel.sdks.tracking.internal.sensors.BleScanData
import com.dorsavel.sdks.tracking.internal.sensors.GnssSatelliteStatus
import com.dorsavel.sdks.tracking.internal.sensors.GnssStatusEvent
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanData
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanEvent
import com.dorsavel.sdks.tracking.proto.Encoding
import com.dorsavel.sdks.tracking.proto.TelemetryBatch
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the data jobs rest on: the v3 wire format, Retry-After, and the pending batch queue's bounds. */
@RunWith(RobolectricTestRunner::class)
class WireFormatTest {

    @Test fun v3RoundTripGivesBackStreamsAndTableRows() {
        val primary = UUID.randomUUID()
        val extra = UUID.randomUUID()
        // Timestamps are 20 ms apart; x varies, y stays fixed and z moves slightly, so each column
        // takes a different encoding.
        val accel = listOf(
            AccelData(100.0, 1_700_000_000.0, 0.1, -0.2, 9.807),
            AccelData(100.02, 1_700_000_000.02, 0.15, -0.2, 9.806),
            AccelData(100.04, 1_700_000_000.04, 0.05, -0.2, 9.81),
        )
        val wifi = listOf(WifiScanEvent(listOf(ap("aa:01", "Hall"), ap("aa:02", null)), 1_700_000_000_000, 40, true, 2, true))
        val gnss = listOf(GnssStatusEvent(5_000, 1_700_000_000.5, listOf(
            GnssSatelliteStatus(5, 1, 35.5, 40.1, 120.3, true, true, true, 1_575_420_000.0),
            GnssSatelliteStatus(12, 3, 20.0, 10.0, 300.0, false, true, false, null),
        )))
        val ble = listOf(
            BleScanData(1_700_000_000.123, 12.345, "dev-1", null, -70, null, "180d", "4c00", true),
            BleScanData(1_700_000_000.5, 12.5, "dev-2", "Tag", -50, 4, "180f", null, false),
        )
        // Only accel yields a sample stream; wifi, BLE and GNSS status go into remainder tables
        // and the rest are empty.
        val batch = BatchData(altitude = emptyList(), location = emptyList(), wifi = wifi, ble = ble, gnssStatus = gnss,
            gnssMeasurement = emptyList(), gnssNavMessage = emptyList(), accel = accel)
        val tables = RemainderTables.build(batch.wifi, batch.gnssStatus, batch.gnssMeasurement, batch.ble)
        val parsed = TelemetryBatch.parseFrom(V3Encoder.encode(batch, listOf(primary, extra), """{"data":{}}""".toByteArray(), tables))

        assertEquals(3, parsed.formatVersion)
        fun uuid(b: com.google.protobuf.ByteString) = ByteBuffer.wrap(b.toByteArray()).let { UUID(it.long, it.long) }
        assertEquals(primary, uuid(parsed.primarySessionUuid))
        assertEquals(listOf(extra), parsed.extraSessionUuidsList.map(::uuid))
        assertEquals(1_700_000_000_000L, parsed.wallEpochMs)
        assertEquals("""{"data":{}}""", parsed.jsonRemainder.toStringUtf8())

        val stream = parsed.streamsList.single()
        assertEquals(2, stream.streamId)
        assertEquals(3, stream.sampleCount)
        // The first sensor time, 100.0 s, in microseconds; the wall origin is the first wall time,
        // 1 700 000 000.0 s, in ms.
        assertEquals(100_000_000L, stream.sensorOriginUs)
        assertEquals(1_700_000_000_000L, stream.wallOriginMs)
        val (ts, x, y, z) = stream.columnsList
        assertEquals(Encoding.ENCODING_DELTA2, ts.encoding)
        // Times of 100 000 000, 100 020 000 and 100 040 000 µs are stored as 0 from the origin,
        // then the first delta of 20 000, then the change in delta, 0.
        assertEquals(listOf(0L, 20_000L, 0L), ts.valuesList)
        assertEquals(Encoding.ENCODING_DELTA, x.encoding)
        // x scaled by 1 000 gives 100, 150 and 50, stored as the first value and then the
        // differences: 100, +50, -100.
        assertEquals(listOf(100L, 50L, -100L), x.valuesList)
        assertEquals(Encoding.ENCODING_CONSTANT, y.encoding)
        // All three y values are -0.2, so the single value -200 stands for the column.
        assertEquals(listOf(-200L), y.valuesList)
        assertEquals(listOf(3, 3), listOf(z.channelId, z.scaleExp))
        // z at scale 10^3 gives 9 807, 9 806 and 9 810, stored as 9 807, -1, +4.
        assertEquals(listOf(9807L, -1L, 4L), z.valuesList)

        val byId = parsed.tablesList.associateBy { it.streamId }
        // No table appears for the empty GNSS measurement list; the others come in wifi, GNSS
        // status, BLE order.
        assertEquals(listOf(RemainderTables.WIFI, RemainderTables.GNSS_STATUS, RemainderTables.BLE), parsed.tablesList.map { it.streamId })
        // Regrouping the decoded rows must give back the original events, nulls and per-scan
        // grouping included.
        assertEquals(wifi, RemainderTables.regroupWifi(RemainderTables.decode(byId.getValue(RemainderTables.WIFI))))
        assertEquals(gnss, RemainderTables.regroupGnssStatus(RemainderTables.decode(byId.getValue(RemainderTables.GNSS_STATUS))))
        assertEquals(ble, RemainderTables.regroupBle(RemainderTables.decode(byId.getValue(RemainderTables.BLE))))
    }

    @Test fun retryAfterTakesSecondsOrHttpDate() {
        // A connection that answers only the Retry-After header and never opens a socket, so
        // parseRetryAfterMs sees just the given value.
        fun retryAfter(value: String?) = parseRetryAfterMs(object : HttpURLConnection(URL("http://127.0.0.1/")) {
            override fun getHeaderField(name: String): String? = if (name == "Retry-After") value else null
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
        })
        // Seconds with surrounding spaces trimmed: 120 becomes 120 000 ms; a negative count or a
        // past date clamps to 0.
        assertEquals(120_000L, retryAfter(" 120 "))
        assertEquals(0L, retryAfter("-5"))
        val inAMinute = retryAfter(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(60)))!!
        // RFC 1123 dates carry whole seconds and time passes before parsing, so a date 60 s ahead
        // yields a little under 60 000 ms.
        assertTrue("$inAMinute", inAMinute in 58_000..60_000)
        assertEquals(0L, retryAfter("Wed, 21 Oct 2015 07:28:00 GMT"))
        // No header, an empty one, or text in neither form gives null rather than a delay.
        assertNull(retryAfter(null))
        assertNull(retryAfter(""))
        assertNull(retryAfter("soon"))
    }

    @Test fun pendingBatchStorePrunesOldestByAgeThenCountThenSize() {
        val store = PendingBatchStore(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "prune_test.db"))
        try {
            // Rows k1 to k5 have sizes 100 to 500 and creation times 1 000 to 5 000 ms.
            for (i in 1..5) store.insert(ByteArray(1), i * 100, "k$i", createdAtMs = i * 1_000L)
            // Cutoff 2 000: only the row strictly older goes.
            assertEquals(1, store.pruneIfNeeded(maxBytes = 0, maxAgeMs = 8_000, maxCount = 0, now = 10_000))
            assertEquals(4, store.count())
            assertEquals("k2", store.peekOldest()!!.idempotencyKey)
            // Count 4 over 3: the oldest goes.
            assertEquals(1, store.pruneIfNeeded(maxBytes = 0, maxAgeMs = 0, maxCount = 3, now = 10_000))
            assertEquals("k3", store.peekOldest()!!.idempotencyKey)
            // Sizes 300 + 400 + 500 over 800: the oldest rows go until the excess of 400 is covered.
            assertEquals(2, store.pruneIfNeeded(maxBytes = 800, maxAgeMs = 0, maxCount = 0, now = 10_000))
            assertEquals(1, store.count())
            assertEquals("k5", store.peekOldest()!!.idempotencyKey)
            // totalBytes sums the sizes given to insert, not the one-byte payloads.
            assertEquals(500L, store.totalBytes())
            // Once every limit holds, pruning removes nothing and returns 0.
            assertEquals(0, store.pruneIfNeeded(maxBytes = 500, maxAgeMs = 60_000, maxCount = 1, now = 10_000))
        } finally {
            store.close()
        }
    }

    private fun ap(bssid: String, venue: String?) =
        WifiScanData(bssid, "net", -60, 2412, "[WPA2]", 20, 2412, 0, false, 1_700_000_000_000, false, null, venue, -60)
}
