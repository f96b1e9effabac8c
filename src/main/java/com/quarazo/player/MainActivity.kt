/*
 * Drives the launcher screen from the player service's state. Each PlayerState collected from
 * PlayerService.state goes through render, which either shows the pairing screen and stops all
 * playback, or passes the manifest to play. play asks ZoneRenderPolicy whether to keep, rebuild or
 * drop the zone views, then swaps items into the whole-screen controller or into one controller
 * per zone, and adopt makes those the active controllers. Idle and offline-web callbacks from the
 * active controllers fill two maps, which updateOverlay turns into the ready or offline overlay.
 * Two more coroutines on the same main scope keep the screen-name labels current and poll for
 * screenshot requests.
 */
package com.quarazo.player

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import com.quarazo.player.crash.consumeRecoveryNotice
import com.quarazo.player.crash.humanUtc
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ZoneManifestDto
import com.quarazo.player.net.groupPairingCode
import com.quarazo.player.playback.PlaybackController
import com.quarazo.player.playback.ScreenCapture
import com.quarazo.player.playback.ScreenshotSignal
import com.quarazo.player.playback.ZoneEventReporter
import com.quarazo.player.playback.ZoneGeometry
import com.quarazo.player.playback.ZoneRenderPolicy
import com.quarazo.player.service.PlayerService
import com.quarazo.player.service.PlayerState
import com.quarazo.player.state.ScreenIdentity
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The launcher Activity: starts [PlayerService] and shows its state, the pairing screen or the
 * playlist, whole-screen or in zones, with the ready and offline overlays.
 */
class MainActivity : Activity() {
    /**
     * Main-thread scope for every collector and the screenshot loop; cancelling it in onDestroy
     * ends them all at once.
     */
    private val scope = MainScope()
    /**
     * Read through the application on each access rather than held by the Activity.
     */
    private val deps get() = (application as PlayerApp).deps
    /**
     * Assigned in onCreate before any collector starts, so render and onDestroy can always use it.
     */
    private lateinit var single: PlaybackController
    /**
     * The zone plan last applied; play compares it with the next manifest's plan to decide whether
     * the zone views survive.
     */
    private var zones: List<ZoneManifestDto>? = null
    /**
     * One controller per zone, in plan order, so index i matches both plan[i] and the container's
     * i-th child.
     */
    private val zoneControllers = mutableListOf<PlaybackController>()
    /**
     * Only callbacks from these controllers are recorded in idle and offlineWeb; callbacks from
     * other controllers are ignored.
     */
    private var active: List<PlaybackController> = emptyList()

    // Idle and offline-web states of the active controllers, by zone key (SINGLE for whole-screen).
    private val idle = mutableMapOf<String, Boolean>()
    /**
     * Filled by onOfflineWebChanged and read together with idle by ZoneRenderPolicy.overlayFor.
     */
    private val offlineWeb = mutableMapOf<String, Boolean>()
    /**
     * While false, updateOverlay hides both overlays, whatever the maps hold.
     */
    private var playing = false
    /**
     * A StateFlow hands a new collector its current value first, so that first state is counted
     * but leaves the recovery notice up; the notice is hidden from the second state on.
     */
    private var statesSeen = 0

    private companion object {
        /**
         * The map key used when a controller has no zone key.
         */
        const val SINGLE = ""
        const val SCREENSHOT_POLL_MS = 1_000L
    }

