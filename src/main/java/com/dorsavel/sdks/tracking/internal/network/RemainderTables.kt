/*
 * Converts batches of wifi, GNSS status, GNSS measurement, GNSS AGC and BLE records into protobuf
 * Table messages and back. build flattens each non-empty batch into rows of column name to value,
 * one row per access point, satellite, measurement, AGC entry or BLE scan. It then passes each row
 * list to encode, which picks a kind for each column, attaches a presence bitmap when needed and
 * stores the present values as delta-coded integers, raw doubles or dictionary indexes. decode
 * reverses encode into rows that hold every column, with null for absent cells and Long, Double or
 * String values. The regroup functions fold decoded rows that share a timestamp back into events,
 * taking the per-event fields from the first row of each group.
 */
package com.dorsavel.sdks.tracking.internal.network

import com.dorsavel.sdks.tracking.internal.sensors.BleScanData
import com.dorsavel.sdks.tracking.internal.sensors.GnssMeasurementEvent
import com.dorsavel.sdks.tracking.internal.sensors.GnssSatelliteStatus
import com.dorsavel.sdks.tracking.internal.sensors.GnssStatusEvent
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanData
import com.dorsavel.sdks.tracking.internal.sensors.WifiScanEvent
import com.dorsavel.sdks.tracking.proto.ColumnKind
import com.dorsavel.sdks.tracking.proto.Table
import com.dorsavel.sdks.tracking.proto.TableColumn
import com.google.protobuf.ByteString
import kotlin.math.roundToLong

/**
 * The low-rate event families (wifi / gnss_status / gnss_measurement /
 * gnss_agc / ble) packed into columnar protobuf tables, and decoded back.
 *
 * Each column is typed: integers and quantized numbers are delta coded,
 * doubles are stored as-is and strings go through a per-column dictionary.
 * A null bitmap is attached only when some row lacks the value.
 */
internal object RemainderTables {

    /**
     * Stream ids that encode writes into Table.streamId; build uses one per family, so a reader
     * picks the matching regroup function by this id.
     */
    const val WIFI = 30
    const val GNSS_MEAS = 31
    const val GNSS_STATUS = 32
    const val BLE = 34
    const val GNSS_AGC = 35

    // GnssClock keys re-nested into the event's "clock" object on regroup.
    private val CLOCK_KEYS = listOf(
        "time_nanos", "time_uncertainty_nanos", "full_bias_nanos", "bias_nanos",
        "bias_uncertainty_nanos", "drift_nanos_per_second",
        "drift_uncertainty_nanos_per_second", "hw_clock_discontinuity_count",
        "gps_week", "gps_time_of_week", "elapsed_realtime_nanos",
        "elapsed_realtime_uncertainty_nanos", "leap_second",
        "reference_carrier_freq_hz_for_lsb", "reference_code_for_lsb",
        "reference_constellation_type_for_lsb"
    )

    // Measurement keys kept on regroup even when their value is null.
    private val MEAS_ALWAYS = setOf(
        "svid", "constellation", "time_offset_nanos", "state",
        "received_sv_time_nanos", "received_sv_time_uncertainty_nanos",
        "cn0dbhz", "pseudo_range_rate", "pseudo_range_rate_uncertainty",
        "accumulated_delta_range", "accumulated_delta_range_state",
    )

    // Column name → decimal exponent used to quantize numeric columns.
    private val QUANT = mapOf(
        "cn0DbHz" to 1, "elevationDegrees" to 1, "azimuthDegrees" to 1,
        "wallClockTimestamp" to 3,
        "cn0dbhz" to 1, "baseband_cn0dbhz" to 1, "snr_in_db" to 1,
        "pseudo_range_rate" to 3, "pseudo_range_rate_uncertainty" to 3,
        "pseudorange_meters" to 2, "pseudorange_uncertainty_meters" to 2,
        "satellite_position_x" to 2, "satellite_position_y" to 2,
        "satellite_position_z" to 2, "satellite_velocity_x" to 3,
        "satellite_velocity_y" to 3, "satellite_velocity_z" to 3,
        "accumulated_delta_range_uncertainty" to 4, "carrier_phase_uncertainty" to 4,
        "level_db" to 1,
        "monotonicTimestamp" to 3,
    )

