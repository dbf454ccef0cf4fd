package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.sensors.GameRotationVectorData
import com.dorsavel.sdks.tracking.internal.sensors.GeomagneticRotationVectorData
import com.dorsavel.sdks.tracking.internal.sensors.RotationVectorData
import com.dorsavel.sdks.tracking.proto.ColumnData
import com.dorsavel.sdks.tracking.proto.Encoding
import com.dorsavel.sdks.tracking.proto.StreamColumn
import com.dorsavel.sdks.tracking.proto.Table
import com.dorsavel.sdks.tracking.proto.TelemetryBatch
import com.google.protobuf.ByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Encodes raw sensor samples into a format-3 TelemetryBatch protobuf.
 *
 * Each sensor becomes a column-major stream:
 *  - one timestamp column (`channel_id` 0, `ENCODING_DELTA2`, int64 microseconds
 *    relative to `sensor_origin_us`),
 *  - one column per numeric channel, quantized as `round(value * 10^scale)`, delta-encoded after
 *    the first absolute value (`ENCODING_DELTA`; `ENCODING_CONSTANT` if every value is identical).
 *
 * Stream ids / channel ids / scale exponents:
 *
 *   ACCEL                     2 : channels 1=x 2=y 3=z            (scaleExp 3)
 *   GYRO                      3 : channels 1=x 2=y 3=z            (scaleExp 3)
 *   MAG                       4 : channels 1=x 2=y 3=z            (scaleExp 2)
 *   GRAVITY                  15 : channels 1=x 2=y 3=z            (scaleExp 3)
 *   LINEAR_ACCEL             16 : channels 1=x 2=y 3=z            (scaleExp 3)
 *   ALTITUDE                  5 : channels 1=relative_altitude 2=pressure (both scaleExp 2)
 *   ACCEL_UNCALIBRATED        9 : channels 1=x 2=y 3=z 4=bias_x 5=bias_y 6=bias_z (scaleExp 3)
 *   GYRO_UNCALIBRATED        10 : channels 1=x 2=y 3=z 4=drift_x 5=drift_y 6=drift_z (scaleExp 3)
 *   MAG_UNCALIBRATED         11 : channels 1=x 2=y 3=z 4=bias_x 5=bias_y 6=bias_z (scaleExp 2)
 *   ROTATION_VECTOR          12 : channels 1=x 2=y 3=z 4=w       (scaleExp 4, quaternion)
 *   GAME_ROTATION_VECTOR     13 : channels 1=x 2=y 3=z 4=w       (scaleExp 4, quaternion)
 *   GEOMAG_ROTATION_VECTOR   14 : channels 1=x 2=y 3=z 4=w       (scaleExp 4, quaternion)
 *   AMBIENT_TEMPERATURE      21 : channel    1=temperature_c      (scaleExp 2)
 *   LIGHT                    22 : channel    1=lux                (scaleExp 2)
 *   PRESSURE                 23 : channel    1=pressure_hpa       (scaleExp 2)
 *   RELATIVE_HUMIDITY        24 : channel    1=humidity_percent   (scaleExp 2)
 *   PROXIMITY                17 : channels 1=near 2=distance      (scaleExp 0 / scaleExp 2)
 *   STEP_COUNTER             18 : channel    1=step_count         (scaleExp 0)
 *   STEP_DETECTOR            19 : timestamp-only (no channels)
 *   SIGNIFICANT_MOTION       20 : timestamp-only (no channels)
 *
 * A sensor with no samples is omitted from the batch.
 */
internal object V3Encoder {

    /** Format version written into every batch. */
    const val FORMAT_VERSION = 3

