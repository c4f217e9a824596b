// Stand-in for the phone feed inbox at feed-inbox.example: TV rooms, one-time pairing codes, paired phones (revocable) and the links they share, kept until the TV acknowledges them.
package com.cyvevo.mytivimate.hosts

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FeedInbox : (HttpExchange) -> Unit {
    private class Phone(val id: String, val label: String, val token: String)

    private class Room(val token: String) {
        val pairs = HashMap<String, Long>()
        val phones = LinkedHashMap<String, Phone>()
        val items = LinkedHashMap<String, JSONObject>()
    }

    private val rooms = HashMap<String, Room>()

    @Synchronized
    override fun invoke(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split('/').filter(String::isNotEmpty)
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }) }.getOrNull()
        if (exchange.requestMethod != "POST" || parts.size !in 3..4 || parts[0] != "api" || parts[1] != "feed") return fail(exchange, 404, "Not found")
        if (body == null) return fail(exchange, 400, "Send a JSON object")
        if (parts.size == 3) {
            if (parts[2] != "rooms") return fail(exchange, 404, "Not found")
            val room = UUID.randomUUID().toString()
            val token = UUID.randomUUID().toString()
            rooms[room] = Room(token)
            return reply(exchange, JSONObject().put("room", room).put("deviceToken", token))
        }
        val room = rooms[parts[2]] ?: return fail(exchange, 404, "This inbox no longer exists")
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        when (parts[3]) {
            // The phone's side: a code joins one phone within 10 minutes; the phone's token then shares links.
            "join" -> {
                val expires = room.pairs.remove(body.optString("pair")) ?: 0L
                if (expires < System.currentTimeMillis()) return fail(exchange, 403, "This code has expired or was used; show a new code on the TV")
                val phone = Phone(UUID.randomUUID().toString(), body.optString("label").ifBlank { "Phone" }, UUID.randomUUID().toString())
                room.phones[phone.id] = phone
                reply(exchange, JSONObject().put("phone", phone.id).put("phoneToken", phone.token))
            }
            "share" -> {
                if (room.phones.values.none { it.token == bearer }) return fail(exchange, 401, "This phone is no longer connected")
                val url = body.optString("url").ifBlank { return fail(exchange, 400, "Send a link") }
                val id = UUID.randomUUID().toString()
                room.items[id] = JSONObject().put("id", id).put("url", url).put("list", body.optString("list")).put("playlist", body.optBoolean("playlist"))
                reply(exchange, JSONObject().put("id", id))
            }
            else -> {
                if (bearer != room.token) return fail(exchange, 401, "This TV is not connected to the inbox")
                when (parts[3]) {
                    "pairing" -> {
                        val pair = UUID.randomUUID().toString().take(8)
                        room.pairs[pair] = System.currentTimeMillis() + 10 * 60_000L
                        reply(exchange, JSONObject().put("pair", pair))
                    }
                    "phones" -> reply(exchange, JSONObject().put("phones", JSONArray(room.phones.values.map { JSONObject().put("id", it.id).put("label", it.label) })))
                    "revoke" -> if (room.phones.remove(body.optString("id")) == null) fail(exchange, 404, "Unknown phone") else reply(exchange, JSONObject())
                    "inbox" -> reply(exchange, JSONObject().put("items", JSONArray(room.items.values.toList())))
                    "ack" -> {
                        val ids = body.optJSONArray("ids") ?: JSONArray()
                        repeat(ids.length()) { room.items.remove(ids.optString(it)) }
                        reply(exchange, JSONObject())
                    }
                    else -> fail(exchange, 404, "Not found")
                }
            }
        }
    }

    private fun fail(exchange: HttpExchange, code: Int, message: String) = send(exchange, code, JSONObject().put("error", message))

    private fun reply(exchange: HttpExchange, json: JSONObject) = send(exchange, 200, json)

    private fun send(exchange: HttpExchange, code: Int, json: JSONObject) {
        val body = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