    // Columns always coded as strings and deduped by the dict coder.
    private val STR = setOf(
        "bssid", "ssid", "capabilities", "operatorFriendlyName", "venueName",
        "code", "reference_code_for_lsb",
        "deviceId", "name", "serviceUuids", "manufacturerData",
    )

    /**
     * The ordinal is passed to ColumnKind.forNumber, so the order of these entries must line up
     * with the numbering of the proto enum that decode switches on; reordering them changes the
     * kind written for every column.
     */
    private enum class Kind { INT, QUANT, F64, STR }

    /**
     * Produces at most five tables, in the order wifi, gnss_status, gnss_measurement, gnss_agc,
     * ble; an empty input list produces no table, and AGC rows are only gathered when measurements
     * are present.
     */
    fun build(
        wifi: List<WifiScanEvent>,
        gnssStatus: List<GnssStatusEvent>,
        gnssMeasurement: List<GnssMeasurementEvent> = emptyList(),
        ble: List<BleScanData> = emptyList(),
    ): List<Table> {
        val out = ArrayList<Table>(5)
        if (wifi.isNotEmpty()) out += encode(WIFI, flattenWifi(wifi))
        if (gnssStatus.isNotEmpty()) out += encode(GNSS_STATUS, flattenGnssStatus(gnssStatus))
        if (gnssMeasurement.isNotEmpty()) {
            out += encode(GNSS_MEAS, flattenGnssMeasurement(gnssMeasurement))
            // AGC rows go to their own table, omitted when there are none.
            val agcRows = flattenGnssAgc(gnssMeasurement)
            if (agcRows.isNotEmpty()) out += encode(GNSS_AGC, agcRows)
        }
        if (ble.isNotEmpty()) out += encode(BLE, flattenBle(ble))
        return out
    }

    /**
     * Denormalizes: the five scan-level fields are repeated on every access-point row so
     * regroupWifi can rebuild the event from any row of the group. A scan with no results adds no
     * rows and so leaves no trace in the table.
     */
    private fun flattenWifi(events: List<WifiScanEvent>): List<LinkedHashMap<String, Any?>> {
        val rows = ArrayList<LinkedHashMap<String, Any?>>()
        for (e in events) for (ap in e.scanResults) rows.add(linkedMapOf(
            "scanTimestamp" to e.scanTimestamp,
            "scanDurationMs" to e.scanDurationMs,
            "isSuccessful" to e.isSuccessful,
            "totalApsFound" to e.totalApsFound,
            "deviceWifiEnabled" to e.deviceWifiEnabled,
            "bssid" to ap.bssid,
            "ssid" to ap.ssid,
            "rssi" to ap.rssi,
            "frequency" to ap.frequency,
            "capabilities" to ap.capabilities,
            "channelWidth" to ap.channelWidth,
            "centerFreq0" to ap.centerFreq0,
            "centerFreq1" to ap.centerFreq1,
            "is80211mcResponder" to ap.is80211mcResponder,
            "timestamp" to ap.timestamp,
            "isPasspointNetwork" to ap.isPasspointNetwork,
            "level" to ap.level,
            "operatorFriendlyName" to ap.operatorFriendlyName,
            "venueName" to ap.venueName,
        ))
        return rows
    }

