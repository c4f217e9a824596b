// Stand-in for Sling's guide CDN: the catalogue and each channel's schedule from <data>/cbd46b77.cdn.cms.movetv.com, whatever start time a schedule request names.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import java.io.File

class SlingCdn(private val data: File) : (HttpExchange) -> Unit {
    // /cms/publish3/channel/schedule/24/{yyMMddHHmm}/1/{guid}.json is answered by …/schedule/24/1/{guid}.json.
    private val schedule = Regex("^/cms/publish3/channel/schedule/24/\\d{10}/1/([a-fA-F0-9]{32})\\.json$")

    override fun invoke(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = File(File(data, "cbd46b77.cdn.cms.movetv.com"), schedule.matchEntire(path)
            ?.let { "cms/publish3/channel/schedule/24/1/${it.groupValues[1]}.json" }
            ?: path.takeIf { it == "/cms/publish3/domain/summary/ums/1.json" }.orEmpty())
        val body = if (file.isFile) file.readBytes() else "Not found".toByteArray()
        exchange.responseHeaders.set("Content-Type", if (file.isFile) "application/json" else "text/plain")
        exchange.sendResponseHeaders(if (file.isFile) 200 else 404, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
