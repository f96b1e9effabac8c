/*
 * Checks playlist order and shuffling, which schedule block is active, when the rotation is idle,
 * the zone overlay, the capped playback event queue and screenshot scaling. Each test feeds fixed
 * inputs and compares returned values; a shuffle hook that reverses the list keeps the order
 * predictable.
 */
package com.quarazo.player.playback

import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto
import com.quarazo.player.net.ScheduleEntryManifestDto
import com.quarazo.player.net.ScheduleManifestDto
import com.quarazo.player.playback.ZoneRenderPolicy.Overlay
import com.quarazo.player.state.PendingPlaybackEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    private fun item(id: String, type: String = "image", offline: Boolean = false) = ManifestItemDto(id, type, "/m/$id", "", 5, offline)

    @Test
    fun playlistShufflesOncePerPassAndSwapRestarts() {
        var shuffles = 0
        // Inside the hook, it is the mutable list handed in and reversed in place, not the
        // iterator being declared; the first pass therefore plays c, b, a.
        val it = PlaylistIterator(listOf(item("a"), item("b"), item("c")), shuffle = true) { shuffles++; it.reverse() }
        assertEquals(listOf("c", "b", "a"), List(3) { _ -> it.next()!!.mediaId })
        assertEquals(2, shuffles)
        it.next()
        // After swap, play restarts from the new list's first item.
        it.swap(listOf(item("x"), item("y")))
        assertEquals(listOf("x", "y", "x"), List(3) { _ -> it.next()!!.mediaId })
        assertEquals(null, PlaylistIterator(emptyList()).next())
    }

    @Test
    fun scheduleBlocksMatchDayBitsStartInclusiveEndExclusiveElseDefault() {
        // daysOfWeek is a bitmask, so 1 shl 2 matches day 2 as passed to active. Minute 540 is
        // inside the block; 600 is past its exclusive end and day 3 misses the bit, both falling
        // back to the default items.
        val wednesday9 = ScheduleEntryManifestDto(daysOfWeek = 1 shl 2, startMinute = 540, endMinute = 600, shuffle = true, items = listOf(item("e")))
        val manifest = ManifestDto("1", listOf(item("m")), schedule = ScheduleManifestDto(false, listOf(item("d")), listOf(wednesday9)))
        assertEquals(ScheduleEvaluator.ActiveBlock(listOf(item("e")), true), ScheduleEvaluator.active(manifest, 2, 540))
        assertEquals(listOf(item("d")), ScheduleEvaluator.active(manifest, 2, 600).items)
        assertEquals(listOf(item("d")), ScheduleEvaluator.active(manifest, 3, 550).items)
        assertEquals(listOf(item("m")), ScheduleEvaluator.active(ManifestDto("1", listOf(item("m"))), 2, 550).items)
    }

    @Test
    fun idleWhenNothingInTheRotationCanPlay() {
        // Only "here" is on disk. Audio alone leaves the rotation idle, a present video does not,
        // and a web item needs no file.
        val onDisk = { id: String -> id == "here" }
        assertTrue(IdlePolicy.isIdle(emptyList(), onDisk))
        assertTrue(IdlePolicy.isIdle(listOf(item("gone"), item("here", "audio")), onDisk))
        assertFalse(IdlePolicy.isIdle(listOf(item("gone"), item("here", "video")), onDisk))
        assertFalse(IdlePolicy.isIdle(listOf(item("w", "web")), onDisk))
        // The offline flag lets a web page load even when the supplied check returns false;
        // without it, the check decides.
        assertTrue(Playability.shouldLoadWebPage(item("w", "web", offline = true)) { false })
        assertFalse(Playability.shouldLoadWebPage(item("w", "web")) { false })
        assertTrue(Playability.shouldLoadWebPage(item("w", "web")) { true })
    }

    @Test
    fun overlayFollowsEveryZonesIdleAndOfflineWebState() {
        assertEquals(Overlay.READY, ZoneRenderPolicy.overlayFor(emptyMap(), emptyMap()))
        assertEquals(Overlay.NONE, ZoneRenderPolicy.overlayFor(mapOf("a" to false, "b" to true), mapOf("b" to true)))
        assertEquals(Overlay.DISCONNECTED, ZoneRenderPolicy.overlayFor(mapOf("a" to false), mapOf("a" to true)))
        assertEquals(Overlay.DISCONNECTED, ZoneRenderPolicy.overlayFor(mapOf("a" to true), mapOf("b" to true)))
        assertEquals(Overlay.READY, ZoneRenderPolicy.overlayFor(mapOf("a" to true), mapOf("a" to false)))
    }

    @Test
    fun playbackQueueKeepsTheNewestAndCountsTheDrop() {
        // At cap 2, adding a third event drops the oldest and the Result counts one drop; below
        // the cap nothing is dropped.
        fun event(id: String) = PendingPlaybackEvent(id, "m", "t", null, 1, false)
        assertEquals(PlaybackEventQueue.Result(listOf(event("1"), event("2")), 0), PlaybackEventQueue.add(listOf(event("1")), event("2"), cap = 2))
        assertEquals(PlaybackEventQueue.Result(listOf(event("2"), event("3")), 1), PlaybackEventQueue.add(listOf(event("1"), event("2")), event("3"), cap = 2))
    }

    @Test
    fun screenshotsAreScaledDownOnlyWithTheLongEdgeCapped() {
        // The long edge is capped at 1280 with aspect kept: 1920×1080 becomes 1280×720, smaller
        // images stay as they are, and 4000×2 keeps a height of 1 rather than 0.
        assertEquals(1000 to 500, scaledDimensions(1000, 500, 1280))
        assertEquals(1280 to 720, scaledDimensions(1920, 1080, 1280))
        assertEquals(720 to 1280, scaledDimensions(1080, 1920, 1280))
        assertEquals(1280 to 1, scaledDimensions(4000, 2, 1280))
    }
}