    // Stream ids.
    private const val S_ACCEL = 2
    private const val S_GYRO = 3
    private const val S_MAG = 4
    private const val S_ALTITUDE = 5
    private const val S_ACCEL_UNCAL = 9
    private const val S_GYRO_UNCAL = 10
    private const val S_MAG_UNCAL = 11
    private const val S_ROTATION_VECTOR = 12
    private const val S_GAME_ROTATION_VECTOR = 13
    private const val S_GEOMAG_ROTATION_VECTOR = 14
    private const val S_GRAVITY = 15
    private const val S_LINEAR_ACCEL = 16
    private const val S_PROXIMITY = 17
    private const val S_STEP_COUNTER = 18
    private const val S_STEP_DETECTOR = 19
    private const val S_SIGNIFICANT_MOTION = 20
    private const val S_AMBIENT_TEMPERATURE = 21
    private const val S_LIGHT = 22
    private const val S_PRESSURE = 23
    private const val S_RELATIVE_HUMIDITY = 24

    // Scale exponents (values carried as round(v * 10^exp) integers). Exp 0 round-trips an integral
    // value exactly; fractional values are rounded to the given precision.
    private const val SCALE_ACCEL = 3       // accel, gravity, linear-accel, accel-uncal
    private const val SCALE_GYRO = 3        // gyro, gyro-uncal drift
    private const val SCALE_MAG = 2         // mag, mag-uncal bias
    private const val SCALE_QUAT = 4        // quaternion component
    private const val SCALE_HPA = 2         // altitude pressure
    private const val SCALE_METER = 2       // relative altitude
    private const val SCALE_GENERIC2 = 2    // pressure, humidity, temperature, light, proximity distance
    private const val SCALE_LOSSLESS = 0    // integer count / 0-1 boolean

    /** Per-process batch id, seeded from the current epoch seconds and incremented for each batch. */
    @Volatile
    private var nextBatchId: Long = (System.currentTimeMillis() / 1000)
    /**
     * This lock guards every update of nextBatchId.
     */
    private val batchIdLock = Any()

    /**
     * Powers of ten by index. Index 9 and any later slot hold 1e9.
     */
    private val POW10 = DoubleArray(10) { exp -> when (exp) {
        0 -> 1.0; 1 -> 10.0; 2 -> 100.0; 3 -> 1e3; 4 -> 1e4
        5 -> 1e5; 6 -> 1e6; 7 -> 1e7; 8 -> 1e8; else -> 1e9
    } }

