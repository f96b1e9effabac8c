package com.quarazo.player

import android.app.Application
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.quarazo.player.crash.CrashWatchdog
import com.quarazo.player.media.MediaCache
import com.quarazo.player.net.ApiClient
import com.quarazo.player.net.DeviceInfo
import com.quarazo.player.net.HeartbeatRequest
import com.quarazo.player.net.formatModel
import com.quarazo.player.net.formatOsVersion
import com.quarazo.player.state.PendingPlaybackEvent
import com.quarazo.player.state.PendingScreenEvent
import com.quarazo.player.state.PrefsDeviceStore
import com.quarazo.player.state.ScreenIdentity
import com.quarazo.player.sync.SyncApi
import com.quarazo.player.sync.SyncEngine
import java.io.File

/**
 * Application-scoped composition root: a plain, hand-wired dependency graph. All process-lifetime
 * singletons live here and are reached from Activities/Services via `(application as PlayerApp).deps`.
 */
class PlayerApp : Application() {

    /**
     * Holder for the process-lifetime singletons. It is built once per process, at the end of
     * onCreate.
     */
    class Deps(
        val api: ApiClient,
        val store: PrefsDeviceStore,
        val cache: MediaCache,
        val deviceInfo: DeviceInfo,
        val syncEngine: SyncEngine,
    )

    /**
     * Reading this before onCreate finishes throws UninitializedPropertyAccessException. The
     * private setter means only this class assigns it.
     */
    lateinit var deps: Deps
        private set

    override fun onCreate() {
        super.onCreate()
        // The crash watchdog is installed first, before any component is built.
        Thread.setDefaultUncaughtExceptionHandler(CrashWatchdog(this))

        // The system property quarazo.api.url points the player at another server (a run or test here).
        val api = ApiClient(System.getProperty("quarazo.api.url") ?: BuildConfig.API_BASE_URL)
        val store = PrefsDeviceStore(this)
        val cache = MediaCache(File(filesDir, "media"))
        // This needs the window service, so it runs inside onCreate, after super.onCreate(), and
        // not in a field initializer.
        val deviceInfo = readDeviceInfo()
        // Seed the live display field from the store.
        ScreenIdentity.screenName.value = store.screenName
        // Constructed once per process; network calls go through the ApiClient.
        val syncEngine = SyncEngine(object : SyncApi {
            override suspend fun getManifest(token: String, etag: String?) =
                api.getManifest(token, etag)

            override suspend fun download(token: String, url: String, dest: File) {
                api.download(token, url, dest)
            }

            override suspend fun heartbeat(token: String, body: HeartbeatRequest) =
                api.heartbeat(token, body)

            override suspend fun uploadPlaybackEvents(
                token: String,
                events: List<PendingPlaybackEvent>,
            ) = api.uploadPlaybackEvents(token, events)

            override suspend fun reportScreenEvents(
                token: String,
                events: List<PendingScreenEvent>,
            ) = api.reportScreenEvents(token, events)

            override suspend fun acknowledgeRestart(token: String) =
                api.acknowledgeRestart(token)
        }, store, cache, BuildConfig.VERSION_NAME, deviceInfo)
        // This is assigned last, so it is set only after every component is constructed. If any
        // constructor above throws, deps stays uninitialized.
        deps = Deps(api, store, cache, deviceInfo, syncEngine)
    }

    /**
     * Resolve the reportable device metadata from the platform: model ([formatModel] of manufacturer
     * and model), screen size in pixels and OS version.
     */
    private fun readDeviceInfo(): DeviceInfo {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val width: Int
        val height: Int
        // From API 30 the size comes from the current window metrics. Older releases use
        // getRealSize, which reports the full display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            // defaultDisplay is deprecated from API 30, and this branch only runs below that
            // level.
            @Suppress("DEPRECATION")
            val point = Point().also { wm.defaultDisplay.getRealSize(it) }
            width = point.x
            height = point.y
        }
        return DeviceInfo(
            model = formatModel(Build.MANUFACTURER, Build.MODEL),
            screenWidthPx = width,
            screenHeightPx = height,
            osVersion = formatOsVersion(Build.VERSION.RELEASE, Build.VERSION.SDK_INT),
        )
    }
}
