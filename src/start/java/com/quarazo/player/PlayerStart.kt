package com.quarazo.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.quarazo.player.playback.PlaybackStatus
import com.quarazo.player.service.PlayerService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the player with Robolectric as the host (not a test; run it as the README says): builds the
 * launcher Activity, creates PlayerService as Android would when the Activity starts it, runs the
 * main looper in real time for -Dplayer.seconds, prints each PlayerState and writes a PNG of the
 * window to target/start/ at each screen change. -Dplayer.offline=true takes the device's network
 * connection away.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerStart {
    @Test
    fun run() {
        val seconds = System.getProperty("player.seconds", "60").toLong()
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        if (System.getProperty("player.offline") == "true") {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
                .setActiveNetworkInfo(null)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(PlayerService::class.java, started).create().startCommand(0, 1)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        var lastState: Any? = null
        var lastScreen = ""
        var shots = 0
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            val state = PlayerService.state.value
            if (state != lastState) {
                println("state: $state")
                lastState = state
            }
            val shown = listOf(R.id.pairing_view, R.id.pairing_code_card, R.id.pairing_error, R.id.idle_view, R.id.no_internet_view, R.id.error_view)
                .filter { activity.findViewById<View>(it).isShown }
                .joinToString { activity.resources.getResourceEntryName(it) }
            val zones = activity.findViewById<ViewGroup>(R.id.zone_container).childCount
            val screen = "$shown | ${PlaybackStatus.currentMediaId} | $zones zones"
            if (screen != lastScreen) {
                lastScreen = screen
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val file = File(out, "%02d.png".format(++shots))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: [$shown] media=${PlaybackStatus.currentMediaId} zones=$zones -> $file")
            }
        }
        service.destroy()
    }
}