    /**
     * The layout and the recovery notice come before the controller and the service start, and
     * render needs single to exist before the state collector runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The notice is shown only when consumeRecoveryNotice returns true.
        if (consumeRecoveryNotice(this)) showRecoveryNotice()
        // The whole-screen controller plays with sound, reports status, and gets no zone event
        // reporter because its zone key is null.
        single = controller(findViewById(R.id.playback_view), null, muted = false, reportsStatus = true)
        // Started as a foreground service; the state shown below comes from its shared state flow.
        ContextCompat.startForegroundService(this, Intent(this, PlayerService::class.java))
        scope.launch {
            PlayerService.state.collect { state ->
                // The recovery notice gives way to the player's next screen.
                if (statesSeen++ > 0) findViewById<View>(R.id.error_view).isVisible = false
                render(state)
            }
        }
        scope.launch {
            // A null name gives a null label, which clears both texts.
            ScreenIdentity.screenName.collect { name ->
                val label = name?.let { getString(R.string.screen_id_label, it) }
                findViewById<TextView>(R.id.idle_screen_id).text = label
                findViewById<TextView>(R.id.no_internet_screen_id).text = label
            }
        }
        // Checks the shared screenshot flag once a second; each upload finishes before the next
        // wait begins.
        scope.launch {
            while (isActive) {
                if (ScreenshotSignal.requested) {
                    // The flag is cleared before the upload, so a request that arrives while
                    // uploading is seen on a later pass.
                    ScreenshotSignal.requested = false
                    uploadScreenshot()
                }
                delay(SCREENSHOT_POLL_MS)
            }
        }
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no collector can render into controllers that are about
        // to be released.
        scope.cancel()
        single.stop()
        single.release()
        clearZones()
        super.onDestroy()
    }

    /**
     * The pairing view's visibility is set on every state, so it is hidden as soon as a Playing
     * state arrives.
     */
    private fun render(state: PlayerState) {
        findViewById<View>(R.id.pairing_view).isVisible = state is PlayerState.Pairing
        when (state) {
            is PlayerState.Pairing -> {
                showPairing(state)
                // Cleared first, so the overlay refresh inside adopt hides both overlays.
                playing = false
                single.stop()
                clearZones()
                // Forgetting the plan means the next manifest's zones are compared against no plan
                // at all.
                zones = null
                adopt(emptyList())
            }
            is PlayerState.Playing -> play(state.manifest)
        }
    }

    /**
     * With no code yet, only the progress indicator shows; once a code exists, the card shows it
     * grouped (the tests expect "123456" shown as "123 456").
     */
    private fun showPairing(state: PlayerState.Pairing) {
        val code = state.code
        findViewById<View>(R.id.pairing_progress).isVisible = code == null
        findViewById<View>(R.id.pairing_code_card).isVisible = code != null
        findViewById<TextView>(R.id.pairing_code).text = code?.let(::groupPairingCode)
        val diagnostic = state.diagnostic
        findViewById<View>(R.id.pairing_error).isVisible = diagnostic != null
        findViewById<TextView>(R.id.pairing_error_reason).text = diagnostic?.reason
        findViewById<TextView>(R.id.pairing_error_url).text = diagnostic?.baseUrl
    }

    /**
     * An orientation is requested on every manifest, and a null manifest or a missing orientation
     * falls back to unspecified.
     */
    private fun play(manifest: ManifestDto?) {
        playing = true
        requestedOrientation = manifest?.orientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val next = manifest?.zones
        when {
            // The layout change is handled before zones is overwritten, because both policy checks
            // compare the old plan with the new one.
            ZoneRenderPolicy.isLeavingZonedMode(zones, next) -> clearZones()
            ZoneRenderPolicy.shouldRebuild(zones, next) -> {
                clearZones()
                buildZones(next!!)
            }
        }
        // Saved after any rebuild, so an unchanged plan on the next manifest keeps the existing
        // views and controllers.
        zones = next
        when {
            // No manifest means nothing to play; the overlay is then decided from empty maps.
            manifest == null -> {
                single.stop()
                adopt(emptyList())
            }
            next == null -> {
                single.swap(manifest)
                adopt(listOf(single))
            }
            else -> {
                // The whole-screen controller is stopped while zones play. zip pairs each
                // controller with the zone of the same index, and each gets a manifest built from
                // the top-level version plus that zone's items, shuffle and schedule.
                single.stop()
                zoneControllers.zip(next) { c, zone ->
                    c.swap(ManifestDto(manifest.version, zone.items, zone.shuffle, zone.schedule))
                }
                adopt(zoneControllers.toList())
            }
        }
    }

    /** Makes [controllers] the ones the overlay follows, taking their current states. */
    private fun adopt(controllers: List<PlaybackController>) {
        // active is set before the reassert calls, so the callbacks they trigger pass the
        // membership check in controller().
        active = controllers
        idle.clear()
        offlineWeb.clear()
        controllers.forEach {
            it.reassertIdle()
            it.reassertOfflineWeb()
        }
        updateOverlay()
    }

