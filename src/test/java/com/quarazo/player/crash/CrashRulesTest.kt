/*
 * Pins the crash-restart rules: the delay is 3 s for zero or one crash, doubles per further crash
 * to 96 s at six and stops at 120 s, even for Int.MAX_VALUE; the streak grows only after a
 * recorded crash (non-zero time) no later than now, where a 40 s gap counts and 120 s does not.
 */
package com.quarazo.player.crash

import org.junit.Assert.assertEquals
import org.junit.Test

class CrashRulesTest {
    @Test
    fun restartBackoffDoublesFromTheFirstCrashUpToTheCap() {
        assertEquals(3_000L, restartDelayMs(0))
        assertEquals(3_000L, restartDelayMs(1))
        assertEquals(6_000L, restartDelayMs(2))
        assertEquals(96_000L, restartDelayMs(6))
        assertEquals(120_000L, restartDelayMs(7))
        assertEquals(120_000L, restartDelayMs(Int.MAX_VALUE))
    }

    @Test
    fun theStreakGrowsOnlyWithinTheWindowAfterARecordedCrash() {
        assertEquals(3, nextCrashCount(2, 10_000, 50_000))
        assertEquals(1, nextCrashCount(2, 10_000, 130_000))
        assertEquals(1, nextCrashCount(2, 0, 50_000))
        assertEquals(1, nextCrashCount(2, 60_000, 50_000))
    }
}
