// Stand-in for the outside hosts the app names: one local web server answering from a data folder (<host>/<path>) and doing the licence server's part.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.concurrent.Executors

class Hosts(private val data: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val workers = Executors.newCachedThreadPool { Thread(it, "hosts").apply { isDaemon = true } }
    // Hosts whose work is more than returning a file.
    private val sites = mapOf<String, (HttpExchange) -> Unit>("license-server.example" to ::licence, "www.youtube.com" to YouTubeSite(data), "feed-inbox.example" to FeedInbox(), "cbd46b77.cdn.cms.movetv.com" to SlingCdn(data), "127.0.0.1" to XtreamProvider(data, ::file), "site.api.espn.com" to EspnScoreboard(data), "www.nfl.com" to NflSchedulePage(data))
    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = workers
        server.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Sends the app's connections for the hosts in [HostRouting.HOSTS] to this server. */
    fun route(): Hosts {
        HostRouting.install()
        System.setProperty(HostRouting.PORT, port.toString())
        return this
    }

    override fun close() {
        if (System.getProperty(HostRouting.PORT) == port.toString()) System.clearProperty(HostRouting.PORT)
        server.stop(0)
        workers.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        sites[host]?.let { return it(exchange) }
        file(exchange)
    }

    private fun file(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val site = File(data, host).canonicalFile
        val file = File(site, exchange.requestURI.path).canonicalFile
        val inside = host.matches(Regex("[a-z0-9-]+(\\.[a-z0-9-]+)*")) && file.path.startsWith(site.path + File.separator)
        if (!inside || !file.isFile) return send(exchange, 404, "text/plain", "Not found")
        exchange.responseHeaders.set("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(200, if (head || file.length() == 0L) -1 else file.length())
        if (!head) file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    // The licence server grants nothing here: every request is refused.
    private fun licence(exchange: HttpExchange) =
        send(exchange, 403, "application/json", """{"error":"The licence server refused access for this TV."}""")

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val body = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
