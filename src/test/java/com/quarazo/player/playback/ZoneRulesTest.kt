/*
 * Checks how zone percentages become pixel rectangles, when a changed plan forces a view rebuild,
 * how an outage is latched and cleared, the retry and airtime rules after an error, and the
 * 50-event screen queue.
 */
package com.quarazo.player.playback

import com.quarazo.player.net.ZoneManifestDto
import com.quarazo.player.state.PendingScreenEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ZoneRulesTest {
    /**
     * Every zone here is full height; only its left edge and width vary.
     */
    private fun zone(key: String, x: Double, w: Double, audio: Boolean = false) = ZoneManifestDto(key, x, 0.0, w, 100.0, audio)

    @Test
    fun zoneEdgesAreRoundedOnceSoNeighboursShareThemAndClampToTheContainer() {
        // Each edge is rounded once from its percentage: 33.3% of 1920 is 639.36 → 639 for both
        // a's right and b's left, and b's right is 66.6% = 1278.72 → 1279, so b is 640 wide with
        // no gap.
        val first = ZoneGeometry.rectFor(zone("a", 0.0, 33.3), 1920, 1080)
        val second = ZoneGeometry.rectFor(zone("b", 33.3, 33.3), 1920, 1080)
        assertEquals(ZoneRectPx(639, 0, 640, 1080), second)
        assertEquals(second.left, first.left + first.width)
        // Zone c would reach 110%, so its right edge clamps to 1920 (left 1728, width 192); zone d
        // lies wholly left of 0 and clamps to width 0.
        assertEquals(ZoneRectPx(1728, 0, 192, 1080), ZoneGeometry.rectFor(zone("c", 90.0, 20.0), 1920, 1080))
        assertEquals(ZoneRectPx(0, 0, 0, 1080), ZoneGeometry.rectFor(zone("d", -20.0, 10.0), 1920, 1080))
    }

    @Test
    fun viewsAreRebuiltOnlyWhenThePlanItselfChanges() {
        val plan = listOf(zone("a", 0.0, 50.0), zone("b", 50.0, 50.0))
        assertFalse(ZoneRenderPolicy.shouldRebuild(null, null))
        // Item and shuffle changes keep the views; a new zone, a changed audio flag or a changed
        // width rebuilds them.
        assertFalse(ZoneRenderPolicy.shouldRebuild(plan, plan.map { it.copy(items = emptyList(), shuffle = true) }))
        assertTrue(ZoneRenderPolicy.shouldRebuild(null, plan))
        assertTrue(ZoneRenderPolicy.shouldRebuild(plan, plan + zone("c", 0.0, 10.0)))
        assertTrue(ZoneRenderPolicy.shouldRebuild(plan, listOf(plan[0], plan[1].copy(hasAudio = true))))
        assertTrue(ZoneRenderPolicy.shouldRebuild(plan, listOf(plan[0], plan[1].copy(widthPct = 40.0))))
        assertTrue(ZoneRenderPolicy.isLeavingZonedMode(plan, null))
        assertFalse(ZoneRenderPolicy.isLeavingZonedMode(null, plan))
        assertFalse(ZoneRenderPolicy.isLeavingZonedMode(plan, listOf(plan[0])))
    }

    @Test
    fun anOutageIsReportedOnceAndClearedByAShownItemOrAFreshManifest() {
        val latch = ZoneAvailabilityLatch()
        // Here a zoned error with code 4001 or 4002 trips the latch while 4003 or no zone does
        // not; each call returns true only when the latch changes state, so a repeat error or
        // second clear returns false.
        assertFalse(latch.onPlaybackError(null, 4001))
        assertFalse(latch.onPlaybackError("z", 4003))
        assertTrue(latch.onPlaybackError("z", 4001))
        assertFalse(latch.onPlaybackError("z", 4002))
        assertTrue(latch.onItemShown())
        assertFalse(latch.onItemShown())
        assertTrue(latch.onPlaybackError("z", 4002))
        assertTrue(latch.onFreshManifest())
        assertFalse(latch.onFreshManifest())
        // Airtime is recorded with no zone key, and for a zone only when the flag is true; a zone
        // retries after 5 s, no zone at once.
        assertTrue(ZoneFailure.recordsAirtimeAfterError(null, false))
        assertFalse(ZoneFailure.recordsAirtimeAfterError("z", false))
        assertTrue(ZoneFailure.recordsAirtimeAfterError("z", true))
        assertEquals(0L, ZoneFailure.retryDelayMillis(null))
        assertEquals(5_000L, ZoneFailure.retryDelayMillis("z"))
    }

    @Test
    fun screenEventQueueKeepsTheNewestFifty() {
        val full = (1..50).map { PendingScreenEvent("$it", 14, "z", "t") }
        // A full queue of 50 drops event 1 when event 51 arrives, keeping 2 through 51.
        val next = ScreenEventQueue.add(full, PendingScreenEvent("51", 15, "z", "t"))
        assertEquals(50, next.size)
        assertEquals(listOf("2", "51"), listOf(next.first().id, next.last().id))
        assertEquals(2, ScreenEventQueue.add(full.take(1), full[1]).size)
    }
}
