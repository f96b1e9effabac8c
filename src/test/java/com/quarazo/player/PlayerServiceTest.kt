/*
 * Runs the app's sync engine and its service under Robolectric against one local HTTP server. Each
 * test replaces that server's routes by path to shape the replies. Before each test the server is
 * reset, the player state, screen name and restart flag go back to their starting values, a device
 * token is stored, and the heartbeat and both event endpoints answer with success. Tests either
 * call syncOnce and check the store, cache and recorded requests, or start the real service and
 * poll until the server sees the request that proves its loop reacted.
 */
package com.quarazo.player

import com.quarazo.player.net.ManifestDto
import com.quarazo.player.restart.RestartSignal
import com.quarazo.player.service.PlayerService
import com.quarazo.player.service.PlayerState
import com.quarazo.player.state.PendingPlaybackEvent
import com.quarazo.player.state.PendingScreenEvent
import com.quarazo.player.state.ScreenIdentity
import com.quarazo.player.sync.SyncOutcome
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** The service's jobs through the app's SyncEngine and ApiClient, against a local server. */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    /**
     * One server serves the whole class, started before the first test and stopped after the last,
     * so isolation between tests rests on reset().
     */
    companion object {
        val api = LocalApi()

        @JvmStatic @BeforeClass
        fun startApi() {
            api.start()
        }

        @JvmStatic @AfterClass
        fun stopApi() {
            api.stop()
        }
    }

    /**
     * These getters look the application up on each access, so every test reaches the instance
     * Robolectric built for it, with its own store and cache.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PlayerApp
    private val store get() = app.deps.store
    private val cache get() = app.deps.cache
    /**
     * Set only by the tests that start the service; stop() destroys it after each test.
     */
    private var service: ServiceController<PlayerService>? = null

    @Before
    fun reset() {
        api.reset()
        // These globals live outside the application instance, so a state, rename or restart flag
        // left by one test would otherwise reach the next.
        PlayerService.state.value = PlayerState.Pairing(null)
        ScreenIdentity.screenName.value = null
        RestartSignal.requested = false
        // A stored token lets a sync go to the network; syncBranches clears it to check the path
        // without one.
        store.deviceToken = "tok"
        api.routes["/api/device/heartbeat"] = { json("""{"screenshotRequested":false}""") }
        api.routes["/api/device/playback-events"] = { MockResponse().setResponseCode(204) }
        api.routes["/api/device/events"] = { MockResponse().setResponseCode(202) }
    }

    @After
    fun stop() {
        service?.destroy()
    }

    /**
     * Runs one sync cycle on the test thread, reporting m1 as the current media id, which the
     * heartbeat test reads back.
     */
    private fun sync() = runBlocking { app.deps.syncEngine.syncOnce("m1") }

    /**
     * Serves a manifest whose version and ETag are both etag, and answers 304 when If-None-Match
     * equals it. Each item's sha256 is the hash of its id's bytes, so media(id) with its default
     * body passes verification and any other body fails.
     */
    private fun manifest(etag: String, vararg items: Pair<String, String>) {
        api.routes["/api/device/manifest"] = { request ->
            if (request.getHeader("If-None-Match") == etag) {
                MockResponse().setResponseCode(304)
            } else {
                val list = items.joinToString(",") { (id, url) ->
                    """{"mediaId":"$id","type":"image","url":"$url","sha256":"${sha256Hex(id.toByteArray())}","durationSec":5}"""
                }
                json("""{"version":"$etag","items":[$list]}""").setHeader("ETag", etag)
            }
        }
    }

    private fun media(id: String, body: String = id) {
        api.routes["/media/$id"] = { MockResponse().setBody(body) }
    }

    @Test
    fun syncDownloadsVerifiedMediaDeletesStaleFilesKeepsTheManifestAndHonours304() {
        // Commits a cached file under an id the manifest will not list, so the first sync has to
        // delete it.
        cache.tempFor("old").writeText("old")
        cache.verifyAndCommit("old", sha256Hex("old".toByteArray()))
        media("a")
        media("b")
        // A path and a full URL on the same server; per the checks below, only the path request
        // carries the device token.
        manifest("e1", "a" to "/media/a", "b" to "${api.url}/media/b")

        val outcome = sync()
        assertTrue(outcome is SyncOutcome.Updated)
        assertEquals(setOf("a", "b"), cache.idsOnDisk())
        assertEquals("e1", store.manifestEtag)
        assertEquals("e1", Json.decodeFromString(ManifestDto.serializer(), store.manifestJson!!).version)
        assertEquals("Device tok", api.requestsTo("/media/a").single().getHeader("Authorization"))
        assertNull(api.requestsTo("/media/b").single().getHeader("Authorization"))

        // The second sync sends the stored etag, gets 304 and downloads nothing again.
        assertEquals(SyncOutcome.UpToDate, sync())
        assertEquals("e1", api.requestsTo("/api/device/manifest").last().getHeader("If-None-Match"))
        assertEquals(1, api.requestsTo("/media/a").size)

        // A download whose bytes don't match leaves the old manifest and its files in place.
        media("c", body = "corrupt")
        manifest("e2", "c" to "/media/c")
        // The failed verification surfaces as Offline rather than as a distinct error outcome.
        assertEquals(SyncOutcome.Offline, sync())
        assertEquals("e1", store.manifestEtag)
        assertEquals(setOf("a", "b"), cache.idsOnDisk())
    }

    @Test
    fun heartbeatReportsTheDeviceAndARenameIsStoredAndShown() {
        manifest("e1")
        api.routes["/api/device/heartbeat"] = { json("""{"screenshotRequested":false,"screenName":"Front Desk"}""") }
        sync()
        val beat = Json.parseToJsonElement(api.requestsTo("/api/device/heartbeat").single().body.readUtf8()).jsonObject
        assertEquals(BuildConfig.VERSION_NAME, beat["appVersion"]!!.jsonPrimitive.content)
        assertEquals("m1", beat["currentMediaId"]!!.jsonPrimitive.content)
        assertTrue(beat["freeStorageBytes"]!!.jsonPrimitive.content.toLong() > 0)
        assertEquals(app.deps.deviceInfo.model, beat["deviceModel"]!!.jsonPrimitive.content)
        assertEquals(app.deps.deviceInfo.osVersion, beat["osVersion"]!!.jsonPrimitive.content)
        // A screenName in the heartbeat reply is saved to the store and set on the observable
        // screen name.
        assertEquals("Front Desk", store.screenName)
        assertEquals("Front Desk", ScreenIdentity.screenName.value)
    }

    @Test
    fun queuedEventsAreUploadedInBatchesAndDroppedAndKeptWhenTheUploadFails() {
        manifest("e1")
        sync()
        // Playback events go to the playback-events route (204 from reset()), the screen event to
        // the events route, made to fail below. One sync is expected to upload the first 200
        // playback events, leaving p201 to p250, keep the failed screen event and still report
        // UpToDate.
        store.pendingPlaybackEvents = (1..250).map { PendingPlaybackEvent("p$it", "a", "t", "t", 5, true) }
        store.pendingScreenEvents = listOf(PendingScreenEvent("s1", 14, "left", "t"))
        api.routes["/api/device/events"] = { MockResponse().setResponseCode(500) }

        assertEquals(SyncOutcome.UpToDate, sync())
        assertEquals(50, store.pendingPlaybackEvents.size)
        assertEquals("p201", store.pendingPlaybackEvents.first().id)
        assertEquals(1, store.pendingScreenEvents.size)

        // With the events route healthy again, the next sync empties both queues, and the last
        // upload carries the screen event's zone key.
        api.routes["/api/device/events"] = { MockResponse().setResponseCode(202) }
        sync()
        assertTrue(store.pendingPlaybackEvents.isEmpty())
        assertTrue(store.pendingScreenEvents.isEmpty())
        assertTrue(api.requestsTo("/api/device/events").last().body.readUtf8().contains("\"zoneKey\":\"left\""))
    }

    @Test
    fun aSyncEventOnTheNotificationStreamStartsASyncAtOnce() {
        manifest("e1")
        // The stream delivers one sync event after a one-second delay; a second manifest request
        // within 10 s shows that the event triggered a sync.
        api.routes["/api/device/notifications"] = {
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody("event: sync\ndata: {}\n\n")
                .setBodyDelay(1, java.util.concurrent.TimeUnit.SECONDS)
        }
        service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        // The loop's own wait after a sync is 30 s; the nudge cuts it short.
        awaitOnMain(10_000) { api.requestsTo("/api/device/manifest").size >= 2 }
    }

    @Test
    fun a401ClearsTheStoreAndReturnsTheScreenToPairing() {
        // The manifest answers 401; pairing answers 503, so no new pairing completes and the state
        // stays Pairing(null) for the check below.
        api.routes["/api/device/manifest"] = { json("{}", 401) }
        api.routes["/api/device/pairings"] = { json("{}", 503) }
        store.screenName = "Lobby"
        ScreenIdentity.screenName.value = "Lobby"
        service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        awaitOnMain { api.requestsTo("/api/device/pairings").isNotEmpty() }
        assertEquals(PlayerState.Pairing(null), PlayerService.state.value)
        assertNull(store.deviceToken)
        assertNull(store.screenName)
        assertNull(ScreenIdentity.screenName.value)
    }

    @Test
    fun aRequestedRestartIsAcknowledgedThenSignalled() {
        manifest("e1")
        api.routes["/api/device/heartbeat"] = { json("""{"screenshotRequested":false,"restartRequested":true}""") }
        api.routes["/api/device/restart-ack"] = { MockResponse().setResponseCode(500) }
        sync()
        // The acknowledgement failed, so the signal stays down; the second sync, with the
        // acknowledgement accepted, raises it.
        assertFalse(RestartSignal.requested)
        api.routes["/api/device/restart-ack"] = { MockResponse().setResponseCode(204) }
        sync()
        assertEquals("Device tok", api.requestsTo("/api/device/restart-ack").last().getHeader("Authorization"))
        assertTrue(RestartSignal.requested)
    }

    @Test
    fun syncBranches() {
        // No token: nothing is asked of the network.
        store.deviceToken = null
        assertEquals(SyncOutcome.AuthRevoked, sync())
        assertTrue(api.requests.isEmpty())
        store.deviceToken = "tok"
        // A server error is treated as offline; a failing heartbeat is a soft failure.
        api.routes["/api/device/manifest"] = { json("{}", 500) }
        assertEquals(SyncOutcome.Offline, sync())
        manifest("e1")
        api.routes["/api/device/heartbeat"] = { json("{}", 500) }
        assertTrue(sync() is SyncOutcome.Updated)
        // A 401 on the heartbeat revokes.
        api.routes["/api/device/heartbeat"] = { json("{}", 401) }
        assertEquals(SyncOutcome.AuthRevoked, sync())
        assertNull(store.deviceToken)
    }
}
