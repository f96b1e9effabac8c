package com.quarazo.player.playback

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Captures the player's own window content as a downscaled JPEG. Returns
 *  null when the capture can't be produced (zero-size view, copy failure).
 */
object ScreenCapture {
    suspend fun captureJpeg(window: Window, maxLongEdgePx: Int = 1280, quality: Int = 80): ByteArray? {
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        if (w <= 0 || h <= 0) return null   // not laid out — nothing to capture

        // Sized to the decor view; PixelCopy writes the window's pixels into it.
        val raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The copy-finished callback is delivered on the main looper.
        val handler = Handler(Looper.getMainLooper())
        // Suspends until PixelCopy reports; any result other than SUCCESS becomes false.
        val success = suspendCancellableCoroutine<Boolean> { cont ->
            PixelCopy.request(
                window, raw,
                PixelCopy.OnPixelCopyFinishedListener { res -> cont.resume(res == PixelCopy.SUCCESS) },
                handler,
            )
        }
        if (!success) return null

        val (tw, th) = scaledDimensions(raw.width, raw.height, maxLongEdgePx)
        // A scaled copy is made only when the size changes; otherwise raw itself is compressed.
        val scaled = if (tw != raw.width || th != raw.height) {
            Bitmap.createScaledBitmap(raw, tw, th, true)
        } else raw

        // quality is the JPEG quality, from 0 to 100.
        return ByteArrayOutputStream()
            .also { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            .toByteArray()
    }
}

/** Scale (w,h) so the long edge is at most [maxLongEdgePx], preserving aspect
 *  ratio. Never upscales, and each side is at least 1. */
fun scaledDimensions(width: Int, height: Int, maxLongEdgePx: Int): Pair<Int, Int> {
    val longEdge = maxOf(width, height)
    if (longEdge <= maxLongEdgePx) return width to height
    // e.g. 1920x1080 with max 1280 gives scale 0.6667, so 1280x720.
    val scale = maxLongEdgePx.toFloat() / longEdge
    // toInt truncates; the floor of 1 keeps thin images visible, e.g. 4000x2 becomes 1280x1, not
    // 1280x0.
    return (width * scale).toInt().coerceAtLeast(1) to (height * scale).toInt().coerceAtLeast(1)
}
