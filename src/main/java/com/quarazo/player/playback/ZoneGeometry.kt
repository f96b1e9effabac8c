package com.quarazo.player.playback

import com.quarazo.player.net.ZoneManifestDto
import kotlin.math.roundToInt

// Pure percent -> pixel conversion. Integer-rounded once per edge so two
// zones sharing a percent boundary never leave a gap.
object ZoneGeometry {
    fun rectFor(zone: ZoneManifestDto, containerWidthPx: Int, containerHeightPx: Int): ZoneRectPx {
        val left = edge(zone.xPct, containerWidthPx)
        val top = edge(zone.yPct, containerHeightPx)
        val right = edge(zone.xPct + zone.widthPct, containerWidthPx)
        val bottom = edge(zone.yPct + zone.heightPct, containerHeightPx)
        // Sizes come from rounded edges; e.g. 1920px, x 33.3, width 33.3 gives left 639, right
        // 1279, width 640.
        return ZoneRectPx(left, top, (right - left).coerceAtLeast(0), (bottom - top).coerceAtLeast(0))
    }

    private fun edge(percent: Double, totalPx: Int): Int =
        (percent / 100.0 * totalPx).roundToInt().coerceIn(0, totalPx)
}
