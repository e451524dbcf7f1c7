// Stand-in for the app's alerts server, which can't be had here: the long-poll path that
// NotifyService reads, on 127.0.0.1, for one API key, holding the alerts posted to it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AlertServer(port: Int, private val key: String) {
    private val alerts = mutableListOf<JSONObject>()
    private val lock = Object()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/public/v1/notifications") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun at(a: JSONObject) = Instant.parse(a.getString("created_at"))

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("x-api-key") != key) return reply(ex, 401, JSONObject())
        if (ex.requestMethod == "POST") {
            val o = JSONObject(ex.requestBody.reader().readText())
            return reply(ex, 201, synchronized(lock) {
                // The arrival time, kept strictly increasing so that `after` splits alerts exactly.
                val now = Instant.now()
                val last = alerts.lastOrNull()?.let(::at)
                val a = JSONObject().put("id", "a${alerts.size + 1}").put("title", o.optString("title"))
                    .put("body", o.optString("body")).put("kind", o.optString("kind"))
                    .put("created_at", (if (last == null || now > last) now else last.plusNanos(1000)).toString())
                alerts.add(a)
                lock.notifyAll()
                a
            })
        }
        val q = (ex.requestURI.rawQuery ?: "").split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val after = q["after"]?.let(Instant::parse) ?: Instant.EPOCH
        val until = System.currentTimeMillis() + 1000 * (q["wait"]?.toLongOrNull() ?: 0)
        val data = synchronized(lock) {
            while (alerts.none { at(it) > after } && System.currentTimeMillis() < until)
                lock.wait((until - System.currentTimeMillis()).coerceAtLeast(1))
            alerts.filter { at(it) > after }
        }
        reply(ex, 200, JSONObject().put("data", JSONArray(data)))
    }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }
}
