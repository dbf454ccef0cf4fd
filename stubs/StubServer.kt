// Replacement for the SDK's servers (config, data collection, links), which cannot be had here.
// A small HTTP server on 127.0.0.1, written from the SDK's own requests: it keeps what arrives so
// that a run can read it back (GET /records), and answers 401 to a request without a Bearer key.
// Start it alone with: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.dorsavel.stubs.StubServerKt
// (-Dexec.args="<port> <config JSON or file>" sets the port, 8080 by default, and the config it serves).
package com.dorsavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubServer(port: Int = 0) {
    /** One request as the server kept it. */
    class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray)

    private class Route(val method: String, val pathPrefix: String, val handler: (Request) -> Pair<Int, String>)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = CopyOnWriteArrayList<Route>()
    /** What each route kept, by record kind, in arrival order. */
    val records = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonElement>>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The AppConfiguration document of the config route (ConfigRoutes.kt); a run may replace it. */
    @Volatile var configJson: String = DEFAULT_CONFIG_JSON
    /** Bearer keys the server refuses (401), as it refuses a request without one. */
    val refusedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        route("GET", "/records") { 200 to Json.encodeToString(JsonObject.serializer(), JsonObject(records.mapValues { JsonArray(it.value) })) }
        installConfigRoutes()
        installSessionRoutes()
    }

    /** Adds a route; the longest matching path prefix of the request's method answers, the latest added of equals. */
    fun route(method: String, pathPrefix: String, handler: (Request) -> Pair<Int, String>) {
        routes.add(0, Route(method, pathPrefix, handler))
    }

    fun keep(kind: String, value: JsonElement) { records.getOrPut(kind) { CopyOnWriteArrayList() }.add(value) }

    fun start(): StubServer { server.start(); return this }
    fun stop() { server.stop(0) }

    private fun handle(exchange: HttpExchange) {
        val req = Request(
            exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery,
            exchange.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }.mapKeys { it.key.lowercase() },
            exchange.requestBody.readBytes(),
        )
        val (status, body) = try {
            val bearer = req.headers["authorization"]?.removePrefix("Bearer ")?.trim()
            val route = routes.filter { it.method == req.method && req.path.startsWith(it.pathPrefix) }
                .maxByOrNull { it.pathPrefix.length }
            when {
                route == null -> 404 to error("no route for ${req.method} ${req.path}")
                req.path != "/records" && (bearer.isNullOrEmpty() || bearer == req.headers["authorization"]) ->
                    401 to error("missing Bearer key")
                req.path != "/records" && bearer in refusedKeys -> 401 to error("refused key")
                else -> route.handler(req)
            }
        } catch (e: Exception) {
            400 to error(e.toString())
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    // Optional second argument: the config document to serve, inline JSON or a file's path.
    args.getOrNull(1)?.let { server.configJson = if (it.trimStart().startsWith("{")) it else File(it).readText() }
    println("Stub server listening on ${server.baseUrl}")
}
