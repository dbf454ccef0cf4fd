// The data routes of the replacement server, written from the SDK's own requests (Network.kt,
// GoLinkService.kt): sessions, data pushes, completions, events, the dev-mode check and links.
// Everything they keep is read back through GET /records.
package com.dorsavel.stubs

import com.dorsavel.sdks.tracking.proto.TelemetryBatch
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun StubServer.installSessionRoutes() {
    // Idempotency keys of the data pushes already counted.
    val seenKeys = ConcurrentHashMap.newKeySet<String>()

    route("POST", "/v1/session") { req ->
        val id = UUID.randomUUID().toString()
        keep("session", buildJsonObject { put("id", id); put("body", json(payload(req))) })
        200 to buildJsonObject { put("id", id) }.toString()
    }

    // One data push: a JSON document, or (X-DorsaVel-Payload-Version 4) a v3 TelemetryBatch.
    // Kept once per session it names, with the samples that arrived per stream (stream name for
    // JSON, stream id for v3 streams and tables).
    route("PATCH", "/v1/session/android") { req ->
        val body = payload(req)
        val version = req.headers["x-dorsavel-payload-version"]
        val (sessions, samples) = when {
            version == "4" -> decodeV3(body)
            version == null && req.headers["content-type"].orEmpty().startsWith("application/json") -> {
                val doc = json(body).jsonObject
                doc.getValue("activeDeliveries").jsonArray.map { it.jsonPrimitive.content } to countSamples(doc["data"])
            }
            else -> return@route 415 to buildJsonObject { put("message", "unsupported payload ${req.headers["content-type"]} v$version") }.toString()
        }
        if (sessions.isEmpty()) return@route 400 to buildJsonObject { put("message", "no session in batch") }.toString()
        val key = req.headers["idempotency-key"]
        if (key != null && !seenKeys.add(key)) return@route 200 to buildJsonObject { put("duplicate", key) }.toString()
        for (session in sessions) keep("samples", buildJsonObject {
            put("session", session)
            put("format", if (version == "4") "v3" else "json")
            put("idempotencyKey", key)
            put("streams", JsonObject(samples.mapValues { JsonPrimitive(it.value) }))
        })
        200 to buildJsonObject { put("samples", samples.values.sum()) }.toString()
    }

    route("PATCH", "/v1/session/complete/") { req ->
        val id = req.path.removePrefix("/v1/session/complete/")
        keep("complete", buildJsonObject { put("id", id); put("body", json(payload(req))) })
        200 to buildJsonObject { put("id", id) }.toString()
    }

    route("PATCH", "/v1/session/event/") { req ->
        val id = req.path.removePrefix("/v1/session/event/")
        keep("event", buildJsonObject { put("id", id); put("body", json(payload(req))) })
        200 to buildJsonObject { put("id", id) }.toString()
    }

    // Dev-mode entitlement check: this stand-in always refuses.
    route("POST", "/v1/validate") { req ->
        keep("validate", json(payload(req)))
        403 to buildJsonObject { put("message", "dev mode is not granted by this server") }.toString()
    }

    // A link from the query GoLinkService.buildUrl sends (address, deliveryID, map options).
    route("GET", "/v1/link/go") { req ->
        val params = req.query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        if (params["address"].isNullOrEmpty()) return@route 400 to buildJsonObject { put("message", "address is required") }.toString()
        val link = "$baseUrl/go/${UUID.randomUUID()}?" +
            params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8").replace("+", "%20")}" }
        keep("link", JsonObject(params.mapValues { JsonPrimitive(it.value) } + ("link" to JsonPrimitive(link))))
        200 to buildJsonObject { put("link", link) }.toString()
    }
}

/** The request body, inflated from raw deflate when the SDK marked it `?compressed=true`. */
private fun payload(req: StubServer.Request): ByteArray {
    if ("compressed=true" !in req.query.orEmpty().split('&')) return req.body
    val inflater = Inflater(true)
    try {
        inflater.setInput(req.body)
        val out = ByteArrayOutputStream(req.body.size * 4)
        val buffer = ByteArray(16384)
        while (!inflater.finished()) {
            val n = inflater.inflate(buffer)
            if (n == 0 && inflater.needsInput()) throw DataFormatException("truncated deflate body")
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    } finally {
        inflater.end()
    }
}

private fun json(bytes: ByteArray): JsonElement =
    if (bytes.isEmpty()) JsonNull else Json.parseToJsonElement(bytes.decodeToString())

/** Samples per stream of a JSON `data` object: the length of each non-empty array. */
private fun countSamples(data: JsonElement?): Map<String, Int> =
    (data as? JsonObject).orEmpty().filterValues { it is JsonArray && it.isNotEmpty() }.mapValues { (it.value as JsonArray).size }

/** Sessions (primary, then extras) and samples per stream id of a v3 batch, remainder included. */
private fun decodeV3(body: ByteArray): Pair<List<String>, Map<String, Int>> {
    val batch = TelemetryBatch.parseFrom(body)
    val sessions = (listOf(batch.primarySessionUuid) + batch.extraSessionUuidsList)
        .map { ByteBuffer.wrap(it.toByteArray()).let { b -> UUID(b.long, b.long).toString() } }
    val samples = LinkedHashMap<String, Int>()
    for (s in batch.streamsList) samples[s.streamId.toString()] = s.sampleCount
    for (t in batch.tablesList) samples[t.streamId.toString()] = t.rowCount
    if (!batch.jsonRemainder.isEmpty) samples += countSamples(json(batch.jsonRemainder.toByteArray()).jsonObject["data"])
    return sessions to samples
}
