/*
 * Serializes a batch of sensor samples into one little-endian binary buffer. encode first reserves
 * a batch id and derives a shared epoch in ms from the earliest first sample. It then builds one
 * column-oriented block for each non-empty stream, and writes the 40-byte envelope, the extra
 * session UUIDs and the blocks, in that order. Each block is an 11-byte header, two 16-bit
 * timestamp columns, then one column per field. The only shared state is the batch-id counter,
 * which is seeded once from wall-clock seconds and advanced under a lock on every call.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.sensors.AccelData
import com.dorsavel.sdks.tracking.internal.sensors.AltitudeData
import com.dorsavel.sdks.tracking.internal.sensors.GyroData
import com.dorsavel.sdks.tracking.internal.sensors.LocationData
import com.dorsavel.sdks.tracking.internal.sensors.MagData

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Encodes a BatchData into the DSDP v2 binary payload.
 *
 * All multi-byte integers are little-endian. UUIDs are big-endian (RFC 4122).
 */
object DSDPEncoder {

    @Volatile
    private var nextBatchId = System.currentTimeMillis() / 1000
    private val batchIdLock = Any()

    /**
     * Builds the full payload: a 40-byte envelope, up to 255 extra session
     * UUIDs, then one block per non-empty sensor stream.
     */
    internal fun encode(batch: BatchData, sessionUUIDs: List<UUID>): ByteArray {
        // An empty list throws IllegalArgumentException before the batch id is consumed.
        require(sessionUUIDs.isNotEmpty()) { "DSDPEncoder.encode requires at least one session UUID" }

        val primary = sessionUUIDs[0]
        // The extra count is written as a single byte, so it is capped at 255. With 300 UUIDs, one
        // is primary, 255 are written and the last 44 are dropped.
        val extras = sessionUUIDs.drop(1).take(255)
        val batchId = synchronized(batchIdLock) {
            nextBatchId += 1
            nextBatchId
        }
        // This must be computed before any block is built, because every block's wall-clock column
        // is stored as an offset from this value.
        val epochMs = wallEpochMs(batch)

        val streamBlocks = ByteArrayOutputStream()
        var streamCount = 0
        // Only non-null blocks are appended and counted, so streamCount always equals the number
        // of blocks written, at most 5.
        fun add(block: ByteArray?) {
            if (block != null) {
                streamBlocks.write(block)
                streamCount++
            }
        }
        add(accelBlock(batch.accel, epochMs))
        add(gyroBlock(batch.gyro, epochMs))
        add(magBlock(batch.mag, epochMs))
        add(altitudeBlock(batch.altitude, epochMs))
        add(locationBlock(batch.location, epochMs))

        // Layout: magic(4) + version(1) + stream count(1) + extra UUID count(1) + zero byte(1) +
        // batch id(8) + primary UUID(16) + epoch ms(8) = 40 bytes. The UUID bytes are copied
        // as-is, so the buffer's byte order does not affect them.
        val env = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        env.put(byteArrayOf(0x44, 0x53, 0x44, 0x50)) // "DSDP"
        env.put(0x02.toByte())
        env.put(streamCount.toByte())
        env.put(extras.size.toByte())
        env.put(0x00.toByte())
        env.putLong(batchId)
        env.put(uuidBytes(primary))
        env.putLong(epochMs)

        val out = ByteArrayOutputStream()
        out.write(env.array())
        for (uuid in extras) {
            out.write(uuidBytes(uuid))
        }
        out.write(streamBlocks.toByteArray())
        return out.toByteArray()
    }

    // ─── Top-level ────────────────────────────────────────────────────────

    /** Earliest first-sample timestamp across all streams, in ms; now if the batch is empty. */
    private fun wallEpochMs(batch: BatchData): Long {
        // Only each stream's first element is examined, so the result is the overall earliest
        // sample only when every list is in time order. Timestamps are seconds; for example,
        // 12.3456 becomes 12345 ms after truncation.
        var minTs = Double.MAX_VALUE
        batch.accel.firstOrNull()?.let { minTs = minOf(minTs, it.wallClockTimestamp) }
        batch.gyro.firstOrNull()?.let { minTs = minOf(minTs, it.wallClockTimestamp) }
        batch.mag.firstOrNull()?.let { minTs = minOf(minTs, it.wallClockTimestamp) }
        batch.altitude.firstOrNull()?.let { minTs = minOf(minTs, it.timestamp) }
        batch.location.firstOrNull()?.let { minTs = minOf(minTs, it.timestamp) }
        // If the value is still MAX_VALUE, no stream had any samples.
        return if (minTs == Double.MAX_VALUE) System.currentTimeMillis()
        else (minTs * 1000.0).toLong()
    }