    /**
     * One row per satellite, carrying the event's two timestamps; regroupGnssStatus groups on
     * "timestamp", so two events with the same timestamp come back as a single event.
     */
    private fun flattenGnssStatus(events: List<GnssStatusEvent>): List<LinkedHashMap<String, Any?>> {
        val rows = ArrayList<LinkedHashMap<String, Any?>>()
        for (e in events) for (s in e.satellites) rows.add(linkedMapOf(
            "timestamp" to e.timestamp,
            "wallClockTimestamp" to e.wallClockTimestamp,
            "svid" to s.svid,
            "constellation" to s.constellation,
            "cn0DbHz" to s.cn0DbHz,
            "elevationDegrees" to s.elevationDegrees,
            "azimuthDegrees" to s.azimuthDegrees,
            "hasEphemeris" to s.hasEphemeris,
            "hasAlmanac" to s.hasAlmanac,
            "usedInFix" to s.usedInFix,
            "carrier_freq" to s.carrier_freq,
        ))
        return rows
    }

    /**
     * BLE scans are already flat, so each scan becomes exactly one row and regroupBle maps rows
     * back one to one.
     */
    private fun flattenBle(events: List<BleScanData>): List<LinkedHashMap<String, Any?>> = events.map {
        linkedMapOf(
            "wallClockTimestamp" to it.wallClockTimestamp,
            "monotonicTimestamp" to it.monotonicTimestamp,
            "deviceId" to it.deviceId,
            "name" to it.name,
            "rssi" to it.rssi,
            "txPower" to it.txPower,
            "serviceUuids" to it.serviceUuids,
            "manufacturerData" to it.manufacturerData,
            "isConnectable" to it.isConnectable,
        )
    }

    /**
     * Each measurement row carries a full copy of the event clock; the repeated values cost little
     * because encode stores deltas and identical neighbours delta to 0.
     */
    private fun flattenGnssMeasurement(events: List<GnssMeasurementEvent>): List<LinkedHashMap<String, Any?>> {
        val rows = ArrayList<LinkedHashMap<String, Any?>>()
        for (e in events) {
            val c = e.clock
            for (m in e.satellites) rows.add(linkedMapOf(
                "timestamp" to e.timestamp,
                "is_full_tracking" to e.isFullTracking,
                "time_nanos" to c.timeNanos,
                "time_uncertainty_nanos" to c.timeUncertaintyNanos,
                "full_bias_nanos" to c.fullBiasNanos,
                "bias_nanos" to c.biasNanos,
                "bias_uncertainty_nanos" to c.biasUncertaintyNanos,
                "drift_nanos_per_second" to c.driftNanosPerSecond,
                "drift_uncertainty_nanos_per_second" to c.driftUncertaintyNanosPerSecond,
                "hw_clock_discontinuity_count" to c.hardwareClockDiscontinuityCount,
                "gps_week" to c.gpsWeek,
                "gps_time_of_week" to c.gpsTimeOfWeek,
                "elapsed_realtime_nanos" to c.elapsedRealtimeNanos?.takeIf { it >= 0 },
                "elapsed_realtime_uncertainty_nanos" to c.elapsedRealtimeUncertaintyNanos?.takeIf { it >= 0 },
                "leap_second" to c.leapSecond?.takeIf { it != -1 },
                "reference_carrier_freq_hz_for_lsb" to
                    c.referenceCarrierFreqHzForLsb?.takeIf { it >= 0 },
                "reference_code_for_lsb" to c.referenceCodeForLsb?.takeIf { it.isNotEmpty() },
                "reference_constellation_type_for_lsb" to
                    c.referenceConstellationTypeForLsb?.takeIf { it != -1 },
                "svid" to m.svid,
                "constellation" to m.constellation,
                "time_offset_nanos" to m.timeOffsetNanos,
                "state" to m.state,
                "received_sv_time_nanos" to m.receivedSvTimeNanos,
                "received_sv_time_uncertainty_nanos" to m.receivedSvTimeUncertaintyNanos,
                "cn0dbhz" to m.cn0DbHz,
                "baseband_cn0dbhz" to m.basebandCn0DbHz,
                "pseudo_range_rate" to m.pseudorangeRateMetersPerSecond,
                "pseudo_range_rate_uncertainty" to m.pseudorangeRateUncertaintyMetersPerSecond,
                "accumulated_delta_range" to m.accumulatedDeltaRangeMeters,
                "accumulated_delta_range_state" to m.accumulatedDeltaRangeState,
                "accumulated_delta_range_uncertainty" to m.accumulatedDeltaRangeUncertaintyMeters,
                "carrier_freq" to m.carrierFrequencyHz,
                "carrier_phase" to m.carrierPhase,
                "carrier_phase_uncertainty" to m.carrierPhaseUncertainty,
                "code" to m.codeType,
                "code_phase" to m.codePhase,
                "full_inter_signal_bias_nanos" to m.fullInterSignalBiasNanos,
                "full_inter_signal_bias_uncertainty_nanos" to
                    m.fullInterSignalBiasUncertaintyNanos,
                "multipath_indicator" to m.multipathIndicator,
                "satellite_inter_signal_bias_nanos" to m.satelliteInterSignalBiasNanos,
                "satellite_inter_signal_bias_uncertainty_nanos" to
                    m.satelliteInterSignalBiasUncertaintyNanos,
                "snr_in_db" to m.snrInDb,
                "pseudorange_meters" to m.pseudorangeMeters,
                "pseudorange_uncertainty_meters" to m.pseudorangeUncertaintyMeters,
                "satellite_position_x" to m.satellitePositionECEF?.x,
                "satellite_position_y" to m.satellitePositionECEF?.y,
                "satellite_position_z" to m.satellitePositionECEF?.z,
                "satellite_velocity_x" to m.satelliteVelocityECEF?.x,
                "satellite_velocity_y" to m.satelliteVelocityECEF?.y,
                "satellite_velocity_z" to m.satelliteVelocityECEF?.z,
                "satellite_clock_bias" to m.satelliteClockBias,
                "satellite_clock_drift" to m.satelliteClockDrift,
            ))
        }
        return rows
    }

