// Stand-in for www.youtube.com: watch and playlist pages from <data>/www.youtube.com/watch/<v>.html and playlist/<list>.html, and the browse API's continuation pages from browse/<token>.json, given only to a POST that carries the page's client context.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

class YouTubeSite(private val data: File) : (HttpExchange) -> Unit {
    private val name = Regex("[A-Za-z0-9_-]{1,160}")

    override fun invoke(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val path = when (exchange.requestURI.path) {
            "/watch" -> query["v"]?.takeIf(name::matches)?.let { "watch/$it.html" }
            "/playlist" -> query["list"]?.takeIf(name::matches)?.let { "playlist/$it.html" }
            "/youtubei/v1/browse" -> {
                val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
                if (exchange.requestMethod != "POST" || body?.optJSONObject("context")?.optJSONObject("client") == null)
                    return send(exchange, 400, "application/json", """{"error":{"code":400,"message":"Request contains an invalid argument."}}""".toByteArray())
                body.optString("continuation").takeIf(name::matches)?.let { "browse/$it.json" }
            }
            else -> null
        }
        val file = path?.let { File(File(data, "www.youtube.com"), it) }
        if (file == null || !file.isFile) return send(exchange, 404, "text/plain", "Not found".toByteArray())
        send(exchange, 200, if (file.name.endsWith(".json")) "application/json" else "text/html; charset=utf-8", file.readBytes())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
