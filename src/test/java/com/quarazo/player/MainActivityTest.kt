/*
 * Runs MainActivity under Robolectric against a LocalApi server on this machine and checks what
 * the screen shows. Static state shared across tests (the service state flow, screen name and
 * screenshot flag) is reset before each test, and every Activity and service built here is
 * destroyed after it. Some tests start the service through startPlayer and let it talk to the
 * server; others push PlayerState values directly and advance the main looper with idleFor. Media
 * is put straight into the app's cache with cached(), so playback never waits on downloads.
 */
package com.quarazo.player

import android.app.AlarmManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.quarazo.player.crash.CrashWatchdog
import com.quarazo.player.media.MediaCache
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto
import com.quarazo.player.net.ZoneManifestDto
import com.quarazo.player.playback.PlaybackStatus
import com.quarazo.player.playback.ScreenshotSignal
import com.quarazo.player.service.PlayerService
import com.quarazo.player.service.PlayerState
import com.quarazo.player.state.PendingScreenEvent
import com.quarazo.player.state.ScreenIdentity
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * One server for the whole class, started before the application is built so the app picks
         * up its address.
         */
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

    private val app get() = RuntimeEnvironment.getApplication() as PlayerApp
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private val services = mutableListOf<ServiceController<PlayerService>>()

    /**
     * These are process-wide objects, so values left by an earlier test would otherwise carry into
     * the next one.
     */
    @Before
    fun reset() {
        api.reset()
        PlayerService.state.value = PlayerState.Pairing(null)
        ScreenIdentity.screenName.value = null
        ScreenshotSignal.requested = false
    }

    @After
    fun stop() {
        // Services are destroyed before the activities.
        services.forEach { it.destroy() }
        activities.forEach { it.destroy() }
    }

    /**
     * setup() runs the Activity through create, start and resume, so its collectors are already
     * running when this returns.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activities += it }.get()

    /** The launcher Activity, and PlayerService created as Android would when the Activity starts it. */
    private fun startPlayer(): MainActivity {
        val activity = launch()
        val intent = shadowOf(app).nextStartedService
        assertEquals(PlayerService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1)
        services += service
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        return activity
    }

    private fun MainActivity.shows(id: Int) = findViewById<View>(id).isShown
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Puts [bytes] in the app's media cache as a verified download and returns its item. */
    private fun cached(id: String, type: String = "image", durationSec: Int = 2, bytes: ByteArray = png()): ManifestItemDto {
        // The bytes are written to the temp file and then committed against their own hash, so the
        // item counts as downloaded without any request.
        val cache: MediaCache = app.deps.cache
        cache.tempFor(id).writeBytes(bytes)
        val sha = sha256Hex(bytes)
        assertTrue(cache.verifyAndCommit(id, sha))
        return ManifestItemDto(id, type, "/media/$id", sha, durationSec)
    }

    /**
     * A small valid PNG, enough for the image view to decode.
     */
    private fun png(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    @Test
    fun startShowsTheGroupedPairingCodeAndLeavesPairingOnceClaimed() {
        // Flipping this turns the poll answer from pending to claimed with a device token.
        val claimed = java.util.concurrent.atomic.AtomicBoolean(false)
        api.routes["/api/device/pairings"] = { json("""{"pairingId":"p1","code":"123456","expiresAt":"2026-12-18T00:00:00Z"}""") }
        api.routes["/api/device/pairings/p1"] = {
            json(if (claimed.get()) """{"status":"claimed","deviceToken":"tok"}""" else """{"status":"pending"}""")
        }
        api.routes["/api/device/manifest"] = { json("""{"version":"1","items":[]}""") }
        api.routes["/api/device/heartbeat"] = { json("""{"screenshotRequested":false,"screenName":"Lobby"}""") }
        val activity = startPlayer()

        // The six-digit code is expected back in two groups of three.
        awaitOnMain { activity.text(R.id.pairing_code) == "123 456" }
        assertTrue(activity.shows(R.id.pairing_code_card))
        assertFalse(activity.shows(R.id.pairing_progress))
        assertTrue(api.requestsTo("/api/device/pairings").first().body.readUtf8().contains("\"deviceModel\""))

        claimed.set(true)
        // Once claimed, the service moves to Playing; the empty manifest then gives the ready
        // screen, whose label comes from the heartbeat's screen name.
        awaitOnMain { !activity.shows(R.id.pairing_view) && activity.text(R.id.idle_screen_id) == "Screen: Lobby" }
        assertEquals("tok", app.deps.store.deviceToken)
        assertTrue(PlayerService.state.value is PlayerState.Playing)
        assertTrue(activity.shows(R.id.idle_view))
    }

    @Test
    fun pairingScreenShowsTheReasonAndAddressFromTheThirdFailureInARow() {
        api.routes["/api/device/pairings"] = { json("{}", 503) }
        val activity = startPlayer()
        // The longer timeout allows for the pause between the three attempts.
        awaitOnMain(40_000) { activity.shows(R.id.pairing_error) }
        assertEquals(3, api.requestsTo("/api/device/pairings").size)
        assertEquals("createPairing HTTP 503", activity.text(R.id.pairing_error_reason))
        // The error lines carry the reason of the last failure and the server address.
        assertEquals(api.url, activity.text(R.id.pairing_error_url))
    }

    @Test
    fun playsTwoDownloadedImagesInTurnAndQueuesTheirPlays() {
        val items = listOf(cached("a"), cached("b"))
        val activity = launch()
        PlayerService.state.value = PlayerState.Playing(ManifestDto("1", items))
        idleFor(100)
        // The first item shows within 100 ms, and with durationSec 2 the images alternate every 2
        // 000 ms.
        assertEquals("a", PlaybackStatus.currentMediaId)
        assertTrue(activity.shows(R.id.image_view))
        assertFalse(activity.shows(R.id.idle_view))
        idleFor(2_000)
        assertEquals("b", PlaybackStatus.currentMediaId)
        idleFor(2_000)
        assertEquals("a", PlaybackStatus.currentMediaId)
        val plays = app.deps.store.pendingPlaybackEvents
        assertEquals(listOf("a", "b"), plays.map { it.mediaId })
        // Whole-screen plays are queued completed, with no zone key.
        assertTrue(plays.all { it.completed && it.completedAt != null && it.zoneKey == null })
    }

    @Test
    fun readyAndOfflineScreensAndOrientationFollowTheManifest() {
        ScreenIdentity.screenName.value = "Lobby"
        val activity = launch()
        PlayerService.state.value = PlayerState.Playing(null)
        idleFor(100)
        assertTrue(activity.shows(R.id.idle_view))

        val notDownloaded = ManifestItemDto("x", "image", "/media/x", "00", 5)
        // The item was never downloaded, so the ready screen stays up; orientation 1 is requested
        // as portrait.
        PlayerService.state.value = PlayerState.Playing(ManifestDto("1", listOf(notDownloaded), orientation = 1))
        idleFor(100)
        assertTrue(activity.shows(R.id.idle_view))
        assertEquals("Screen: Lobby", activity.text(R.id.idle_screen_id))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // Removing the active network makes isOnline false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val web = ManifestItemDto("w", "web", "https://example.com/", "", 5, offlineCapable = false)
        PlayerService.state.value = PlayerState.Playing(ManifestDto("2", listOf(web)))
        // With no network, the web item that is not offline-capable brings up the offline screen
        // instead of the ready one.
        idleFor(3_100)
        assertTrue(activity.shows(R.id.no_internet_view))
        assertFalse(activity.shows(R.id.idle_view))
        assertEquals("Screen: Lobby", activity.text(R.id.no_internet_screen_id))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    /** Silent MPEG audio frames: a real stream that ExoPlayer needs an "audio/mpeg" decoder for. */
    private fun mpegAudio(): ByteArray {
        // Forty copies of a 417-byte frame whose first four bytes are set and the rest left zero.
        val frame = ByteArray(417).also { byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64).copyInto(it) }
        return ByteArray(417 * 40).also { all -> repeat(40) { frame.copyInto(all, it * 417) } }
    }

    @Test
    fun zonesAreLaidOutByPercentRebuiltOnlyWhenThePlanChangesAndReportOutages() {
        // Sixty-second items keep both zones on their first item for the whole first phase.
        val a = cached("a", durationSec = 60)
        val b = cached("b", durationSec = 60)
        val zones = listOf(
            ZoneManifestDto("left", 0.0, 0.0, 50.0, 100.0, hasAudio = true, items = listOf(a)),
            ZoneManifestDto("right", 50.0, 0.0, 50.0, 100.0, items = listOf(b)),
        )
        val activity = launch()
        PlayerService.state.value = PlayerState.Playing(ManifestDto("1", emptyList(), zones = zones))
        idleFor(100)
        val container = activity.findViewById<ViewGroup>(R.id.zone_container)
        assertEquals(2, container.childCount)
        val left = container.getChildAt(0)
        val right = container.getChildAt(1)
        assertTrue(container.width > 0)
        // Two zones of 50 percent width: the right zone starts at half the container and the two
        // widths add up to the whole.
        assertEquals(listOf(0, container.width / 2), listOf(left.left, right.left))
        assertEquals(container.width, left.width + right.width)
        assertEquals(container.height, right.height)
        assertTrue(left.findViewById<View>(R.id.image_view).isShown && right.findViewById<View>(R.id.image_view).isShown)
        assertFalse(activity.shows(R.id.idle_view))
        assertEquals("a", PlaybackStatus.currentMediaId)
        val volume = { zone: View -> zone.findViewById<PlayerView>(R.id.video_view).player!!.volume }
        // Only the zone with hasAudio plays at full volume; the other is muted.
        assertEquals(listOf(1f, 0f), listOf(volume(left), volume(right)))

        // Same plan, new items: the zones keep their views. A decoder of this device that fails to
        // configure makes ExoPlayer report 4001: the placeholder covers the zone and event 14 is
        // queued; the next item shown queues 15.
        ShadowMediaCodec.addDecoder("test.mpeg.decoder", ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
                throw IllegalStateException("decoder cannot start on this device")
        }))
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mpeg.decoder").setIsEncoder(false)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build(),
                ).build(),
        )
        // A video item whose stream needs the failing decoder registered above.
        val video = cached("v", type = "video", bytes = mpegAudio())
        PlayerService.state.value = PlayerState.Playing(
            ManifestDto("2", emptyList(), zones = listOf(zones[0], zones[1].copy(items = listOf(video, b)))),
        )
        // Waits past the sixty-second items so the right zone reaches the video, then waits until
        // a screen event is queued.
        idleFor(60_100)
        awaitOnMain { app.deps.store.pendingScreenEvents.isNotEmpty() }
        // The same instance means the plan was judged unchanged and the zone views were kept.
        assertSame(right, container.getChildAt(1))
        assertEquals(listOf(PendingScreenEvent.ZONE_VIDEO_UNAVAILABLE to "right"), app.deps.store.pendingScreenEvents.map { it.type to it.zoneKey })
        // The unavailable placeholder text must be visible inside the right zone.
        assertTrue(activity.getString(R.string.zone_unavailable) in (right as ViewGroup).let { z ->
            (0 until z.childCount).map { z.getChildAt(it) }.filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
        })
        // After the next item starts, a second event follows the first.
        idleFor(5_100)
        assertEquals(listOf(14, 15), app.deps.store.pendingScreenEvents.map { it.type })

        // A manifest without zones empties the container and plays on the whole-screen view.
        PlayerService.state.value = PlayerState.Playing(ManifestDto("3", listOf(a)))
        idleFor(100)
        assertEquals(0, container.childCount)
        assertTrue(activity.findViewById<View>(R.id.playback_view).findViewById<View>(R.id.image_view).isShown)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aScreenshotThatAHeartbeatAsksForIsCapturedAndUploaded() {
        // 304 leaves the manifest alone, so only the heartbeat's screenshot request matters here.
        api.routes["/api/device/manifest"] = { MockResponse().setResponseCode(304) }
        api.routes["/api/device/heartbeat"] = { json("""{"screenshotRequested":true}""") }
        api.routes["/api/device/screenshot"] = { MockResponse() }
        app.deps.store.deviceToken = "tok"
        launch()
        // One sync sets the shared flag, which the Activity's loop picks up within a second.
        runBlocking { app.deps.syncEngine.syncOnce(null) }
        awaitOnMain { api.requestsTo("/api/device/screenshot").isNotEmpty() }
        val upload = api.requestsTo("/api/device/screenshot").single()
        assertEquals("Device tok", upload.getHeader("Authorization"))
        val body = upload.body.readByteArray()
        val part = String(body, Charsets.ISO_8859_1)
        // The upload is multipart with a file part typed image/jpeg, and must contain the expected
        // leading bytes.
        assertTrue(part.contains("name=\"file\"") && part.contains("Content-Type: image/jpeg"))
        assertTrue(part.contains("\u00FF\u00D8\u00FF"))
        assertFalse(ScreenshotSignal.requested)
    }

    @Test
    fun anUncaughtExceptionSchedulesTheRelaunchAndTheNextStartShowsTheNoticeOnce() {
        val exits = mutableListOf<Int>()
        // The exit hook records codes instead of ending the test process.
        Thread.setDefaultUncaughtExceptionHandler(CrashWatchdog(app) { exits += it })
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertEquals(listOf(10), exits)
        val prefs = app.getSharedPreferences("crash_watchdog", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("consecutiveCrashes", 0))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The relaunch alarm is due 3 000 ms after the recorded crash time and targets
        // MainActivity.
        assertEquals(prefs.getLong("lastCrashAtElapsedMs", 0) + 3_000, alarm.triggerAtTime)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The first launch after the crash shows the notice with device, IP and a UTC time.
        val relaunched = launch()
        assertTrue(relaunched.shows(R.id.error_view))
        assertEquals("Device: ${app.deps.deviceInfo.model}", relaunched.text(R.id.error_device))
        assertTrue(relaunched.text(R.id.error_ip).startsWith("IP address: "))
        assertTrue(relaunched.text(R.id.error_time).matches(Regex("Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC")))
        // A second state hides the notice, and a further launch does not show it again.
        PlayerService.state.value = PlayerState.Playing(null)
        idleFor(100)
        assertFalse(relaunched.shows(R.id.error_view))
        assertFalse(launch().shows(R.id.error_view))
    }
}