    /**
     * Events whose agc is null are skipped by the continue; each AGC entry is tagged with its
     * event timestamp so regroupGnssMeasurement can attach it to the matching event.
     */
    private fun flattenGnssAgc(events: List<GnssMeasurementEvent>): List<LinkedHashMap<String, Any?>> {
        val rows = ArrayList<LinkedHashMap<String, Any?>>()
        for (e in events) for (a in (e.agc ?: continue)) rows.add(linkedMapOf(
            "timestamp" to e.timestamp,
            "carrier_frequency_hz" to a.carrierFrequencyHz,
            "constellation_type" to a.constellationType,
            "level_db" to a.levelDb,
        ))
        return rows
    }

    // ----- column coding --------------------------------------------------

    private fun classify(name: String, values: List<Any?>): Pair<Kind, Int> {
        // Names listed in STR are strings regardless of their values, so a value that is not a
        // String is stored as its toString() and decodes as a String.
        if (name in STR) return Kind.STR to 0
        val nonNull = values.filterNotNull()
        // A column with no present value becomes an empty STR column; only its all-zero bitmap
        // says every cell is null.
        if (nonNull.isEmpty()) return Kind.STR to 0
        // Checked before QUANT, so a quantized name whose values are all Int or Long is still
        // coded as INT; QUANT only applies when some value is a Float or Double.
        if (nonNull.all { it is Boolean || it is Int || it is Long }) return Kind.INT to 0
        if (nonNull.all { it is Number }) {
            QUANT[name]?.let { return Kind.QUANT to it }
            // Whole-valued doubles are coded as integers: [12.0, 30.0] becomes INT and decodes as
            // the Longs 12 and 30. NaN fails the floor test and so goes to F64.
            return if (nonNull.all { val d = (it as Number).toDouble(); d == Math.floor(d) && !d.isInfinite() }) {
                Kind.INT to 0
            } else Kind.F64 to 0
        }
        // A column mixing types, for example Boolean and Double, is not all Number and falls back
        // to STR via toString().
        return Kind.STR to 0
    }

