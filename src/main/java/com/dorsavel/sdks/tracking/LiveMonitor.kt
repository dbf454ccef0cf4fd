package com.dorsavel.sdks.tracking

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * Bounded recent-value store for live monitoring. The recording methods are no-ops while
 * [enabled] is false (the per-call cost is a single volatile read), so capture is off by default.
 * Safe to call from any producer thread.
 */
object LiveMonitor {
    private const val RING = 128
    private const val DEVICE_TTL_MS = 15_000L
    private const val TRACK_CAP = 512

    /**
     * Turning capture off also discards every stream, device list and track point.
     */
    @Volatile var enabled: Boolean = false
        set(on) { field = on; if (!on) reset() }

    private class State {
        val vals = FloatArray(RING)
        val ts = LongArray(RING)     // 0 = empty
        var head = 0                 // next write index
        var count = 0L               // total samples seen
        @Volatile var lastTs = 0L
        // Allocated only by recordVector() — scalar streams stay vector-free.
        var ax: FloatArray? = null; var ay: FloatArray? = null; var az: FloatArray? = null
    }

    private class DeviceRec(
        @Volatile var rssi: Int,
        @Volatile var label: String?,
        @Volatile var lastTs: Long,
        @Volatile var extra: Map<String, String>,
    )

    private val streams = ConcurrentHashMap<String, State>()
    private val devices = ConcurrentHashMap<String, ConcurrentHashMap<String, DeviceRec>>()
    // Location track, kept separately from the value streams.
    private val track = ArrayList<LiveLatLng>(TRACK_CAP)
    private val trackLock = Any()

    fun reset() { streams.clear(); devices.clear(); synchronized(trackLock) { track.clear() } }

    // Keeps the last TRACK_CAP points, dropping the oldest once full.
    fun recordLocation(lat: Double, lon: Double, tsMs: Long) {
        if (!enabled) return
        // Removing index 0 shifts every remaining point, so one append costs up to TRACK_CAP
        // moves.
        synchronized(trackLock) { if (track.size >= TRACK_CAP) track.removeAt(0); track.add(LiveLatLng(lat, lon, tsMs)) }
    }

    /** Oldest→newest copy of the location track. */
    fun locationTrack(): List<LiveLatLng> { synchronized(trackLock) { return ArrayList(track) } }

    fun record(stream: String, value: Double, tsMs: Long) {
        if (!enabled) return
        val s = streams.getOrPut(stream) { State() }
        synchronized(s) {
            // A scalar write puts NaN into any allocated axis rings
            // so leftover axis values from an earlier write are never shown.
            writeLocked(s, value.toFloat(), Float.NaN, Float.NaN, Float.NaN, tsMs)
        }
    }

    /**
     * Per-axis companion to [record]: the headline `vals` ring holds the vector magnitude,
     * ax/ay/az hold the raw axes. No-op while the monitor is disabled.
     */
    fun recordVector(stream: String, x: Double, y: Double, z: Double, tsMs: Long) {
        if (!enabled) return
        val s = streams.getOrPut(stream) { State() }
        val mag = kotlin.math.sqrt(x * x + y * y + z * z).toFloat()
        synchronized(s) {
            // Axis rings start zero-filled, so slots written by scalar calls before this first
            // vector write read as 0 rather than NaN.
            if (s.ax == null) { s.ax = FloatArray(RING); s.ay = FloatArray(RING); s.az = FloatArray(RING) }
            writeLocked(s, mag, x.toFloat(), y.toFloat(), z.toFloat(), tsMs)
        }
    }

    // Write one slot across the headline ring + (when allocated) the axis rings. Caller holds s's monitor.
    private fun writeLocked(s: State, mag: Float, x: Float, y: Float, z: Float, tsMs: Long) {
        s.vals[s.head] = mag
        s.ax?.let { it[s.head] = x }; s.ay?.let { it[s.head] = y }; s.az?.let { it[s.head] = z }
        // head wraps back to 0 after RING-1, while count keeps growing past RING.
        s.ts[s.head] = tsMs; s.head = (s.head + 1) % RING; s.count++; s.lastTs = tsMs
    }

