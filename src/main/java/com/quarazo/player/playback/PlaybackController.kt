/*
 * Plays a schedule-driven rotation of image, video and web items across three views, one at a
 * time, and records each play as an airtime event in the device store's pending queue. start
 * adopts a manifest, builds the player and calls showNext, which picks the active schedule block,
 * skips unplayable items and shows the next one. Each item ends through a posted runnable, the
 * player's ended state or an error retry, and all of these lead back to showNext, which first
 * flushes the previous play. Idle, offline-web and zone availability are reported through
 * callbacks only when they change.
 */
package com.quarazo.player.playback

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.quarazo.player.media.MediaCache
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto
import com.quarazo.player.state.DeviceStore
import com.quarazo.player.state.PendingPlaybackEvent
import java.io.File
import java.util.Calendar
import java.util.UUID

/** Drives image / video / web items; exposes current mediaId via [PlaybackStatus]. */
class PlaybackController(
    private val videoView: PlayerView,
    private val imageView: ImageView,
    private val webView: WebView,
    private val cache: MediaCache,
    private val deviceStore: DeviceStore,
    private val isOnline: () -> Boolean = { false },
    private val onIdleChanged: (Boolean) -> Unit = {},
    private val onOfflineWebChanged: (Boolean) -> Unit = {},
    private val muted: Boolean = false,
    /** Zone tag of this controller; null = single-zone */
    private val zoneKey: String? = null,
    private val reportsStatus: Boolean = true,
    /** Called with false when this zone becomes unavailable and with true when it is available again. */
    private val onZoneAvailabilityChanged: (Boolean) -> Unit = {},
    /** Receives zone unavailability and recovery reports; may be null */
    private val zoneEvents: ZoneEventSink? = null,
) {
    companion object {
        private const val TAG = "PlaybackController"
    }

    // Created by ensurePlayer during start and released and nulled by stop; the image and web
    // branches of showNext call player!!, so start must have run first.
    private var player: ExoPlayer? = null
    // Every scheduled advance is posted here on the main looper, and pending advances are
    // cancelled by removing these same runnable instances.
    private val handler = Handler(Looper.getMainLooper())
    private var iterator = PlaylistIterator(emptyList())
    private var manifest = ManifestDto(version = "", items = emptyList())

    // Only this URL's host may be navigated to inside the web view; while it is null, all
    // navigation is blocked.
    private var currentWebUrl: String? = null
    // Starts true, so a first setIdle(true) fires no callback; reassertIdle pushes the current
    // value regardless.
    private var isIdle = true
    private var isOfflineWeb = false
    private var running = false
    // Item list of the schedule block the iterator was last given; showNext compares against it to
    // notice a block change.
    private var currentItems: List<ManifestItemDto> = emptyList()
    private val availability = ZoneAvailabilityLatch()

    // In-progress play that flushCurrentPlay turns into an airtime event; null while idle, while
    // an offline web item is skipped, or after an image fails to decode.
    private var currentPlayItem: ManifestItemDto? = null
    private var currentPlayStartedAtMillis: Long? = null
    private var currentPlayEndedNaturally: Boolean = false
    // Set once the item is actually on screen (video ready, image set, page finished); ZoneFailure
    // uses it to decide whether a failed play keeps its airtime.
    private var currentPlayRendered: Boolean = false

    // Plain advance used for retries and skips; unlike naturalAdvanceRunnable it does not mark the
    // play completed.
    private val advanceRunnable = Runnable { showNext() }

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Returning false keeps same-host navigation in the web view; a different host, or
                // any navigation with no current item URL, is blocked.
                val targetHost = request.url.host
                val expectedUrl = currentWebUrl ?: return true
                return targetHost != Uri.parse(expectedUrl).host
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // The about: check keeps the about:blank resets done when hiding the view from
                // counting as a shown item.
                if (webView.visibility == View.VISIBLE) {
                    if ((url ?: "").startsWith("about:")) return
                    announceItemShown()
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Subresource failures are ignored; only a failed main page hides the view.
                if (!request.isForMainFrame) return
                Log.w(TAG, "WebView main frame failed to load ${request.url}: ${error.description}")
                webView.visibility = View.GONE
                webView.loadUrl("about:blank")
                // Both pending advances are cancelled so the timed natural advance cannot mark the
                // failed page completed; the 3-second retry goes through showNext, whose flush
                // records the page as not completed.
                cancelScheduledAdvance()
                if (!isOnline()) setOfflineWeb(true)
                handler.postDelayed(advanceRunnable, 3_000)
            }
        }
    }

    fun start(manifest: ManifestDto) {
        // stop flushes any running play and releases the old player, so ensurePlayer below builds
        // a fresh one.
        stop()
        running = true
        this.manifest = manifest
        resetZoneAvailability()
        val block = activeBlock()
        iterator = PlaylistIterator(block.items, block.shuffle)
        currentItems = block.items
        ensurePlayer()
        showNext()
    }

    fun swap(manifest: ManifestDto) {
        // While running, only the iterator's contents change; the current item keeps playing and
        // the new block is used from the next showNext on.
        this.manifest = manifest
        if (!running) {
            start(manifest)
            return
        }
        resetZoneAvailability()
        val block = activeBlock()
        iterator.swap(block.items, block.shuffle)
        currentItems = block.items
    }

    /** Notifies availability when adopting a fresh manifest clears the latch. */
    private fun resetZoneAvailability() {
        if (availability.onFreshManifest()) {
            onZoneAvailabilityChanged(true)
        }
    }

    private fun announceItemShown() {
        currentPlayRendered = true
        // The latch decides whether this showing counts as a recovery; only then are the callback
        // and the recovery event sent.
        if (availability.onItemShown()) {
            Log.i(TAG, "Zone $zoneKey is playing again; clearing the unavailable placeholder")
            onZoneAvailabilityChanged(true)
            zoneEvents?.zoneRecovered(zoneKey!!)
        }
    }

    fun stop() {
        // Flushed before running is cleared, so an interrupted item is recorded as not completed.
        flushCurrentPlay()
        running = false
        handler.removeCallbacks(advanceRunnable)
        handler.removeCallbacks(naturalAdvanceRunnable)
        player?.release()
        videoView.player = null
        player = null
        // Controllers built with reportsStatus false never write the shared PlaybackStatus.
        if (reportsStatus) PlaybackStatus.currentMediaId = null
        videoView.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.GONE
        webView.loadUrl("about:blank")
    }

    fun release() {
        webView.destroy()
    }

    fun reassertIdle() {
        // Unlike setIdle, this resends the current value without a change check.
        onIdleChanged(isIdle)
    }

    fun reassertOfflineWeb() {
        onOfflineWebChanged(isOfflineWeb)
    }

    private fun ensurePlayer() {
        if (player != null) return
        val exo = ExoPlayer.Builder(videoView.context).build()
        videoView.player = exo
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // STATE_READY marks the video as rendered; STATE_ENDED is how videos advance,
                // since the video branch posts no timer.
                if (state == Player.STATE_READY) announceItemShown()
                if (state == Player.STATE_ENDED) {
                    currentPlayEndedNaturally = true
                    showNext()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors arriving after stop are not reported as unavailability.
                if (running && availability.onPlaybackError(zoneKey, error.errorCode)) {
                    Log.w(TAG, "Zone $zoneKey cannot play video on this hardware (error code ${error.errorCode})")
                    onZoneAvailabilityChanged(false)
                    zoneEvents?.zoneUnavailable(zoneKey!!)
                }
                // When ZoneFailure says the airtime should not be kept, the play is cleared so the
                // next flush writes no event.
                if (!ZoneFailure.recordsAirtimeAfterError(zoneKey, currentPlayRendered)) {
                    discardCurrentPlay()
                }
                // A zero or negative delay advances at once; otherwise the retry replaces any
                // pending plain advance.
                val backoffMs = ZoneFailure.retryDelayMillis(zoneKey)
                if (backoffMs <= 0L) {
                    showNext()
                } else {
                    if (running) {
                        handler.removeCallbacks(advanceRunnable)
                        handler.postDelayed(advanceRunnable, backoffMs)
                    }
                }
            }
        })
        player = exo
        exo.volume = if (muted) 0f else 1f
    }

    private fun setIdle(idle: Boolean) {
        if (idle != isIdle) {
            isIdle = idle
            onIdleChanged(idle)
        }
    }

    private fun setOfflineWeb(offline: Boolean) {
        if (offline != isOfflineWeb) {
            isOfflineWeb = offline
            onOfflineWebChanged(offline)
        }
    }

    private fun flushCurrentPlay() {
        val item = currentPlayItem
        if (item != null) {
            val started = currentPlayStartedAtMillis ?: System.currentTimeMillis()
            val ended = System.currentTimeMillis()
            // Elapsed time truncates to whole seconds: a start at 10000 ms and an end at 13999 ms
            // gives 3; a missing start time gives 0.
            val elapsedSec = ((ended - started) / 1000L).toInt().coerceAtLeast(0)
            val naturalEnd = currentPlayEndedNaturally
            val event = PendingPlaybackEvent(
                id = UUID.randomUUID().toString(),
                mediaId = item.mediaId,
                startedAt = isoUtc(started),
                completedAt = if (naturalEnd) isoUtc(ended) else null,
                actualSeconds = elapsedSec,
                completed = naturalEnd,
                zoneKey = zoneKey,
            )
            // The queue returns the new list and how many events it dropped; the stored list is
            // replaced and drops are added to a running count.
            val queueResult = PlaybackEventQueue.add(deviceStore.pendingPlaybackEvents, event)
            deviceStore.pendingPlaybackEvents = queueResult.events
            if (queueResult.droppedIncrement > 0) {
                deviceStore.droppedPlaybackEventCount += queueResult.droppedIncrement
            }
        }
        discardCurrentPlay()
    }

    private fun discardCurrentPlay() {
        currentPlayItem = null
        currentPlayStartedAtMillis = null
        currentPlayEndedNaturally = false
        currentPlayRendered = false
    }

    // Timer and video-end advance: marks the play completed before showNext flushes it.
    private val naturalAdvanceRunnable = Runnable {
        currentPlayEndedNaturally = true
        showNext()
    }

    private fun activeBlock(): ScheduleEvaluator.ActiveBlock {
        val now = Calendar.getInstance()
        // Calendar counts Sunday as 1 through Saturday as 7, and (d + 5) % 7 maps Monday to 0 and
        // Sunday to 6; minute counts from midnight, so 14:30 gives 870.
        val day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return ScheduleEvaluator.active(manifest, day, minute)
    }

    private fun showNext() {
        // Flushing first means every entry into showNext, idle retries included, closes the
        // previous play at most once.
        flushCurrentPlay()
        if (!running) return
        // Both runnables are removed so that only the advance posted below stays pending.
        handler.removeCallbacks(advanceRunnable)
        handler.removeCallbacks(naturalAdvanceRunnable)
        val block = activeBlock()
        // Checked on every advance, so crossing a schedule boundary switches the rotation without
        // a new manifest.
        if (block.items != currentItems) {
            iterator.swap(block.items, block.shuffle)
            currentItems = block.items
        }
        val isDownloaded: (String) -> Boolean = { cache.fileFor(it).exists() }
        // While idle, the check repeats every 3 seconds, so a download that completes ends the
        // idle screen.
        if (IdlePolicy.isIdle(currentItems, isDownloaded)) {
            setIdle(true)
            setOfflineWeb(false)
            if (reportsStatus) PlaybackStatus.currentMediaId = null
            handler.postDelayed(advanceRunnable, 3_000)
            return
        }
        var item: ManifestItemDto? = iterator.next()
        var guard = 0
        // At most 33 items are drawn (the first plus 32 retries), so a long run of unplayable
        // items cannot loop forever; the check below catches the guard running out on an
        // unplayable item.
        while (item != null && !Playability.isPlayable(item, isDownloaded) && guard < 32) {
            item = iterator.next()
            guard++
        }
        if (item == null || !Playability.isPlayable(item, isDownloaded)) {
            setIdle(true)
            setOfflineWeb(false)
            if (reportsStatus) PlaybackStatus.currentMediaId = null
            handler.postDelayed(advanceRunnable, 3_000)
            return
        }
        setIdle(false)
        setOfflineWeb(false)
        if (reportsStatus) PlaybackStatus.currentMediaId = item.mediaId

        val file: File = cache.fileFor(item.mediaId)

        when (item.type) {
            Playability.TYPE_VIDEO -> {
                // Video airtime starts at prepare; the play counts as rendered only once the
                // listener sees STATE_READY.
                currentPlayItem = item
                currentPlayStartedAtMillis = System.currentTimeMillis()
                currentPlayEndedNaturally = false
                currentPlayRendered = false
                imageView.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                webView.visibility = View.GONE
                webView.loadUrl("about:blank")
                val exo = player!!
                exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                exo.prepare()
                exo.play()
            }
            Playability.TYPE_IMAGE -> {
                player!!.stop()
                videoView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                webView.visibility = View.GONE
                webView.loadUrl("about:blank")
                // An inSampleSize of 1 decodes the image at full resolution.
                val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
                val bmp = BitmapFactory.decodeFile(file.absolutePath, opts)
                // A failed decode retries after 250 ms with no play recorded, because
                // currentPlayItem is still null.
                if (bmp == null) {
                    handler.postDelayed(advanceRunnable, 250)
                    return
                }
                currentPlayItem = item
                currentPlayStartedAtMillis = System.currentTimeMillis()
                currentPlayEndedNaturally = false
                currentPlayRendered = false
                imageView.setImageBitmap(bmp)
                announceItemShown()
                // durationSec is raised to at least 1, so 0 gives 1000 ms and 8 gives 8000 ms.
                handler.postDelayed(naturalAdvanceRunnable, item.durationSec.coerceAtLeast(1) * 1000L)
            }
            Playability.TYPE_WEB -> {
                player!!.stop()
                videoView.visibility = View.GONE
                imageView.visibility = View.GONE
                if (Playability.shouldLoadWebPage(item, isOnline)) {
                    currentPlayItem = item
                    currentPlayStartedAtMillis = System.currentTimeMillis()
                    currentPlayEndedNaturally = false
                    currentPlayRendered = false
                    // Cache-only mode lets an offline-capable page load from the web view cache
                    // when there is no network.
                    webView.settings.cacheMode = if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
                    currentWebUrl = item.url
                    webView.visibility = View.VISIBLE
                    webView.loadUrl(item.url)
                    handler.postDelayed(naturalAdvanceRunnable, item.durationSec.coerceAtLeast(1) * 1000L)
                } else {
                    // A page that cannot load offline is skipped after its duration with the
                    // offline-web flag raised and no play recorded.
                    setOfflineWeb(true)
                    webView.visibility = View.GONE
                    webView.loadUrl("about:blank")
                    handler.postDelayed(advanceRunnable, item.durationSec.coerceAtLeast(1) * 1000L)
                }
            }
            else -> {
                currentPlayItem = item
                currentPlayStartedAtMillis = System.currentTimeMillis()
                currentPlayEndedNaturally = false
                currentPlayRendered = false
                handler.postDelayed(naturalAdvanceRunnable, item.durationSec.coerceAtLeast(1) * 1000L)
            }
        }
    }

    private fun cancelScheduledAdvance() {
        handler.removeCallbacks(advanceRunnable)
        handler.removeCallbacks(naturalAdvanceRunnable)
    }
}