    /**
     * Only reached for INT columns, whose values are Boolean, Int, Long or whole-valued numbers,
     * so the truncating toLong loses nothing there.
     */
    private fun asLong(v: Any?): Long = when (v) {
        is Boolean -> if (v) 1L else 0L
        is Number -> v.toLong()
        else -> 0L
    }

    /**
     * Indexed by the QUANT exponent; the table's entries go up to 7, and QUANT currently uses
     * exponents 1 to 4.
     */
    private val POW10 = doubleArrayOf(1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1e6, 1e7)

    /**
     * The column set is the union of keys over all rows in first-seen order; a row missing a key
     * reads as null and is marked absent.
     */
    fun encode(streamId: Int, rows: List<LinkedHashMap<String, Any?>>): Table {
        val n = rows.size
        val names = LinkedHashSet<String>()
        for (r in rows) names.addAll(r.keys)
        val tb = Table.newBuilder().setStreamId(streamId).setRowCount(n)
        for (name in names) {
            val col = rows.map { it[name] }
            val (kind, scale) = classify(name, col)
            val present = BooleanArray(n) { col[it] != null }
            val allPresent = present.all { it }
            val cb = TableColumn.newBuilder().setName(name)
                .setKind(ColumnKind.forNumber(kind.ordinal)).setScaleExp(scale)
            if (!allPresent) {
                // One presence bit per row, least significant bit first: with n = 10 the bitmap is
                // 2 bytes and row 9 sets bit 1 of byte 1. It is omitted when every row is present,
                // which decode reads as all present.
                val bm = ByteArray((n + 7) / 8)
                for (i in 0 until n) if (present[i]) bm[i shr 3] = (bm[i shr 3].toInt() or (1 shl (i and 7))).toByte()
                cb.setNullBitmap(ByteString.copyFrom(bm))
            }
            when (kind) {
                // Deltas are taken between present rows only, starting from 0: 1000, 1003, 1001
                // are stored as 1000, 3, -2. Long subtraction wraps on overflow and decode's
                // addition wraps back, so extreme values still round-trip.
                Kind.INT -> {
                    var prev = 0L
                    for (i in 0 until n) if (present[i]) {
                        val v = asLong(col[i])
                        cb.addInts(v - prev)
                        prev = v
                    }
                }
                // Values are scaled by 10^exp and rounded: with exp 1, 35.27 becomes 353 and
                // decodes as 35.3. A NaN or infinite value makes roundToLong throw here.
                Kind.QUANT -> {
                    val s = POW10[scale]
                    var prev = 0L
                    for (i in 0 until n) if (present[i]) {
                        val q = ((col[i] as Number).toDouble() * s).roundToLong()
                        cb.addInts(q - prev)
                        prev = q
                    }
                }
                // Stored unchanged, one entry per present row, with no delta coding.
                Kind.F64 -> for (i in 0 until n) if (present[i]) cb.addF64((col[i] as Number).toDouble())
                // Each distinct string gets the index of its first occurrence: ["a", "b", "a"] is
                // stored as ints 0, 1, 0 with dict ["a", "b"]. The dict is written in insertion
                // order so those indexes stay valid.
                Kind.STR -> {
                    val dict = LinkedHashMap<String, Int>()
                    for (i in 0 until n) if (present[i]) {
                        val idx = dict.getOrPut(col[i].toString()) { dict.size }
                        cb.addInts(idx.toLong())
                    }
                    dict.keys.forEach { cb.addDict(it) }
                }
            }
            tb.addColumns(cb)
        }
        return tb.build()
    }