    /**
     * The views are built now but positioned only after the container has been laid out, because
     * zone rectangles depend on its pixel size.
     */
    private fun buildZones(plan: List<ZoneManifestDto>) {
        val container = findViewById<FrameLayout>(R.id.zone_container)
        plan.forEachIndexed { index, zone ->
            val view = layoutInflater.inflate(R.layout.view_zone, container, false) as ViewGroup
            // Added after the zone's own children and hidden, so when shown it is drawn over them.
            val unavailable = layoutInflater.inflate(R.layout.view_zone_unavailable, view, false)
            unavailable.isVisible = false
            view.addView(unavailable)
            // Views are added in plan order, which the layout pass below relies on through
            // getChildAt(index).
            container.addView(view)
            // Sound only where the zone has audio; one controller reports the playing media.
            zoneControllers += controller(view, zone.zoneKey, muted = !zone.hasAudio, reportsStatus = index == 0) {
                unavailable.isVisible = !it
            }
        }
        // For example, a zone at 0,0 with 50 by 100 percent in a container W wide gets left 0 and
        // width W/2, as the test asserts.
        container.doOnLayout {
            plan.forEachIndexed { index, zone ->
                val rect = ZoneGeometry.rectFor(zone, it.width, it.height)
                container.getChildAt(index)?.layoutParams = FrameLayout.LayoutParams(rect.width, rect.height).apply {
                    leftMargin = rect.left
                    topMargin = rect.top
                }
            }
        }
    }

    /**
     * Each controller is stopped and released before its views are removed.
     */
    private fun clearZones() {
        zoneControllers.forEach {
            it.stop()
            it.release()
        }
        zoneControllers.clear()
        findViewById<ViewGroup>(R.id.zone_container).removeAllViews()
    }

    /**
     * Every controller's callbacks are tied to the zone key; a null zone key selects SINGLE and
     * leaves out the zone event reporter.
     */
    private fun controller(
        view: View,
        zoneKey: String?,
        muted: Boolean,
        reportsStatus: Boolean,
        onAvailabilityChanged: (Boolean) -> Unit = {},
    ): PlaybackController {
        val key = zoneKey ?: SINGLE
        // lateinit lets the callbacks refer to the controller that is still being constructed.
        lateinit var created: PlaybackController
        created = PlaybackController(
            view.findViewById(R.id.video_view),
            view.findViewById(R.id.image_view),
            view.findViewById(R.id.web_view),
            deps.cache,
            deps.store,
            ::isOnline,
            onIdleChanged = { if (created in active) idle[key] = it; updateOverlay() },
            onOfflineWebChanged = { if (created in active) offlineWeb[key] = it; updateOverlay() },
            muted = muted,
            zoneKey = zoneKey,
            reportsStatus = reportsStatus,
            onZoneAvailabilityChanged = onAvailabilityChanged,
            zoneEvents = zoneKey?.let { ZoneEventReporter(deps.store) },
        )
        return created
    }

    /**
     * Maps the policy's result to at most one visible overlay; any other result hides both.
     */
    private fun updateOverlay() {
        val overlay = if (playing) ZoneRenderPolicy.overlayFor(idle, offlineWeb) else ZoneRenderPolicy.Overlay.NONE
        findViewById<View>(R.id.idle_view).isVisible = overlay == ZoneRenderPolicy.Overlay.READY
        findViewById<View>(R.id.no_internet_view).isVisible = overlay == ZoneRenderPolicy.Overlay.DISCONNECTED
    }

    /**
     * Uses the deprecated activeNetworkInfo, so having no active network counts as offline.
     */
    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean =
        getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true

    /**
     * With no device token, or a failed capture, the request is dropped, since the flag is already
     * cleared.
     */
    private suspend fun uploadScreenshot() {
        val token = deps.store.deviceToken ?: return
        val jpeg = ScreenCapture.captureJpeg(window) ?: return
        // A failed upload is let go, as the other soft failures are; the next request tries again.
        runCatching { deps.api.uploadScreenshot(token, jpeg) }
    }

    /**
     * The device line comes from deviceInfo, and the IP line shows the first IPv4 address that is
     * not loopback, or the unavailable text when there is none.
     */
    private fun showRecoveryNotice() {
        findViewById<View>(R.id.error_view).isVisible = true
        findViewById<TextView>(R.id.error_device).text = getString(R.string.device_label, deps.deviceInfo.model)
        val ip = NetworkInterface.getNetworkInterfaces()?.asSequence()
            ?.flatMap { it.inetAddresses.asSequence() }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        findViewById<TextView>(R.id.error_ip).text = getString(R.string.ip_label, ip ?: getString(R.string.ip_unavailable))
        findViewById<TextView>(R.id.error_time).text = getString(R.string.time_label, humanUtc(System.currentTimeMillis()))
    }
}
