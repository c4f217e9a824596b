/*
 * Runs a short-lived HTTP/1.1 server on a loopback or site-local address. It serves one form at a
 * random secret path and passes the submitted fields to the accept callback. A single worker
 * thread accepts connections one at a time, reads the headers and an optional URL-encoded body,
 * and writes a self-contained HTML or text reply. A timer closes the session when its lifetime
 * ends. The session also closes itself, then calls done, once accept returns a reply that carries
 * a key.
 */
package com.cyvevo.mytivimate

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Serves one temporary local page without retaining the generated recovery key. */
internal class AdminRecoverySession(
    address: InetAddress,
    private val enroll: Boolean,
    private val accept: (proof: String, pin: String, confirm: String) -> AdminRecoveryStore.Reply,
    private val done: () -> Unit,
    lifetimeSeconds: Long = 600,
) : AutoCloseable {
    /**
     * 24 random bytes written as 48 lowercase hex characters. This is the only path that is
     * served, and it is also the script nonce in the Content-Security-Policy.
     */
    private val token = ByteArray(24).also(SecureRandom()::nextBytes)
        .joinToString("") { "%02x".format(it) }
    private val server: ServerSocket
    private val worker = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val authority: String
    /**
     * A monotonic deadline checked on each request, so an expired link answers 410 even if the
     * timer has not fired yet.
     */
    private val deadline: Long
    /**
     * Volatile because the timer, the worker and the handler's call to close all write or read it
     * from different threads.
     */
    @Volatile private var closed = false
    val url: String

    init {
        require(address.isSiteLocalAddress || address.isLoopbackAddress)
        // Port 0 picks a free port, and the backlog of 4 limits how many connections can wait.
        server = ServerSocket(0, 4, address)
        authority = "${address.hostAddress}:${server.localPort}"
        url = "http://$authority/$token"
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(lifetimeSeconds)
        timer.schedule({ close() }, lifetimeSeconds, TimeUnit.SECONDS)
        worker.execute {
            // Connections are handled strictly one after another, and errors keep the loop
            // running. After close, the closed socket makes accept throw, and the set flag ends
            // the loop.
            while (!closed) try { server.accept().use(::handle) } catch (_: Exception) { if (closed) break }
        }
    }

    /**
     * Can be called more than once, from the timer, from handle or by the owner. Closing the
     * socket unblocks the pending accept.
     */
    override fun close() {
        closed = true
        runCatching { server.close() }
        timer.shutdownNow()
        worker.shutdown()
    }

    private fun handle(socket: Socket) {
        // Five-second read timeout; a stalled client hits it, and the exception ends in the 400
        // reply.
        socket.soTimeout = 5_000
        val input = socket.getInputStream().buffered()
        var headerBytes = 0
        // Reads one LF-terminated line and drops CR bytes. headerBytes counts across the request
        // line and all headers, so more than 8192 bytes in total throws.
        fun line(): String {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0) throw EOFException()
                if (++headerBytes > 8192) require(false)
                if (next == '\n'.code) return bytes.toString("US-ASCII")
                if (next != '\r'.code) bytes.write(next)
            }
        }
        try {
            val request = line().split(' '); val headers = mutableMapOf<String, String>()
            // Header names are lowercased. A line without a colon, or a repeated name, throws and
            // leads to 400.
            while (true) { val header = line(); if (header.isEmpty()) break; require(header.contains(':')); headers.putIfAbsent(header.substringBefore(':').lowercase(Locale.ROOT), header.substringAfter(':').trim()).also { require(it == null) } }
            if (closed || System.nanoTime() >= deadline) return respond(socket, 410, "This link has expired. Open a new QR code on the TV.")
            // The path must equal the token exactly, so a query string or a trailing slash gets
            // 404.
            if (request.size != 3 || request[1] != "/$token" || headers["host"] != authority) return respond(socket, 404, "This recovery link is unavailable.")
            if (request[0] == "GET") return respond(socket, 200, page(), html = true)
            // Only POST with a URL-encoded body, no Transfer-Encoding, and either no Origin or
            // this server's origin gets through. Every other method or shape gets 403.
            if (request[0] != "POST" || ((headers["origin"] != null && headers["origin"] != "http://$authority") || "transfer-encoding" in headers || headers["content-type"]?.substringBefore(';') != "application/x-www-form-urlencoded")) return respond(socket, 403, "Request not accepted.")
            // A missing or non-numeric Content-Length is refused the same way as 0 or anything
            // above 2048.
            val length = headers["content-length"]?.toIntOrNull() ?: return respond(socket, 413, "Form is too large.")
            if (length !in 1..2048) return respond(socket, 413, "Form is too large.")
            val body = ByteArray(length); var read = 0
            // Loops because a single read may return fewer bytes than asked for.
            while (read < length) { val next = input.read(body, read, length - read); if (next < 0) throw EOFException(); read += next }
            // parse throws on unknown or duplicate fields. The raw bytes are zeroed once decoded.
            val form = parse(String(body, Charsets.UTF_8)); body.fill(0)
            if (closed || System.nanoTime() >= deadline) return respond(socket, 410, "This link has expired. Open a new QR code on the TV.")
            // Missing fields become empty strings, so in enroll mode pin and confirm arrive as "".
            val result = accept(form["proof"].orEmpty(), form["pin"].orEmpty(), form["confirm"].orEmpty())
            // A reply without a key shows the form again with its message and status code, and the
            // session stays open.
            if (result.key == null) return respond(socket, result.code, page(result.message), html = true)
            // The finally block closes the session and runs done even if writing the reply fails.
            try { return respond(socket, 200, success(result), html = true) } finally { close(); done() }
        } catch (_: Exception) {
            // runCatching drops the error if the socket can no longer be written.
            runCatching { respond(socket, 400, "Unable to read this form. Open a new QR code on the TV.") }
        }
    }

    private fun respond(socket: Socket, code: Int, body: String, html: Boolean = false) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        socket.getOutputStream().run {
            val status = if (code == 200) "OK" else "Rejected"
            // Scripts run only if they carry this session's nonce, and forms may submit only to
            // this origin.
            val header = "HTTP/1.1 $code $status\r\nContent-Type: ${if (html) "text/html" else "text/plain"}; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; script-src 'nonce-$token'; form-action 'self'; frame-ancestors 'none'; base-uri 'none'\r\n\r\n"
            write(header.toByteArray(Charsets.UTF_8))
            write(bytes); flush()
        }
    }

    private fun shell(content: String) = "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>GF75 Admin recovery</title><style>body{font:18px system-ui;max-width:540px;margin:20px auto;padding:20px;background:#101823;color:#fff}label{display:block;margin-top:18px}input,button{box-sizing:border-box;width:100%;padding:14px;margin-top:8px;font:inherit}button{background:#a9dcff;border:0;border-radius:8px}code{display:block;overflow-wrap:anywhere;background:#263645;padding:16px}small{color:#c3cfdc}.error{color:#ffc6be}</style>$content</html>"

    /**
     * Enroll mode asks only for proof. Reset mode adds a new PIN and a confirmation, each limited
     * by a 4–8 digit pattern.
     */
    private fun page(error: String = "") = shell("<h1>${if (enroll) "Save a recovery key" else "Reset Admin PIN"}</h1><p>GF75 on this TV. Use the same trusted Wi-Fi. This temporary local HTTP connection goes directly to the TV; no email or cloud account is used.</p><p class=\"error\">$error</p><form method=\"post\" autocomplete=\"off\"><label>${if (enroll) "Current Admin PIN" else "Saved recovery key"}<input name=\"proof\" type=\"password\" required maxlength=\"100\" autocomplete=\"off\" autocapitalize=\"none\" spellcheck=\"false\"></label>${if (enroll) "" else "<label>New PIN<input name=\"pin\" type=\"password\" inputmode=\"numeric\" pattern=\"[0-9]{4,8}\" minlength=\"4\" maxlength=\"8\" required autocomplete=\"new-password\"></label><label>Confirm new PIN<input name=\"confirm\" type=\"password\" inputmode=\"numeric\" pattern=\"[0-9]{4,8}\" maxlength=\"8\" required autocomplete=\"new-password\"></label>"}<button>${if (enroll) "Create recovery key" else "Reset PIN"}</button></form><p>Your profiles, approved Kids channels, favorites and providers stay saved.</p><small>The link closes after 10 minutes or when you leave the TV screen. The QR code alone cannot reset a PIN.</small>")

    private fun success(result: AdminRecoveryStore.Reply): String {
        // Throws if the reply has no key. The nonced script below builds a text blob with the key
        // and downloads it.
        val key = checkNotNull(result.key)
        return shell("<h1>${if (enroll) "Recovery key ready" else "PIN changed"}</h1><p>${result.message}</p><h2>Save this new recovery key now</h2><code>$key</code><p>This key replaces the previous key. Save it in your password manager or download it. Anyone with this key can reset the Admin PIN on this TV.</p><button id=\"save\">Save recovery key</button><p id=\"saved\"></p><script nonce=\"$token\">document.getElementById('save').onclick=()=>{const text='GF75 Admin recovery key\\n\\n$key\\n\\nUse Profiles > Forgot Admin PIN on the TV, scan its QR code, and enter this key. It is valid for this TV until replaced or used. Keep it private.\\n';const u=URL.createObjectURL(new Blob([text],{type:'text/plain'}));const a=document.createElement('a');a.href=u;a.download='GF75-Admin-Recovery-Key.txt';a.click();setTimeout(()=>URL.revokeObjectURL(u),1000);document.getElementById('saved').textContent='Check Downloads or Files on your phone. You can also copy the key into your password manager.';};</script>")
    }

    companion object {
        /**
         * Decodes a form body; for example "proof=ab%20c&pin=1234" gives proof "ab c" and pin
         * "1234". A pair with no '=' gets an empty value.
         */
        fun parse(body: String): Map<String, String> {
            val pairs = body.split('&').map {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            require(pairs.map { it.first }.distinct().size == pairs.size)
            // Only proof, pin and confirm are allowed, and each decoded value may be at most 100
            // characters long.
            require(pairs.all { it.first in setOf("proof", "pin", "confirm") && it.second.length <= 100 })
            return pairs.toMap()
        }
    }
}