    // ─── Stream block ─────────────────────────────────────────────────────

    /**
     * Build the 11-byte stream block header.
     * Layout: stream_id(1) + N(2) + sensor_origin_us(8).
     */
    private fun streamHeader(id: Byte, n: Int, sensorOriginUs: Long): ByteArray {
        val buf = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(id)
        // The count is stored in 16 bits, so only its low 16 bits are kept.
        buf.putShort(n.toShort())
        buf.putLong(sensorOriginUs)
        return buf.array()
    }

    /**
     * Wall-clock offsets from [epochMs] in ms, followed by sensor-time deltas
     * between consecutive samples in µs; both as clamped unsigned 16-bit values.
     */
    private fun timestampColumns(wallSeconds: DoubleArray, sensorSeconds: DoubleArray, epochMs: Long): ByteArray {
        val n = wallSeconds.size
        // There are two columns of n 2-byte values each, hence 4 bytes per sample.
        val buf = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN)

        for (wc in wallSeconds) {
            // Example: epochMs 12345 and wc 12.4 give 12400 − 12345 = 55. Negative offsets become
            // 0, and offsets past 65535 ms are stored as 65535.
            val deltaMs = (wc * 1000.0).toLong() - epochMs
            buf.putShort(clampU16(deltaMs).toShort())
        }

        for (i in 0 until n) {
            if (i == 0) {
                // The first delta is always 0, because the absolute starting point is carried in
                // the header's sensor_origin_us.
                buf.putShort(0)
            } else {
                // Example: samples at 0.010 s and 0.0125 s give 2500 µs. Gaps longer than 65535 µs
                // are stored as 65535.
                val du = ((sensorSeconds[i] - sensorSeconds[i - 1]) * 1_000_000.0).toLong()
                buf.putShort(clampU16(du).toShort())
            }
        }

