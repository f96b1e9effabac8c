package com.quarazo.player.playback

import com.quarazo.player.net.ManifestItemDto

/**
 * Pure decision logic for whether playback should show the idle placeholder.
 *
 * The screen shows idle when the active rotation is empty or none of its items is playable.
 */
object IdlePolicy {

    /**
     * @param items the items in the active rotation
     * @param isDownloaded whether the asset for a media id exists on disk
     * @return true when none of [items] is playable
     */
    fun isIdle(items: List<ManifestItemDto>, isDownloaded: (String) -> Boolean): Boolean {
        // An empty rotation is idle. `none` on an empty list would also return true, so this early
        // return only makes that case explicit.
        if (items.isEmpty()) return true
        // A single playable item is enough to leave idle, even if every other item is missing its
        // asset.
        return items.none { Playability.isPlayable(it, isDownloaded) }
    }
}
