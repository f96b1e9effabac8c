/*
 * Computes retry delays that double per failure from 30 s up to 10 min, so three failures give 240
 * s.
 */
package com.quarazo.player.sync

class Backoff(
    private val baseMs: Long = 30_000,
    private val capMs: Long = 600_000,
) {
    fun delayMs(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return baseMs
        return (baseMs shl consecutiveFailures.coerceAtMost(10)).coerceAtMost(capMs)
    }
}
