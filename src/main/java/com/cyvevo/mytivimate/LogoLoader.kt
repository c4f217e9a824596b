package com.cyvevo.mytivimate

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Logos, posters and thumbnails for views that draw them. get() is called from onDraw on the main
 * thread: it returns the cached bitmap or starts one download and returns null; onLoaded runs on
 * the main thread when a download ends.
 */
class LogoLoader(private val onLoaded: () -> Unit, private val size: Int, cacheKb: Int) {
    private val cache = object : LruCache<String, Bitmap>(cacheKb) {
        override fun sizeOf(key: String, value: Bitmap) = (value.byteCount / 1024).coerceAtLeast(1)
    }
    private val pending = HashMap<String, Future<*>>()
    // Failed URLs are not fetched again while this loader lives.
    private val failed = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2) { task ->
        Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); task.run() }, "logos").apply { isDaemon = true }
    }
    private var closed = false

    fun get(url: String): Bitmap? {
        if (closed || url.isBlank()) return null
        cache.get(url)?.let { return it }
        if (url in failed || url in pending) return null
        pending[url] = executor.submit {
            val bitmap = runCatching { load(url) }.getOrNull()
            main.post {
                if (closed) return@post
                pending.remove(url)
                if (bitmap != null) cache.put(url, bitmap) else failed += url
                onLoaded()
            }
        }
        return null
    }

    fun close() {
        closed = true
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
        pending.clear()
        cache.evictAll()
    }

    private fun load(url: String): Bitmap? {
        val address = URL(url)
        if (address.protocol != "http" && address.protocol != "https") return null
        val connection = address.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Larger files are not images this view should draw.
                    if (out.size() > 8 * 1024 * 1024 || Thread.currentThread().isInterrupted) return null
                }
                out.toByteArray()
            }
            return decode(bytes)
        } finally {
            connection.disconnect()
        }
    }

    // Samples down by powers of two, then scales so the longer side is at most size pixels.
    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= size) return bitmap
        val scale = size.toFloat() / longest
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true).also { if (it !== bitmap) bitmap.recycle() }
    }
}
