/*
 * Cycles through a playlist one item per next() call and rebuilds the order at each wrap, so a
 * shuffled list gets a fresh permutation on every pass; swap replaces the list and restarts.
 */
package com.quarazo.player.playback

import com.quarazo.player.net.ManifestItemDto
import java.util.Collections

class PlaylistIterator(
    private var items: List<ManifestItemDto>,
    private var shuffle: Boolean = false,
    private val shuffleFn: (MutableList<ManifestItemDto>) -> Unit = { Collections.shuffle(it) },
) {
    private var position = 0
    // Must follow items and shuffle, because newOrder reads both.
    private var order: List<ManifestItemDto> = newOrder()

    private fun newOrder(): List<ManifestItemDto> =
        if (shuffle && items.size > 1) items.toMutableList().also { shuffleFn(it) } else items

    /** Current item, then advance + reshuffle on wrap. Null when empty. */
    fun next(): ManifestItemDto? {
        if (items.isEmpty()) return null
        val item = order[position]
        position += 1
        // With 3 items, the third call resets position to 0 and builds the next order before
        // returning that item.
        if (position >= order.size) { position = 0; order = newOrder() }
        return item
    }

    /** Replaces the playlist and restarts from the first item. */
    fun swap(newItems: List<ManifestItemDto>, shuffle: Boolean = false) {
        items = newItems
        this.shuffle = shuffle
        position = 0
        order = newOrder()
    }
}
