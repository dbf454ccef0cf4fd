// Config and remote-logging routes of the replacement server (StubServer.kt), written from the
// SDK's requests: ConfigManager's GET of BuildConfig.CONFIG_API's path, and RemoteLogger's POST of
// an SDKLogsBatchBody to /v1/logs.
package com.dorsavel.stubs

import com.dorsavel.sdks.tracking.BuildConfig
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Path of the config route: the path of the SDK's config URL (/v1/config). */
val CONFIG_PATH: String = URI(BuildConfig.CONFIG_API).path

/** Path of the route the SDK's remote log batches are posted to. */
const val LOGS_PATH = "/v1/logs"

/**
 * The AppConfiguration document served until a run gives another one (StubServer.configJson).
 * Field names are AppConfiguration's; every section left out takes the SDK's defaults.
 * network.uri is filled in with the server's own address when served.
 */
const val DEFAULT_CONFIG_JSON = """{
  "network": { "http3Enabled": false },
  "remoteLogging": { "enabled": false, "minLevel": "warning", "flushIntervalSeconds": 30.0, "batchSize": 50, "maxQueueSize": 1000 }
}"""

fun StubServer.installConfigRoutes() {
    // Serves configJson with network.uri set to this server, so the data collection requests come
    // here too. A document that is not a JSON object (or whose network is not one) is served as it
    // is, so that a run can also serve a config the SDK cannot decode.
    route("GET", CONFIG_PATH) {
        val doc = runCatching { Json.parseToJsonElement(configJson) }.getOrNull() as? JsonObject
        val network = doc?.get("network").let { if (it == null) JsonObject(emptyMap()) else it as? JsonObject }
        200 to if (doc == null || network == null) configJson
            else JsonObject(doc + ("network" to JsonObject(network + ("uri" to JsonPrimitive(baseUrl))))).toString()
    }
    // Keeps each SDKLogsBatchBody under "logs" (GET /records).
    route("POST", LOGS_PATH) { req ->
        val batch = Json.parseToJsonElement(req.body.decodeToString()).jsonObject
        val logs = batch["logs"] as? JsonArray ?: throw IllegalArgumentException("not an SDKLogsBatchBody: no logs array")
        keep("logs", batch)
        200 to buildJsonObject { put("received", logs.size) }.toString()
    }
}
