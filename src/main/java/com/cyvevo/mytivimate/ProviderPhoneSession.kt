/*
 * Runs a short-lived local HTTP server that lets a phone on the same network send provider details
 * to the TV through a web form. The constructor binds a free port on a site-local or loopback
 * address, starts one worker thread that accepts and handles connections one at a time, and
 * schedules close after ten minutes. A request is served only when it targets the random token
 * path and its Host header matches the bound authority. GET returns the form, and a POST with a
 * url-encoded body is turned into an Input by parse. After the first successful parse the session
 * closes itself, then passes the Input to receive on the worker thread.
 */
package com.cyvevo.mytivimate

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProviderPhoneSession(address: InetAddress, private val receive: (Input) -> Unit) : AutoCloseable {
    /**
     * 24 random bytes as 48 lowercase hex characters form the secret path segment of url, so the
     * form is reachable only through that url.
     */
    private val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    init {
        // This runs before the server socket below is created, so a public address is rejected
        // without ever binding a port.
        require(address.isSiteLocalAddress || address.isLoopbackAddress)
    }
    /**
     * Port 0 lets the system pick a free port, and at most 4 pending connections are queued.
     */
    private val server = ServerSocket(0, 4, address)
    private val worker = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val authority = "${address.hostAddress}:${server.localPort}"
    /**
     * The accept loop on the worker reads this while close may run on the timer thread.
     */
    @Volatile private var closed = false
    val url = "http://$authority/$token"
    init {
        require(address.isSiteLocalAddress || address.isLoopbackAddress)
        // The session expires after ten minutes even if no form is submitted.
        timer.schedule({ close() }, 10, TimeUnit.MINUTES)
        worker.execute {
            while (!closed) {
                try {
                    // Connections are handled serially on this single thread, and use closes each
                    // socket once handle returns.
                    server.accept().use(::handle)
                } catch (e: Exception) {
                    // Accept throws once close shuts the server socket, and the flag tells that
                    // apart from a failure on one connection, which just continues the loop.
                    if (closed) break
                }
            }
        }
    }

    override fun close() {
        // This is set first so the accept loop treats the exception from closing the socket as a
        // shutdown.
        closed = true
        runCatching { server.close() }
        // This cancels the pending expiry task, while worker.shutdown lets a running handle
        // finish, which matters because handle calls close before receive.
        timer.shutdownNow()
        worker.shutdown()
    }

    private fun handle(socket: Socket) {
        // A five-second read timeout stops one slow client from holding the only worker thread,
        // and a timeout ends in the 400 reply below.
        socket.soTimeout = 5_000
        val input: BufferedInputStream = socket.getInputStream().buffered()
        // The count spans the request line and all header lines, so the whole request head is
        // capped at 8192 bytes rather than each line.
        var read = 0
        fun line(): String {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read().also { if (it < 0) throw EOFException() }
                require(++read <= 8_192)
                // A carriage return is dropped, so both CRLF and a bare LF end a line.
                if (b == '\n'.code) return out.toString("US-ASCII")
                if (b != '\r'.code) out.write(b)
            }
        }
        try {
            // A valid request line has exactly three space-separated parts, such as "GET /token
            // HTTP/1.1".
            val parts = line().split(' ')
            val headers = mutableMapOf<String, String>()
            while (true) {
                val header = line()
                // A blank line ends the headers, and the body is then read from the same buffered
                // stream.
                if (header.isEmpty()) break
                require(':' in header)
                val key = header.substringBefore(':').lowercase()
                // Repeated header names are rejected
                require(key !in headers)
                headers[key] = header.substringAfter(':').trim()
            }
            // A wrong path and a mismatched Host get the same 404 reply.
            if (parts.size != 3 || parts[1] != "/$token" || headers["host"] != authority) return respond(socket, 404, "This setup link is not available.")
            when (parts[0]) {
                "GET" -> respond(socket, 200, page(), html = true)
                "POST" -> {
                    // An Origin, if sent, must be this server, chunked bodies are refused because
                    // only Content-Length is read, and parameters after ';' in Content-Type are
                    // ignored.
                    if ((headers["origin"] != null && headers["origin"] != "http://$authority") || headers.containsKey("transfer-encoding") ||
                        headers["content-type"]?.substringBefore(';') != "application/x-www-form-urlencoded"
                    ) return respond(socket, 403, "Request not accepted.")
                    // A missing, non-numeric, zero or over-16384 length all get 413.
                    val length = headers["content-length"]?.toIntOrNull()?.takeIf { it in 1..16_384 } ?: return respond(socket, 413, "Form is too large.")
                    var got = 0
                    val body = ByteArray(length)
                    // Read may return fewer bytes than asked for, so the loop runs until exactly
                    // length bytes have arrived.
                    while (got < length) {
                        val n = input.read(body, got, length - got).also { if (it < 0) throw EOFException() }
                        got += n
                    }
                    // Any exception from parse becomes a 400 reply, and the session stays open for
                    // another try.
                    val provider = runCatching { parse(String(body, Charsets.UTF_8)) }.getOrNull()
                        ?: return respond(socket, 400, "Check the provider name, server address, username and password, or your M3U URL. Use Back to correct the form.")
                    respond(socket, 200, "Sent to your TV. Use the TV remote to confirm Add provider. This link has now expired.")
                    // Close runs before receive, so the link is already dead when the callback
                    // acts.
                    close(); receive(provider)
                }
                else -> respond(socket, 403, "Request not accepted.")
            }
        } catch (e: Exception) {
            // Respond can itself fail on a broken socket, and that failure is ignored.
            runCatching { respond(socket, 400, "Unable to read this form. Please scan a new code on the TV.") }
        }
    }

    private fun respond(socket: Socket, code: Int, body: String, html: Boolean = false) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        socket.getOutputStream().apply {
            // The reason phrase is "OK" only for 200, Content-Length counts UTF-8 bytes rather
            // than characters, and the policy allows no scripts and posting only to this origin.
            write("HTTP/1.1 $code ${if (code == 200) "OK" else "Rejected"}\r\nContent-Type: ${if (html) "text/html" else "text/plain"}; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; frame-ancestors 'none'; base-uri 'none'\r\n\r\n".toByteArray())
            write(bytes); flush()
        }
    }

    /**
     * The input names in this form are the keys that parse reads.
     */
    private fun page() = """<!doctype html><html lang="en"><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Add provider to GF75</title>
        <style>body{font:18px system-ui;max-width:560px;margin:24px auto;padding:16px;background:#111820;color:#fff}label{display:block;margin-top:18px}input,select,button{box-sizing:border-box;width:100%;padding:14px;margin-top:6px;font:inherit}button{background:#b6e2ff;border:0;margin-top:24px}small{color:#c5d1dc}</style>
        <h1>Add provider to GF75</h1><p>Use the same trusted Wi-Fi as your TV. This temporary local connection uses HTTP. Details go directly to your TV; confirm there before saving.</p>
        <form method="post" autocomplete="off"><label>Provider name<input name="name" required maxlength="80" placeholder="My provider"></label>
        <label>Connection type<select name="type"><option value="xtream">Server, username and password (Xtream)</option><option value="m3u">M3U playlist URL</option></select></label>
        <h2>Xtream details</h2><label>Server address<input name="server" type="url" placeholder="https://example.com:8080" autocapitalize="none" spellcheck="false"></label>
        <label>Username<input name="username" autocapitalize="none" spellcheck="false"></label><label>Password<input name="password" type="password" autocomplete="off"></label>
        <h2>M3U details</h2><small>Only fill these if you selected M3U above.</small><label>Playlist URL<input name="m3u" type="url" autocapitalize="none" spellcheck="false"></label>
        <label>XMLTV guide URL (optional)<input name="epg" type="url" autocapitalize="none" spellcheck="false"></label><button>Send to TV</button></form></html>"""

    data class Input(val name: String, val url: String, val epg: String)
    companion object {
        fun parse(body: String): Input {
            // Each pair splits at its first '=', a key without '=' gets an empty value, and both
            // sides are URL-decoded, so "name=My+TV&type=m3u" gives name "My TV" and type "m3u".
            val pairs = body.split('&').map { it.split('=', limit = 2).let { p -> URLDecoder.decode(p[0], "UTF-8") to if (1 in p.indices) URLDecoder.decode(p[1], "UTF-8") else "" } }
            // Repeated field names are rejected
            require(pairs.map { it.first }.distinct().size == pairs.size)
            val values = pairs.toMap()
            fun address(value: String): String {
                val trimmed = value.trim()
                val uri = URI(trimmed)
                // The URI constructor throws on malformed text, and this check adds scheme http or
                // https, a non-empty host, no user info, no fragment and at most 8192 characters.
                require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null && uri.fragment == null && trimmed.length <= 8_192)
                return trimmed
            }
            val name = values["name"].orEmpty().trim()
            require(name.isNotBlank() && name.length <= 80 && name.none { it.isISOControl() })
            when (values["type"]) {
                "xtream" -> {
                    val server = address(values["server"].orEmpty()).trimEnd('/')
                    require(URI(server).query == null)
                    val username = values["username"].orEmpty().trim()
                    val password = values["password"].orEmpty()
                    require(username.isNotBlank() && password.isNotBlank() && username.length <= 512 && password.length <= 512)
                    // The encoded credentials form one query reused for both the playlist and
                    // guide URLs.
                    val query = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                    return Input(name, server + "/get.php?" + query + "&type=m3u_plus&output=ts", server + "/xmltv.php?" + query)
                }
                "m3u" -> return Input(name, address(values["m3u"].orEmpty()), values["epg"].orEmpty().trim().takeIf(String::isNotEmpty)?.let(::address) ?: "")
            }
            // This is reached when type is missing or has any other value.
            throw IllegalArgumentException("Unknown connection type")
        }
    }
}
