/*
 * Holds verified license terms for one device and maps a caller-supplied time to an Access state.
 * parse builds an instance only from an eleven-line body whose fields all pass format and
 * consistency checks, and throws IllegalArgumentException otherwise.
 */
package com.cyvevo.mytivimate.licensing

class Entitlement internal constructor(
    val deviceId: String,
    val issuedAt: Long,
    val trialStartedAt: Long,
    val trialEndsAt: Long,
    val paidUntil: Long,
    val refreshAfter: Long,
    val offlineUntil: Long,
    val revoked: Boolean,
    val deviceLimit: Int
) {
    /**
     * This is the later of trial end and paid end, so a paidUntil of 0 leaves the trial end.
     */
    val accessUntil: Long get() = maxOf(trialEndsAt, paidUntil)

    /**
     * Order matters: revocation wins, then a distrusted clock or a time more than five minutes
     * before issue gives CONNECT, then expiry is checked before the offline window, and paid is
     * checked before trial.
     */
    fun access(now: Long, clockTrusted: Boolean = true): Access = when {
        revoked -> Access.REVOKED
        !clockTrusted || now < issuedAt - CLOCK_TOLERANCE -> Access.CONNECT
        now >= accessUntil -> Access.EXPIRED
        now >= offlineUntil -> Access.CONNECT
        now < paidUntil -> Access.PAID
        else -> Access.TRIAL
    }

    fun shouldRefresh(now: Long): Boolean = now >= refreshAfter

    companion object {
        const val ANNUAL_PRICE_CENTS = 2000
        const val CLOCK_TOLERANCE = 300_000L
        const val DAY = 86_400_000L
        private const val MAX_TIME = 253_402_300_799_000L
        const val TRIAL_DAYS = 7
        const val YEAR_DAYS = 365

        internal fun parse(body: String, expectedDeviceId: String): Entitlement {
            val parts = body.split('\n')
            // A trailing newline adds a twelfth part and fails this check.
            require(parts.size == 11 && parts[0] == "gf75-entitlement-v1")
            require(parts[1].matches(Regex("[a-f0-9]{64}")) && parts[1] == expectedDeviceId)
            val issuedAt = parseTime(parts, 2)
            val trialStartedAt = parseTime(parts, 3)
            val trialEnds = parseTime(parts, 4)
            val paidUntil = parseTime(parts, 5)
            val refreshAfter = parseTime(parts, 6)
            val offlineUntil = parseTime(parts, 7)
            // The trial must start no later than issue and last exactly seven days, which is
            // 604,800,000 ms.
            require(trialStartedAt > 0 && trialStartedAt <= issuedAt && trialEnds - trialStartedAt == TRIAL_DAYS * DAY)
            require(paidUntil == 0L || paidUntil >= trialStartedAt)
            // Offline use may extend at most seven days past issue and never ends before the
            // refresh point.
            require(refreshAfter >= issuedAt && offlineUntil >= refreshAfter && offlineUntil - issuedAt <= TRIAL_DAYS * DAY)
            require(parts[8] == "0" || parts[8] == "1")
            require(parts[9].matches(Regex("[1-9][0-9]?")))
            require(parts[10] == "gf75-usd20-365d")
            return Entitlement(parts[1], issuedAt, trialStartedAt, trialEnds, paidUntil, refreshAfter, offlineUntil, parts[8] == "1", parts[9].toInt())
        }

        private fun parseTime(parts: List<String>, index: Int): Long {
            // No leading zeros and at most fifteen digits are allowed, so toLong cannot overflow.
            require(parts[index].matches(Regex("0|[1-9][0-9]{0,14}")))
            return parts[index].toLong().also { require(it in 0..MAX_TIME) }
        }
    }
}
