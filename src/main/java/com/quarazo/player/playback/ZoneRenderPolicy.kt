package com.quarazo.player.playback

import com.quarazo.player.net.ZoneManifestDto

/**
 * Pure decision functions for the composite renderer: the zone-geometry
 * rebuild guard and the whole-surface overlay state.
 */
object ZoneRenderPolicy {

    /**
     * True iff the zone plan actually changed and the renderer must rebuild
     * its views. Two null plans never rebuild; exactly one null plan, a
     * different zone count, or any zone whose key, frame or audio flag
     * differs does.
     */
    fun shouldRebuild(previous: List<ZoneManifestDto>?, next: List<ZoneManifestDto>?): Boolean {
        if (previous == null && next == null) return false
        if (previous == null || next == null) return true
        // Without this check, a zone appended to an otherwise identical plan would be missed by
        // the zip.
        if (previous.size != next.size) return true
        // The size check above must come first, because zip stops at the shorter list. Only key,
        // frame percentages and the audio flag are compared, so a change in any other field never
        // forces a rebuild.
        return previous.asSequence().zip(next.asSequence()).any { (a, b) ->
            a.zoneKey != b.zoneKey ||
                a.xPct != b.xPct ||
                a.yPct != b.yPct ||
                a.widthPct != b.widthPct ||
                a.heightPct != b.heightPct ||
                a.hasAudio != b.hasAudio
        }
    }

    /** The player's whole-surface overlay state across per-zone idles. */
    enum class Overlay {
        /** No overlay. */
        NONE,

        /** The "ready" overlay. */
        READY,

        /** The disconnected overlay. */
        DISCONNECTED,
    }

    /**
     * Derives the whole-surface overlay from per-zone idle states.
     *
     * - No zones                                              → [Overlay.READY]
     * - Any zone playing that is not marked offline-web       → [Overlay.NONE]
     * - Otherwise, any zone marked offline-web                → [Overlay.DISCONNECTED]
     * - Otherwise                                             → [Overlay.READY]
     */
    fun overlayFor(
        zoneIdle: Map<String, Boolean>,
        zoneOfflineWeb: Map<String, Boolean>,
    ): Overlay = when {
        // An empty idle map means no zones are reported, so READY shows.
        zoneIdle.isEmpty() -> Overlay.READY
        // A zone missing from zoneOfflineWeb counts as not offline-web, since null != true. A
        // playing offline-web zone never hides the overlay.
        zoneIdle.any { (zone, idle) -> !idle && zoneOfflineWeb[zone] != true } -> Overlay.NONE
        // This scans every offline-web entry, including zones absent from zoneIdle.
        zoneOfflineWeb.values.any { it } -> Overlay.DISCONNECTED
        else -> Overlay.READY
    }

    /**
     * True iff the plan changes from zoned to no zones at all
     * (`next == null` while a rebuild is needed).
     */
    fun isLeavingZonedMode(
        previous: List<ZoneManifestDto>?,
        next: List<ZoneManifestDto>?,
    ): Boolean =
        previous != null && next == null && shouldRebuild(previous, next)
}