    /**
     * Encodes [batch] into a format-3 TelemetryBatch and returns the protobuf bytes.
     *
     * @param sessionUUIDs session UUIDs for this batch (primary first, then extras).
     *   The primary is `sessionUUIDs[0]`; extras are `sessionUUIDs[1...]`, at most 255 of them
     *   (additional entries are dropped). Empty input throws `IllegalArgumentException`.
     * @param jsonRemainder bytes stored as the batch's json remainder; nothing is set when empty.
     */
    fun encode(batch: BatchData, sessionUUIDs: List<UUID>, jsonRemainder: ByteArray, tables: List<Table> = emptyList()): ByteArray {
        // Fails with IllegalArgumentException before a batch id is taken, so a rejected call never
        // uses up an id.
        require(sessionUUIDs.isNotEmpty()) { "V3Encoder.encode requires at least one session UUID" }
        val primary = sessionUUIDs[0]
        // At most 255 extras are kept, so there are at most 256 UUIDs in total. Entries past that
        // are dropped silently.
        val extras = sessionUUIDs.drop(1).take(255)

        // The increment and the read happen under one lock, so concurrent calls never get the same
        // id. The first id is the seed plus 1.
        val batchId = synchronized(batchIdLock) { nextBatchId += 1; nextBatchId }

        // raw returns null for sensors with no samples, and those nulls are filtered out below.
        val streams = mutableListOf<RawStream?>()

        // --- 3-axis motion sensors ---
        streams += raw(S_ACCEL, batch.accel, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_ACCEL, dbl(batch.accel) { it.x }),
                RawCol(2, SCALE_ACCEL, dbl(batch.accel) { it.y }),
                RawCol(3, SCALE_ACCEL, dbl(batch.accel) { it.z }),
            ))
        streams += raw(S_GYRO, batch.gyro, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GYRO, dbl(batch.gyro) { it.x }),
                RawCol(2, SCALE_GYRO, dbl(batch.gyro) { it.y }),
                RawCol(3, SCALE_GYRO, dbl(batch.gyro) { it.z }),
            ))
        streams += raw(S_MAG, batch.mag, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_MAG, dbl(batch.mag) { it.x }),
                RawCol(2, SCALE_MAG, dbl(batch.mag) { it.y }),
                RawCol(3, SCALE_MAG, dbl(batch.mag) { it.z }),
            ))
        streams += raw(S_GRAVITY, batch.gravity, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_ACCEL, dbl(batch.gravity) { it.x }),
                RawCol(2, SCALE_ACCEL, dbl(batch.gravity) { it.y }),
                RawCol(3, SCALE_ACCEL, dbl(batch.gravity) { it.z }),
            ))
        streams += raw(S_LINEAR_ACCEL, batch.linearAccel, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_ACCEL, dbl(batch.linearAccel) { it.x }),
                RawCol(2, SCALE_ACCEL, dbl(batch.linearAccel) { it.y }),
                RawCol(3, SCALE_ACCEL, dbl(batch.linearAccel) { it.z }),
            ))

        // --- Uncalibrated 6-axis sensors (x/y/z + bias-or-drift). ---
        streams += raw(S_ACCEL_UNCAL, batch.accelUncalibrated, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.x }),
                RawCol(2, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.y }),
                RawCol(3, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.z }),
                RawCol(4, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.biasX }),
                RawCol(5, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.biasY }),
                RawCol(6, SCALE_ACCEL, dbl(batch.accelUncalibrated) { it.biasZ }),
            ))
        streams += raw(S_GYRO_UNCAL, batch.gyroUncalibrated, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.x }),
                RawCol(2, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.y }),
                RawCol(3, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.z }),
                RawCol(4, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.driftX }),
                RawCol(5, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.driftY }),
                RawCol(6, SCALE_GYRO, dbl(batch.gyroUncalibrated) { it.driftZ }),
            ))
        streams += raw(S_MAG_UNCAL, batch.magUncalibrated, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_MAG, dbl(batch.magUncalibrated) { it.x }),
                RawCol(2, SCALE_MAG, dbl(batch.magUncalibrated) { it.y }),
                RawCol(3, SCALE_MAG, dbl(batch.magUncalibrated) { it.z }),
                RawCol(4, SCALE_MAG, dbl(batch.magUncalibrated) { it.biasX }),
                RawCol(5, SCALE_MAG, dbl(batch.magUncalibrated) { it.biasY }),
                RawCol(6, SCALE_MAG, dbl(batch.magUncalibrated) { it.biasZ }),
            ))

        // --- Quaternion vectors (x/y/z/w, scaleExp 4). ---
        streams += raw(S_ROTATION_VECTOR, batch.rotationVector, { it.sensorTimestamp }, { it.wallClockTimestamp },
            quat(batch.rotationVector))
        streams += raw(S_GAME_ROTATION_VECTOR, batch.gameRotationVector, { it.sensorTimestamp }, { it.wallClockTimestamp },
            quat(batch.gameRotationVector))
        streams += raw(S_GEOMAG_ROTATION_VECTOR, batch.geomagneticRotationVector, { it.sensorTimestamp }, { it.wallClockTimestamp },
            quat(batch.geomagneticRotationVector))

        // --- Altitude: one timestamp field serves as both sensor and wall time. ---
        streams += raw(S_ALTITUDE, batch.altitude, { it.timestamp }, { it.timestamp },
            listOf(
                RawCol(1, SCALE_METER, dbl(batch.altitude) { it.relativeAltitude }),
                RawCol(2, SCALE_HPA, dbl(batch.altitude) { it.pressure }),
            ))

        // --- Barometric pressure. ---
        streams += raw(S_PRESSURE, batch.pressure, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GENERIC2, dbl(batch.pressure) { it.pressureHpa }),
            ))

        // --- Ambient temperature. ---
        streams += raw(S_AMBIENT_TEMPERATURE, batch.ambientTemperature, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GENERIC2, dbl(batch.ambientTemperature) { it.temperatureC }),
            ))

        // --- Ambient light. ---
        streams += raw(S_LIGHT, batch.light, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GENERIC2, dbl(batch.light) { it.lux }),
            ))

        // --- Relative humidity. ---
        streams += raw(S_RELATIVE_HUMIDITY, batch.relativeHumidity, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_GENERIC2, dbl(batch.relativeHumidity) { it.humidityPercent }),
            ))

        // --- Proximity: `near` is 1/0 (scaleExp 0, lossless); `distance` at scaleExp 2. ---
        streams += raw(S_PROXIMITY, batch.proximity, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_LOSSLESS, dbl(batch.proximity) { if (it.near) 1.0 else 0.0 }),
                RawCol(2, SCALE_GENERIC2, dbl(batch.proximity) { it.distance }),
            ))

        // --- Step counter (scaleExp 0, lossless). ---
        streams += raw(S_STEP_COUNTER, batch.stepCounter, { it.sensorTimestamp }, { it.wallClockTimestamp },
            listOf(
                RawCol(1, SCALE_LOSSLESS, dbl(batch.stepCounter) { it.count.toDouble() }),
            ))

        // --- Timestamp-only event streams: no value channels. ---
        streams += raw(S_STEP_DETECTOR, batch.stepDetector, { it.sensorTimestamp }, { it.wallClockTimestamp }, emptyList())
        // These streams carry only the timestamp column. Each sample marks one event.
        streams += raw(S_SIGNIFICANT_MOTION, batch.significantMotion, { it.sensorTimestamp }, { it.wallClockTimestamp }, emptyList())

        // Streams keep the order they were added above, not stream-id order.
        val nonNull = streams.filterNotNull()
        // Batch epoch: earliest wall timestamp across populated streams, else now.
        val minWall = nonNull.mapNotNull { it.wallTs.firstOrNull() }.minOrNull()
        // Seconds are converted to milliseconds, so 12.3456 s becomes 12346 ms. Only the first
        // wall timestamp of each stream is compared. With no populated streams the current time is
        // used.
        val wallEpochMs = minWall?.let { (it * 1000.0).roundToLong() } ?: System.currentTimeMillis()

        val builder = TelemetryBatch.newBuilder()
            .setFormatVersion(FORMAT_VERSION)
            .setBatchId(batchId)
            .setPrimarySessionUuid(ByteString.copyFrom(uuidBytes(primary)))
            .setWallEpochMs(wallEpochMs)
        // Extras, streams and tables keep their input order.
        for (u in extras) builder.addExtraSessionUuids(ByteString.copyFrom(uuidBytes(u)))
        for (s in nonNull) builder.addStreams(toProto(s))
        for (t in tables) builder.addTables(t)
        // An empty remainder leaves the field unset.
        if (jsonRemainder.isNotEmpty()) builder.setJsonRemainder(ByteString.copyFrom(jsonRemainder))

        return builder.build().toByteArray()
    }

    // ---------------------------------------------------------------------------
    // Internal stream/column model
    // ---------------------------------------------------------------------------

    private class RawCol(val channelId: Int, val scaleExp: Int, val values: DoubleArray)

    /**
     * sensorTs, wallTs and every column's values hold one entry per sample, so they all have the
     * same length.
     */
    private class RawStream(
        val streamId: Int,
        val sensorTs: DoubleArray, // seconds
        val wallTs: DoubleArray,   // seconds
        val columns: List<RawCol>,
    )

    /** Builds a stream from [samples]; null when there are no samples. */
    private fun <T> raw(
        streamId: Int,
        samples: List<T>,
        sensorTs: (T) -> Double,
        wallTs: (T) -> Double,
        cols: List<RawCol>,
    ): RawStream? {
        // Returning null is what drops a sensor with no samples from the batch.
        if (samples.isEmpty()) return null
        return RawStream(
            streamId = streamId,
            sensorTs = dbl(samples, sensorTs),
            wallTs = dbl(samples, wallTs),
            columns = cols,
        )
    }

    /** Quaternion stream: x/y/z/w channels at scaleExp 4 ([SCALE_QUAT]). */
    private fun quat(samples: List<RotationVectorData>): List<RawCol> = listOf(
        RawCol(1, SCALE_QUAT, dbl(samples) { it.x }),
        RawCol(2, SCALE_QUAT, dbl(samples) { it.y }),
        RawCol(3, SCALE_QUAT, dbl(samples) { it.z }),
        RawCol(4, SCALE_QUAT, dbl(samples) { it.w }),
    )

    /**
     * The three quat overloads take List parameters that erase to the same JVM signature, so each
     * extra overload needs its own JVM name to compile.
     */
    @JvmName("quatGame")
    private fun quat(samples: List<GameRotationVectorData>): List<RawCol> = listOf(
        RawCol(1, SCALE_QUAT, dbl(samples) { it.x }),
        RawCol(2, SCALE_QUAT, dbl(samples) { it.y }),
        RawCol(3, SCALE_QUAT, dbl(samples) { it.z }),
        RawCol(4, SCALE_QUAT, dbl(samples) { it.w }),
    )

    @JvmName("quatGeomag")
    private fun quat(samples: List<GeomagneticRotationVectorData>): List<RawCol> = listOf(
        RawCol(1, SCALE_QUAT, dbl(samples) { it.x }),
        RawCol(2, SCALE_QUAT, dbl(samples) { it.y }),
        RawCol(3, SCALE_QUAT, dbl(samples) { it.z }),
        RawCol(4, SCALE_QUAT, dbl(samples) { it.w }),
    )

    /**
     * The array length equals the list size. Timestamps and value columns built from the same
     * sample list therefore line up one-to-one.
     */
    private inline fun <T> dbl(list: List<T>, f: (T) -> Double) = DoubleArray(list.size) { f(list[it]) }

    // ---------------------------------------------------------------------------
    // RawStream -> proto StreamColumn
    // ---------------------------------------------------------------------------

    private fun toProto(s: RawStream): StreamColumn {
        val n = s.sensorTs.size
        // The origin is the first sample's own time, so the first relative time is always 0 and
        // the timestamp column starts with 0.
        val absUs = LongArray(n) { finiteMicros(s.sensorTs[it]) }
        // The n > 0 guard keeps an empty stream from failing on index 0. Streams built by raw
        // always have at least one sample.
        val sensorOriginUs = if (n > 0) absUs[0] else 0L
        // The wall origin is in milliseconds, while the sensor origin is in microseconds.
        val wallOriginMs = if (n > 0) finiteMillis(s.wallTs[0]) else 0L

        // The timestamp column is always added first, as channel 0, before any value column.
        val sc = StreamColumn.newBuilder()
            .setStreamId(s.streamId)
            .setSampleCount(n)
            .setSensorOriginUs(sensorOriginUs)
            .setWallOriginMs(wallOriginMs)
            .addColumns(
                ColumnData.newBuilder()
                    .setChannelId(0) // timestamp column
                    .setScaleExp(0)
                    .setEncoding(Encoding.ENCODING_DELTA2)
                    .addAllValues(deltaOfDelta(absUs, sensorOriginUs))
                    .build()
            )

        // Value columns follow in list order. Timestamp-only streams such as step detector end up
        // with just channel 0.
        for (col in s.columns) sc.addColumns(quantColumn(col))
        return sc.build()
    }

    /**
     * Quantize one channel and pick ENCODING_CONSTANT (all identical) or ENCODING_DELTA
     * (first value absolute, rest deltas after). Non-finite values become 0.
     */
    private fun quantColumn(col: RawCol): ColumnData {
        // scaleExp must be in 0..9 or this index throws. The exponents used here are 0 to 4.
        val scale = POW10[col.scaleExp]
        val n = col.values.size
        // roundToLong throws on NaN, so non-finite values are mapped to 0 first. Example at
        // scaleExp 3: 9.80665 becomes 9807.
        val q = LongArray(n) { val v = col.values[it]; if (v.isInfinite() || v.isNaN()) 0L else (v * scale).roundToLong() }

        val b = ColumnData.newBuilder()
            .setChannelId(col.channelId)
            .setScaleExp(col.scaleExp)

        // With no values allSame is false, so the DELTA branch runs and writes no values. A single
        // value counts as constant.
        val allSame = n > 0 && (1 until n).all { q[it] == q[0] }
        if (allSame) {
            b.setEncoding(Encoding.ENCODING_CONSTANT)
            // The n > 0 check always holds here, because allSame already requires it.
            if (n > 0) b.addValues(q[0])
        } else {
            // prev starts at 0, so out[0] = q[0] (absolute), out[i] = q[i] - q[i-1] (delta).
            b.setEncoding(Encoding.ENCODING_DELTA)
            val out = ArrayList<Long>(n)
            var prev = 0L
            // Example: q = [5, 7, 6] gives [5, 2, -1]. For [5, 5, 5] the CONSTANT branch stores
            // only [5].
            for (v in q) { out.add(v - prev); prev = v }
            b.addAllValues(out)
        }
        return b.build()
    }

    /**
     * Delta-of-delta over absolute microsecond times relative to [origin]: with rel[i] = abs[i] - origin,
     * out[0]=rel[0], out[1]=rel[1]-rel[0], out[i]=rel[i]-2*rel[i-1]+rel[i-2].
     */
    private fun deltaOfDelta(abs: LongArray, origin: Long): List<Long> {
        val n = abs.size
        val out = ArrayList<Long>(n)
        // An empty input yields an empty list.
        if (n == 0) return out
        val rel0 = abs[0] - origin
        out.add(rel0)
        if (n == 1) return out
        var prevRel = rel0
        // The second entry is a plain delta because there is no earlier delta to subtract.
        var prevDelta = (abs[1] - origin) - rel0
        out.add(prevDelta)
        // Example with origin 1000000: abs 1000000, 1020000, 1040000, 1061000 gives rel 0, 20000,
        // 40000, 61000 and out 0, 20000, 0, 1000.
        prevRel = abs[1] - origin
        for (i in 2 until n) {
            val rel = abs[i] - origin
            val delta = rel - prevRel
            // Evenly spaced samples give 0 here, which keeps the column small.
            val dod = delta - prevDelta
            out.add(dod)
            prevDelta = delta
            prevRel = rel
        }
        return out
    }

    /**
     * roundToLong throws on NaN, so non-finite seconds become 0 instead of failing the whole
     * batch. Example: 1.5 s becomes 1500000 us.
     */
    private fun finiteMicros(seconds: Double): Long =
        if (seconds.isInfinite() || seconds.isNaN()) 0L else (seconds * 1_000_000.0).roundToLong()

    private fun finiteMillis(seconds: Double): Long =
        if (seconds.isInfinite() || seconds.isNaN()) 0L else (seconds * 1000.0).roundToLong()

    private fun uuidBytes(uuid: UUID): ByteArray {
        // Most significant bits first in big-endian order give the 16 bytes in the order of the
        // UUID's usual text form.
        val buf = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
        buf.putLong(uuid.mostSignificantBits)
        buf.putLong(uuid.leastSignificantBits)
        return buf.array()
    }
}
