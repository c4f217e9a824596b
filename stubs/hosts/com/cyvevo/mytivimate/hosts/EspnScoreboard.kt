// Stand-in for ESPN's scoreboard API (site.api.espn.com): /apis/site/v2/sports/<sport>/<league>/scoreboard answers the requested `dates` day (this machine's zone) with that league's games from <data>/site.api.espn.com/scoreboard.json, whose starts are given in minutes from now.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class EspnScoreboard(data: File) : (HttpExchange) -> Unit {
    // {"basketball/nba": [{"id", "minutes", "state": "pre"|"in", "home": {team}, "away": {team}, "broadcasts": [names]}]}
    private val catalogue = File(data, "site.api.espn.com/scoreboard.json")
    private val scoreboard = Regex("^/apis/site/v2/sports/([a-z-]+/[a-z0-9.-]+)/scoreboard$")

    override fun invoke(exchange: HttpExchange) {
        val league = scoreboard.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        val dates = exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("dates=") }?.substringAfter('=')
        val day = dates?.let { runCatching { LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() }
        // A request without a dates parameter gets 400 here, unlike ESPN's scoreboard, which then
        // answers with the current day's games.
        if (league == null || day == null) return send(exchange, 400, """{"error":"Unknown scoreboard or date"}""")
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        val games = if (catalogue.isFile) JSONObject(catalogue.readText()).optJSONArray(league) ?: JSONArray() else JSONArray()
        val events = JSONArray()
        for (i in 0 until games.length()) {
            val game = games.getJSONObject(i)
            val start = now.plusSeconds(game.getLong("minutes") * 60)
            if (start.atZone(ZoneId.systemDefault()).toLocalDate() != day) continue
            val state = game.optString("state", "pre")
            val competition = JSONObject().put("id", game.getString("id")).put("date", start.toString()).put("timeValid", true)
                .put("status", JSONObject().put("type", JSONObject().put("name", if (state == "in") "STATUS_IN_PROGRESS" else "STATUS_SCHEDULED")
                    .put("state", state).put("completed", false)))
                .put("broadcasts", JSONArray().put(JSONObject().put("names", game.optJSONArray("broadcasts") ?: JSONArray())))
                .put("competitors", JSONArray().put(JSONObject().put("homeAway", "home").put("team", game.getJSONObject("home")))
                    .put(JSONObject().put("homeAway", "away").put("team", game.getJSONObject("away"))))
            events.put(JSONObject().put("id", game.getString("id")).put("date", start.toString()).put("competitions", JSONArray().put(competition)))
        }
        send(exchange, 200, JSONObject().put("events", events).toString())
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val body = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