    /** Decodes a table back into rows of column name → value. */
    fun decode(table: Table): List<LinkedHashMap<String, Any?>> {
        // Every row gets every column key; absent cells are set to null explicitly, so decoded
        // rows can contain null values that regroup code filters or casts.
        val n = table.rowCount
        val rows = MutableList(n) { LinkedHashMap<String, Any?>() }
        for (c in table.columnsList) {
            val present = BooleanArray(n) { true }
            val bmLen = c.nullBitmap.size()
            // An empty bitmap means every row is present, matching encode, which only writes a
            // bitmap when some row is missing.
            if (bmLen > 0) {
                val bm = c.nullBitmap.toByteArray()
                for (i in 0 until n) present[i] = ((bm[i shr 3].toInt() shr (i and 7)) and 1) == 1
            }
            val values = arrayOfNulls<Any>(n)
            // The reads below consume packed values with a separate index k that advances only on
            // present rows, mirroring how encode skipped absent rows.
            when (c.kind) {
                ColumnKind.COLUMN_INT -> {
                    var prev = 0L; var k = 0
                    for (i in 0 until n) if (present[i]) { prev += c.getInts(k++); values[i] = prev }
                }
                ColumnKind.COLUMN_QUANT -> {
                    val s = POW10[c.scaleExp]
                    var prev = 0L; var k = 0
                    // Dividing by a double gives a Double, so QUANT columns always decode as
                    // Double even where the source field was a Float.
                    for (i in 0 until n) if (present[i]) { prev += c.getInts(k++); values[i] = prev / s }
                }
                ColumnKind.COLUMN_F64 -> {
                    var k = 0
                    for (i in 0 until n) if (present[i]) values[i] = c.getF64(k++)
                }
                ColumnKind.COLUMN_STR -> {
                    var k = 0
                    for (i in 0 until n) if (present[i]) values[i] = c.getDict(c.getInts(k++).toInt())
                }
                else -> {}
            }
            // Later columns cannot overwrite earlier ones since encode writes each name once per
            // table.
            for (i in 0 until n) rows[i][c.name] = values[i]
        }
        return rows
    }

    // ----- regroup --------------------------------------------------------

    /** rows of one wifi stream table → [WifiScanEvent]s. */
    fun regroupWifi(rows: List<Map<String, Any?>>): List<WifiScanEvent> =
        rows.groupBy { (it["scanTimestamp"] as Number).toLong() }.map { (_, g) ->
            val f = g.first()
            // Scan-level fields come from the first row only; they were repeated identically on
            // every row by flattenWifi.
            WifiScanEvent(
                scanResults = g.map { r ->
                    WifiScanData(
                        bssid = r["bssid"] as String, ssid = r["ssid"] as String,
                        rssi = (r["rssi"] as Number).toInt(),
                        frequency = (r["frequency"] as Number).toInt(),
                        capabilities = r["capabilities"] as String,
                        channelWidth = (r["channelWidth"] as Number).toInt(),
                        centerFreq0 = (r["centerFreq0"] as Number).toInt(),
                        centerFreq1 = (r["centerFreq1"] as Number).toInt(),
                        is80211mcResponder = (r["is80211mcResponder"] as Number).toLong() != 0L,
                        timestamp = (r["timestamp"] as Number).toLong(),
                        isPasspointNetwork = (r["isPasspointNetwork"] as Number).toLong() != 0L,
                        operatorFriendlyName = r["operatorFriendlyName"] as String?,
                        venueName = r["venueName"] as String?,
                        level = (r["level"] as Number).toInt(),
                    )
                },
                scanTimestamp = (f["scanTimestamp"] as Number).toLong(),
                scanDurationMs = (f["scanDurationMs"] as Number).toLong(),
                isSuccessful = (f["isSuccessful"] as Number).toLong() != 0L,
                totalApsFound = (f["totalApsFound"] as Number).toInt(),
                deviceWifiEnabled = (f["deviceWifiEnabled"] as Number).toLong() != 0L,
            )
        }

