package com.quarazo.player.playback

import com.quarazo.player.net.ManifestItemDto

/**
 * Pure decision logic for whether a rotation item can be rendered now.
 *
 * Web items are always playable; image and video items need their asset on disk.
 * A web page is loaded when the item is offline-capable or the device is online.
 */
object Playability {

    /**
     * These must match the manifest's type strings exactly. Any other value is treated as
     * unplayable.
     */
    const val TYPE_WEB = "web"
    const val TYPE_IMAGE = "image"
    const val TYPE_VIDEO = "video"

    /**
     * @param item the rotation item to evaluate
     * @param isDownloaded whether the asset for a media id exists on disk
     * @return true when the item can be rendered
     */
    fun isPlayable(item: ManifestItemDto, isDownloaded: (String) -> Boolean): Boolean =
        when (item.type) {
            // Web items skip the cache check. Whether the page is actually loaded is decided
            // separately by shouldLoadWebPage.
            TYPE_WEB -> true
            // The media id is the key passed to isDownloaded, so an item whose asset has not
            // arrived yet is skipped rather than shown.
            TYPE_IMAGE, TYPE_VIDEO -> isDownloaded(item.mediaId)
            else -> false
        }

    /**
     * @param item the rotation item to evaluate
     * @param isOnline whether the device currently has connectivity
     * @return true when the web page should be loaded into the web view
     */
    fun shouldLoadWebPage(item: ManifestItemDto, isOnline: () -> Boolean): Boolean =
        item.offlineCapable || isOnline()
}
