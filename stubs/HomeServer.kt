// Home-server stand-in for these machines: memory only, not the real family home server.
// Serves on 127.0.0.1 the routes QuateMexApiClient calls, plus the parent's SMS approval link (/?req=ID).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs a loopback HTTP server that keeps devices, policies and extension requests in three
 * concurrent maps, which are lost when the process ends. Each exchange goes through handle, which
 * calls route and turns any RuntimeException thrown there into a 400 JSON error. route tries the
 * method and path cases in order and returns the status, content type and body. A new extension
 * request gets an id from a counter and starts as pending. The GET /?req=ID link moves a pending
 * request to approved. The status route returns the approved request with the highest id for a
 * phone, and consume marks a request consumed.
 */
class HomeServer(private val requestedPort: Int = 3020) {
    private val gson = Gson()
    private val devices = ConcurrentHashMap<String, JsonObject>()
    private val policies = ConcurrentHashMap<String, JsonObject>()
    private val requests = ConcurrentHashMap<String, JsonObject>()
    private val nextId = AtomicLong(1)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = checkNotNull(server) { "not started" }.address.port

    fun start(): HomeServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "home-server").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        // The dispatcher thread takes its daemon flag from the thread that starts it
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, type, body) = try {
            route(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery, ex)
        } catch (e: RuntimeException) {
            Triple(400, JSON, json("error" to "bad request: ${e.message}"))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: String?, ex: HttpExchange): Triple<Int, String, String> {
        val seg = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/api/devices/register" -> {
                val body = readJson(ex)
                devices[body.str("phone_number")] = body
                ok(gson.toJson(body))
            }
            method == "POST" && path == "/api/devices/policy" -> {
                val body = readJson(ex)
                val policy = body.get("policy")?.takeIf { it.isJsonObject }
                    ?: throw IllegalArgumentException("policy")
                policies[body.str("phone_number")] = policy.asJsonObject
                ok(json("ok" to true))
            }
            method == "GET" && seg.size == 4 && path.startsWith("/api/devices/") && seg[3] == "policy" -> {
                val policy = policies[seg[2]] ?: return notFound()
                ok(gson.toJson(JsonObject().apply { addProperty("phone_number", seg[2]); add("policy", policy) }))
            }
            method == "POST" && path == "/api/extension/request" -> {
                val body = readJson(ex)
                body.str("child_phone")
                body.addProperty("requested_minutes", body.get("requested_minutes")?.asInt ?: throw IllegalArgumentException("requested_minutes"))
                body.addProperty("request_id", nextId.getAndIncrement().toString())
                body.addProperty("status", "pending")
                body.addProperty("created_at_ms", System.currentTimeMillis())
                requests[body.str("request_id")] = body
                ok(gson.toJson(body))
            }
            method == "GET" && seg.size == 4 && path.startsWith("/api/extension/status/") -> {
                val latest = requests.values
                    .filter { it.str("child_phone") == seg[3] && it.str("status") == "approved" }
                    .maxByOrNull { it.str("request_id").toLong() }
                ok(gson.toJson(JsonObject().apply {
                    addProperty("has_approved", latest != null)
                    if (latest != null) add("request", latest)
                }))
            }
            method == "POST" && seg.size == 4 && path.startsWith("/api/extension/consume/") -> {
                val req = requests[seg[3]] ?: return notFound()
                req.addProperty("status", "consumed")
                ok(json("ok" to true))
            }
            method == "POST" && path == "/api/heartbeat" -> {
                devices[readJson(ex).str("phone_number")]?.addProperty("last_heartbeat_ms", System.currentTimeMillis())
                ok(json("timestamp_ms" to System.currentTimeMillis()))
            }
            // The parent's approval link from the SMS: /?req=ID
            method == "GET" && path == "/" && query != null -> {
                val id = query.split('&').map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == "req" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
                val req = id?.let { requests[it] } ?: return notFound()
                if (req.str("status") == "pending") req.addProperty("status", "approved")
                Triple(200, "text/html; charset=utf-8",
                    "<html><body><h3>연장 요청 #$id 승인 완료 (+${req.get("requested_minutes").asInt}분)</h3></body></html>")
            }
            else -> notFound()
        }
    }

    private fun readJson(ex: HttpExchange): JsonObject =
        gson.fromJson(ex.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java)
            ?: throw IllegalArgumentException("empty body")

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: throw IllegalArgumentException(key)

    private fun json(vararg pairs: Pair<String, Any>) = gson.toJson(mapOf(*pairs))
    private fun ok(body: String) = Triple(200, JSON, body)
    private fun notFound() = Triple(404, JSON, json("error" to "not found"))

    private companion object { const val JSON = "application/json; charset=utf-8" }
}

fun main(args: Array<String>) {
    val server = HomeServer(args.firstOrNull()?.toInt() ?: 3020).start()
    println("Home-server stand-in listening on http://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