    /**
     * wallClockTimestamp and the three per-satellite doubles were quantized, so they return
     * rounded to 3 or 1 decimal places instead of their original values.
     */
    fun regroupGnssStatus(rows: List<Map<String, Any?>>): List<GnssStatusEvent> =
        rows.groupBy { (it["timestamp"] as Number).toLong() }.map { (_, g) ->
            val f = g.first()
            GnssStatusEvent(
                timestamp = (f["timestamp"] as Number).toLong(),
                wallClockTimestamp = (f["wallClockTimestamp"] as Number).toDouble(),
                satellites = g.map { r ->
                    val carrier = r["carrier_freq"] as? Number
                    GnssSatelliteStatus(
                        svid = (r["svid"] as Number).toInt(),
                        constellation = (r["constellation"] as Number).toInt(),
                        cn0DbHz = (r["cn0DbHz"] as Number).toDouble(),
                        elevationDegrees = (r["elevationDegrees"] as Number).toDouble(),
                        azimuthDegrees = (r["azimuthDegrees"] as Number).toDouble(),
                        hasEphemeris = (r["hasEphemeris"] as Number).toLong() != 0L,
                        hasAlmanac = (r["hasAlmanac"] as Number).toLong() != 0L,
                        usedInFix = (r["usedInFix"] as Number).toLong() != 0L,
                        carrier_freq = carrier?.toDouble(),
                    )
                },
            )
        }

    /**
     * One scan per row in table order; txPower uses a safe cast because it may be absent, while
     * deviceId and serviceUuids are required strings.
     */
    fun regroupBle(rows: List<Map<String, Any?>>): List<BleScanData> = rows.map { r ->
        BleScanData(
            wallClockTimestamp = (r["wallClockTimestamp"] as Number).toDouble(),
            monotonicTimestamp = (r["monotonicTimestamp"] as Number).toDouble(),
            deviceId = r["deviceId"] as String,
            name = r["name"] as String?,
            rssi = (r["rssi"] as Number).toInt(),
            txPower = (r["txPower"] as? Number)?.toInt(),
            serviceUuids = r["serviceUuids"] as String,
            manufacturerData = r["manufacturerData"] as String?,
            isConnectable = (r["isConnectable"] as Number).toLong() != 0L,
        )
    }

    /** rows → nested shape: one event per timestamp with a "clock" object,
     *  a "measurements" array (null keys dropped) and an "agcs" array. */
    fun regroupGnssMeasurement(
        rows: List<Map<String, Any?>>,
        agcRows: List<Map<String, Any?>> = emptyList(),
    ): List<LinkedHashMap<String, Any?>> {
        // Returns plain maps, not typed events. AGC rows are indexed by timestamp up front; an AGC
        // timestamp with no measurement rows is never looked up and is dropped.
        val agcByTs = agcRows.groupBy { (it["timestamp"] as Number).toLong() }
        return rows.groupBy { (it["timestamp"] as Number).toLong() }.map { (ts, g) ->
            val f = g.first()
            val ev = LinkedHashMap<String, Any?>()
            ev["timestamp"] = ts
            // Rebuilt as Boolean when present and as null when the column was absent for this row.
            ev["is_full_tracking"] = (f["is_full_tracking"] as? Number)?.let { it.toLong() != 0L }
            val clk = LinkedHashMap<String, Any?>()
            // Clock fields are taken from the first row of the group, and every CLOCK_KEYS entry
            // is written even when null, so the clock object always has the same keys.
            for (k in CLOCK_KEYS) clk[k] = f[k]
            ev["clock"] = clk
            ev["measurements"] = g.map { r ->
                val m = LinkedHashMap<String, Any?>()
                for ((k, v) in r) {
                    if (k == "timestamp" || k == "is_full_tracking" || k in CLOCK_KEYS) continue
                    // Optional measurement fields are dropped when null, but the MEAS_ALWAYS keys
                    // are kept as explicit nulls.
                    if (v != null || k in MEAS_ALWAYS) m[k] = v
                }
                m
            }
            // AGC entries of this timestamp, without null fields
            ev["agcs"] = (agcByTs[ts] ?: emptyList()).map { r ->
                val a = LinkedHashMap<String, Any?>()
                // Only the per-entry fields remain, since the event already carries the timestamp;
                // an event without AGC rows gets an empty list.
                for ((k, v) in r) if (k != "timestamp" && v != null) a[k] = v
                a
            }
            ev
        }
    }

}