        return buf.array()
    }

    /**
     * Results above 32767 become negative when cast to Short, but the two bytes written are the
     * same as the unsigned value's.
     */
    private fun clampU16(v: Long): Int = v.coerceIn(0L, 0xFFFF.toLong()).toInt()

    private fun accelBlock(samples: List<AccelData>, epochMs: Long): ByteArray? {
        if (samples.isEmpty()) return null
        val n = samples.size
        // The stream id is 0x02. The origin is the first sample's sensor time in µs, and the axes
        // are narrowed to 32-bit floats. Gyro (0x03) and mag (0x04) follow the same pattern.
        return xyzBlock(
            0x02,
            n,
            (samples[0].sensorTimestamp * 1_000_000.0).toLong(),
            DoubleArray(n) { samples[it].wallClockTimestamp },
            DoubleArray(n) { samples[it].sensorTimestamp },
            FloatArray(n) { samples[it].x.toFloat() },
            FloatArray(n) { samples[it].y.toFloat() },
            FloatArray(n) { samples[it].z.toFloat() },
            epochMs
        )
    }

    private fun gyroBlock(samples: List<GyroData>, epochMs: Long): ByteArray? {
        if (samples.isEmpty()) return null
        val n = samples.size
        return xyzBlock(
            0x03,
            n,
            (samples[0].sensorTimestamp * 1_000_000.0).toLong(),
            DoubleArray(n) { samples[it].wallClockTimestamp },
            DoubleArray(n) { samples[it].sensorTimestamp },
            FloatArray(n) { samples[it].x.toFloat() },
            FloatArray(n) { samples[it].y.toFloat() },
            FloatArray(n) { samples[it].z.toFloat() },
            epochMs
        )
    }

    private fun magBlock(samples: List<MagData>, epochMs: Long): ByteArray? {
        if (samples.isEmpty()) return null
        val n = samples.size
        return xyzBlock(
            0x04,
            n,
            (samples[0].sensorTimestamp * 1_000_000.0).toLong(),
            DoubleArray(n) { samples[it].wallClockTimestamp },
            DoubleArray(n) { samples[it].sensorTimestamp },
            FloatArray(n) { samples[it].x.toFloat() },
            FloatArray(n) { samples[it].y.toFloat() },
            FloatArray(n) { samples[it].z.toFloat() },
            epochMs
        )
    }

    private fun xyzBlock(
        id: Byte,
        n: Int,
        sensorOriginUs: Long,
        wallSeconds: DoubleArray,
        sensorSeconds: DoubleArray,
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        epochMs: Long
    ): ByteArray {
        // The block size is 11 + 4n + 12n bytes; for example, 3 samples give 59 bytes.
        val out = ByteArrayOutputStream()
        out.write(streamHeader(id, n, sensorOriginUs))
        out.write(timestampColumns(wallSeconds, sensorSeconds, epochMs))
        out.write(floatBytes(xs))
        out.write(floatBytes(ys))
        out.write(floatBytes(zs))
        return out.toByteArray()
    }

    private fun altitudeBlock(samples: List<AltitudeData>, epochMs: Long): ByteArray? {
        if (samples.isEmpty()) return null
        val n = samples.size

        val out = ByteArrayOutputStream()
        out.write(streamHeader(0x05, n, (samples[0].timestamp * 1_000_000.0).toLong()))
        val ts = DoubleArray(n) { samples[it].timestamp }
        // These samples carry a single timestamp, so it fills both columns. The second column then
        // holds µs gaps between consecutive timestamps.
        out.write(timestampColumns(ts, ts, epochMs))
        out.write(floatBytes(FloatArray(n) { samples[it].relativeAltitude.toFloat() }))
        out.write(floatBytes(FloatArray(n) { samples[it].pressure.toFloat() }))
        return out.toByteArray()
    }

    private fun locationBlock(samples: List<LocationData>, epochMs: Long): ByteArray? {
        if (samples.isEmpty()) return null
        val n = samples.size

        val out = ByteArrayOutputStream()
        // The block size is 11 (header) + 4n (timestamps) + 16n (lat/lon doubles) + 28n (seven
        // floats) + 2n (floor) = 11 + 50n bytes.
        out.write(streamHeader(0x06, n, (samples[0].timestamp * 1_000_000.0).toLong()))
        val ts = DoubleArray(n) { samples[it].timestamp }
        out.write(timestampColumns(ts, ts, epochMs))
        out.write(doubleBytes(DoubleArray(n) { samples[it].latitude }))
        out.write(doubleBytes(DoubleArray(n) { samples[it].longitude }))
        out.write(floatBytes(FloatArray(n) { samples[it].altitude.toFloat() }))
        out.write(floatBytes(FloatArray(n) { samples[it].accuracy }))
        out.write(floatBytes(FloatArray(n) { samples[it].verticalAccuracyMeters }))
        out.write(floatBytes(FloatArray(n) { samples[it].speed }))
        out.write(floatBytes(FloatArray(n) { samples[it].speedAccuracyMetersPerSecond }))
        out.write(floatBytes(FloatArray(n) { samples[it].bearing }))
        out.write(floatBytes(FloatArray(n) { samples[it].bearingAccuracyDegrees }))
        // Missing floor level is encoded as -1.
        val floorBuf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Null becomes -1. Out-of-range levels are clamped to -32768..32767, so 40000 is stored as
        // 32767.
        samples.forEach { floorBuf.putShort((it.floorLevel ?: -1).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) }
        out.write(floorBuf.array())
        return out.toByteArray()
    }

    private fun floatBytes(values: FloatArray): ByteArray {
        val buf = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buf.putFloat(it) }
        return buf.array()
    }

    private fun doubleBytes(values: DoubleArray): ByteArray {
        val buf = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buf.putDouble(it) }
        return buf.array()
    }

    // ─── UUID helper ──────────────────────────────────────────────────────

    private fun uuidBytes(uuid: UUID): ByteArray {
        // Writes the most significant 8 bytes first, then the least significant 8, giving the
        // standard 16-byte big-endian form.
        val buf = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
        buf.putLong(uuid.mostSignificantBits)
        buf.putLong(uuid.leastSignificantBits)
        return buf.array()
    }
}