    fun recordDevice(family: String, id: String, rssi: Int, name: String?, lastSeenEpochMs: Long, attrs: Map<String, String> = emptyMap()) {
        if (!enabled) return
        val m = devices.getOrPut(family) { ConcurrentHashMap() }
        val rec = m[id]
        if (rec == null) m[id] = DeviceRec(rssi, name, lastSeenEpochMs, attrs)
        else { rec.rssi = rssi; rec.label = name; rec.lastTs = lastSeenEpochMs; rec.extra = attrs }
    }

    /** Oldest→newest copy of the underlying ring at the given offset (shared by [snapshot] + [axisSnapshot]). */
    private fun ordered(src: FloatArray, head: Int, n: Int): FloatArray {
        val out = FloatArray(n)
        // Kotlin's % can return a negative result, so the index is wrapped twice to stay in 0
        // until RING; head=3, n=5 gives ((3-5)%128+128)%128 = 126, the oldest of the last five
        // slots.
        var idx = ((head - n) % RING + RING) % RING
        for (i in 0 until n) { out[i] = src[idx]; idx = (idx + 1) % RING }
        return out
    }

    fun snapshot(stream: String, nowMs: Long): LiveStreamSnapshot {
        val s = streams[stream] ?: return LiveStreamSnapshot(stream, 0, 0.0, -1L, null, FloatArray(0))
        synchronized(s) {
            // Before the ring has wrapped, count is below RING and only that many slots hold data.
            val n = min(s.count, RING.toLong()).toInt()
            val recent = ordered(s.vals, s.head, n)
            var rate = 0
            // Counts ring slots stamped within the last 1000 ms. A zero stamp marks a
            // never-written slot, and future stamps give a negative difference and are skipped, so
            // the rate can never exceed RING.
            for (i in 0 until RING) if (s.ts[i] != 0L && nowMs - s.ts[i] in 0..1000) rate++
            val idx = ((s.head - 1) % RING + RING) % RING
            val latest = if (s.count > 0) s.vals[idx].toDouble() else null
            // A sample stamped 0 is indistinguishable from no sample and reports -1.
            val lastAge = if (s.lastTs > 0) nowMs - s.lastTs else -1L
            return LiveStreamSnapshot(stream, s.count, rate.toDouble(), lastAge, latest, recent)
        }
    }

    /**
     * Per-axis (ax,ay,az) ring + latest, oldest→newest — null when the stream has no vector
     * samples yet (scalar stream). Taken entirely under the stream's lock.
     */
    fun axisSnapshot(stream: String): LiveAxisSnapshot? {
        val s = streams[stream] ?: return null
        synchronized(s) {
            val ax = s.ax ?: return null; val ay = s.ay ?: return null; val az = s.az ?: return null
            val n = min(s.count, RING.toLong()).toInt(); val has = s.count > 0
            val li = ((s.head - 1) % RING + RING) % RING
            val lx = if (has) ax[li].toDouble() else null
            val ly = if (has) ay[li].toDouble() else null
            val lz = if (has) az[li].toDouble() else null
            return LiveAxisSnapshot(ordered(ax, s.head, n), ordered(ay, s.head, n), ordered(az, s.head, n), lx, ly, lz)
        }
    }

    fun deviceList(stream: String, nowMs: Long): List<LiveDeviceEntry> {
        val m = devices[stream] ?: return emptyList()
        val out = ArrayList<LiveDeviceEntry>()
        val it = m.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            val age = nowMs - e.value.lastTs
            // Entries idle longer than DEVICE_TTL_MS are dropped from the map here, not just
            // hidden, so a device reappears only after a fresh recordDevice call.
            if (age > DEVICE_TTL_MS) { it.remove(); continue }
            out.add(LiveDeviceEntry(e.key, e.value.label, e.value.rssi, age, e.value.extra))
        }
        out.sortByDescending { it.rssi }
        return out
    }
}
