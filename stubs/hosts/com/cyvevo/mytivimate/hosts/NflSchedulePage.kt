// Stand-in for NFL.com's schedule page (www.nfl.com/schedules/): a page whose self.__next_f.push payload carries the games of <data>/www.nfl.com/schedules.json, whose starts are given in minutes from now.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class NflSchedulePage(data: File) : (HttpExchange) -> Unit {
    // [{"id", "away", "home", "minutes", "status": "SCHEDULED"|"IN_PROGRESS"}]
    private val catalogue = File(data, "www.nfl.com/schedules.json")

    override fun invoke(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/schedules/" || !catalogue.isFile) return send(exchange, 404, "text/plain", "Not found")
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        val listed = JSONArray(catalogue.readText())
        val games = JSONArray()
        for (i in 0 until listed.length()) {
            val game = listed.getJSONObject(i)
            games.put(JSONObject().put("id", game.getString("id")).put("status", game.getString("status"))
                .put("time", now.plusSeconds(game.getLong("minutes") * 60).toString())
                .put("homeTeam", JSONObject().put("fullName", game.getString("home")))
                .put("awayTeam", JSONObject().put("fullName", game.getString("away"))))
        }
        // The page streams its data as "<key>:<json>" lines inside self.__next_f.push([1, "<payload>"]) scripts.
        val push = JSONArray().put(1).put("0:" + JSONObject().put("games", games) + "\n")
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><script>self.__next_f.push($push)</script></body></html>")
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val body = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
