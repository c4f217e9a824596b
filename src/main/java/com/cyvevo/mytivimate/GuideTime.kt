/*
 * Parses compact UTC timestamps, with an optional numeric offset, into epoch milliseconds,
 * returning 0 on failure. It also rounds times down to half hours.
 */
package com.cyvevo.mytivimate

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object GuideTime {
    private val zoned = ThreadLocal.withInitial {
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            .apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
    }
    private val utc = ThreadLocal.withInitial {
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            .apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
    }

    fun parse(value: String): Long {
        val text = value.trim()
        // Text over 14 characters must carry a space and an offset such as +0100. Shorter text is
        // read as UTC.
        val format = if (text.length > 14) zoned.get() else utc.get()
        return runCatching { format.parse(text)?.time ?: 0L }.getOrDefault(0L)
    }

    /**
     * For example, 2_700_000 ms floors to 1_800_000.
     */
    fun halfHour(now: Long = System.currentTimeMillis()) = now - (now % 1_800_000L)
}
