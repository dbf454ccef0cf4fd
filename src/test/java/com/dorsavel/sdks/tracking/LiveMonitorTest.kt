/*
 * Checks LiveMonitor's in-memory recording of scalar streams, three-axis vectors, seen devices and
 * a location track. Every call passes an explicit timestamp, so ages and expiry are deterministic.
 * LiveMonitor is a shared object, so off() turns it back off after each test, and the second test
 * shows that doing so also discards what was kept.
 */
package com.dorsavel.sdks.tracking

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveMonitorTest {
    @After fun off() { LiveMonitor.enabled = false }

    @Test fun recordsStreamsVectorsDevicesAndTrack() {
        LiveMonitor.enabled = true
        LiveMonitor.record("pressure", 1000.0, 1_000)
        LiveMonitor.record("pressure", 1001.0, 1_500)
        val snap = LiveMonitor.snapshot("pressure", 1_600)
        assertEquals(2L, snap.count)
        assertEquals(1001.0, snap.latest!!, 1e-3)
        // lastAgeMs is the query time less the latest sample's time: 1 600 − 1 500 = 100.
        assertEquals(100L, snap.lastAgeMs)
        assertArrayEquals(floatArrayOf(1000f, 1001f), snap.recent, 0f)

        LiveMonitor.recordVector("accel", 3.0, 4.0, 0.0, 2_000)
        val axes = LiveMonitor.axisSnapshot("accel")!!
        assertArrayEquals(floatArrayOf(3f), axes.x, 0f)
        assertEquals(4.0, axes.latestY!!, 1e-6)
        // A vector is also recorded as its magnitude under the same name: √(3² + 4² + 0²) = 5.
        assertEquals(5.0, LiveMonitor.snapshot("accel", 2_000).latest!!, 1e-6)
        // A stream fed only through record has no axis snapshot.
        assertNull(LiveMonitor.axisSnapshot("pressure"))

        LiveMonitor.recordDevice("ble", "aa", -70, "tag", 10_000)
        LiveMonitor.recordDevice("ble", "bb", -50, null, 20_000)
        // bb, recorded later and with the stronger signal, is listed ahead of aa.
        assertEquals(listOf("bb", "aa"), LiveMonitor.deviceList("ble", 20_000).map { it.id })
        // "aa" is idle past its time and is dropped, not only hidden.
        assertEquals(listOf("bb"), LiveMonitor.deviceList("ble", 26_000).map { it.id })
        // aa, last seen at 10 000, is still listed when 10 000 ms old and gone when 16 000 ms old,
        // even when queried again at the earlier time.
        assertEquals(listOf("bb"), LiveMonitor.deviceList("ble", 20_000).map { it.id })

        LiveMonitor.recordLocation(52.0, 13.0, 3_000)
        assertEquals(listOf(LiveLatLng(52.0, 13.0, 3_000)), LiveMonitor.locationTrack())
    }

    @Test fun disabledRecordsNothingAndTurningOffClears() {
        LiveMonitor.record("light", 5.0, 1_000)
        LiveMonitor.recordLocation(1.0, 2.0, 1_000)
        // While disabled, a record call keeps nothing.
        assertEquals(0L, LiveMonitor.snapshot("light", 1_000).count)
        assertTrue(LiveMonitor.locationTrack().isEmpty())

        LiveMonitor.enabled = true
        LiveMonitor.record("light", 5.0, 1_000)
        LiveMonitor.recordDevice("wifi", "ap", -40, "ap", 1_000)
        LiveMonitor.enabled = false
        assertEquals(0L, LiveMonitor.snapshot("light", 1_000).count)
        assertTrue(LiveMonitor.deviceList("wifi", 1_000).isEmpty())
    }
}
