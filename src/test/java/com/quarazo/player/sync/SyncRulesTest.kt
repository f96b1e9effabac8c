/*
 * Checks the sync building blocks on their own: the retry backoff, the download planner, the media
 * cache's verify-and-commit and temp sweep, and how ApiClient turns HTTP status codes into results
 * or exceptions, the last against a MockWebServer.
 */
package com.quarazo.player.sync

import com.quarazo.player.media.MediaCache
import com.quarazo.player.net.ApiClient
import com.quarazo.player.net.HeartbeatRequest
import com.quarazo.player.net.HeartbeatResult
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto
import com.quarazo.player.net.ManifestResult
import com.quarazo.player.net.ScheduleEntryManifestDto
import com.quarazo.player.net.ScheduleManifestDto
import com.quarazo.player.net.UnauthorizedException
import com.quarazo.player.net.ZoneManifestDto
import java.io.File
import java.io.IOException
import java.nio.file.Files
import com.quarazo.player.sha256Hex
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SyncRulesTest {
    private fun item(id: String, type: String = "image") = ManifestItemDto(id, type, "/m/$id", "", 5)

    @Test
    fun backoffDoublesUpToTheCapWithoutOverflow() {
        val backoff = Backoff()
        // Starts at 30 s for a count of zero or below, doubles per step (4 gives 480 s) and caps
        // at 600 s, still 600 s for Int.MAX_VALUE where an unchecked doubling would overflow.
        assertEquals(30_000L, backoff.delayMs(-1))
        assertEquals(30_000L, backoff.delayMs(0))
        assertEquals(60_000L, backoff.delayMs(1))
        assertEquals(480_000L, backoff.delayMs(4))
        assertEquals(600_000L, backoff.delayMs(5))
        assertEquals(600_000L, backoff.delayMs(Int.MAX_VALUE))
    }

    @Test
    fun downloadPlanWalksZonesAndSchedulesKeepsMediaTypesDedupesAndDeletesTheRest() {
        val schedule = ScheduleManifestDto(defaultItems = listOf(item("b")), entries = listOf(ScheduleEntryManifestDto(1, 0, 60, items = listOf(item("c")))))
        val zone = ZoneManifestDto("z", 0.0, 0.0, 50.0, 50.0, items = listOf(item("d")), schedule = ScheduleManifestDto(defaultItems = listOf(item("e", "video"))))
        val manifest = ManifestDto("1", listOf(item("a"), item("w", "web"), item("v", "video"), item("a")), schedule = schedule, zones = listOf(zone))
        // Ids come from the items, the schedule's default then entry items, and each zone's items
        // then schedule, in that order; a is already on disk and listed twice, w is a web item and
        // is not downloaded, and both w and old, though on disk, are to be deleted.
        val plan = DownloadPlanner.plan(manifest, setOf("a", "w", "old"))
        assertEquals(listOf("v", "b", "c", "d", "e"), plan.toDownload.map { it.mediaId })
        assertEquals(setOf("w", "old"), plan.toDelete.toSet())
    }

    @Test
    fun cacheCommitsOnlyVerifiedDownloadsAndSweepsOldTemps() {
        val cache = MediaCache(Files.createTempDirectory("cache").toFile())
        val sha = sha256Hex("abc".toByteArray())
        // Commit fails with no temp file, and the hash comparison ignores case.
        assertFalse(cache.verifyAndCommit("a", sha))
        cache.tempFor("a").writeText("abc")
        assertTrue(cache.verifyAndCommit("a", sha.uppercase()))
        assertEquals("abc", cache.fileFor("a").readText())
        cache.tempFor("b").writeText("corrupt")
        // A temp whose hash differs is removed and nothing is committed under b.
        assertFalse(cache.verifyAndCommit("b", sha))
        assertFalse(cache.tempFor("b").exists() || cache.fileFor("b").exists())
        assertEquals(setOf("a"), cache.idsOnDisk())

        val now = System.currentTimeMillis()
        cache.tempFor("old").apply { writeText("x"); setLastModified(now - 10_000) }
        cache.tempFor("new").apply { writeText("x"); setLastModified(now - 9_000) }
        // A temp exactly maxAgeMs old is swept and one 9 s old is kept; committed files are not
        // touched.
        assertEquals(1, cache.sweepStaleTemps(maxAgeMs = 10_000, nowMs = now))
        assertEquals(listOf(false, true), listOf(cache.tempFor("old").exists(), cache.tempFor("new").exists()))
        assertTrue(cache.fileFor("a").exists())
    }

    @Test
    fun apiClientTellsNotModifiedUnauthorizedAndErrorsApart() = runBlocking {
        val server = MockWebServer().apply { start() }
        val api = ApiClient(server.url("/").toString().trimEnd('/'))
        // Each call takes the next queued response, so every enqueue pairs with the call after it.
        server.enqueue(MockResponse().setResponseCode(304))
        assertEquals(ManifestResult.NotModified, api.getManifest("t", "e1"))
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(ManifestResult.Unauthorized, api.getManifest("t", null))
        server.enqueue(MockResponse().setBody("""{"version":"2","items":[],"orientation":1}""").setHeader("ETag", "e2"))
        // A 200 manifest is parsed and returned with its ETag header.
        assertEquals(ManifestResult.Updated(ManifestDto("2", emptyList(), orientation = 1), "e2"), api.getManifest("t", null))
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 manifest throws IOException, while a 401 download throws UnauthorizedException
        // instead of returning a result.
        assertThrows<IOException> { api.getManifest("t", null) }
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(HeartbeatResult.Unauthorized, api.heartbeat("t", HeartbeatRequest()))
        server.enqueue(MockResponse().setResponseCode(401))
        assertThrows<UnauthorizedException> { api.download("t", "/m/a", File.createTempFile("download", null)) }
        server.enqueue(MockResponse().setResponseCode(200))
        // A bare 200 is expected to fail the restart acknowledgement.
        assertThrows<IOException> { api.acknowledgeRestart("t") }
        server.shutdown()
    }

    /**
     * A suspending version of assertThrows: reified T lets the catch check the type at run time,
     * any other throwable is rethrown, and fail runs only when the block returns normally.
     */
    private suspend inline fun <reified T : Throwable> assertThrows(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return
            throw e
        }
        fail("expected ${T::class.simpleName}")
    }
}
