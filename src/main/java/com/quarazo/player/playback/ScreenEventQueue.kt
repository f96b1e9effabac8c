package com.quarazo.player.playback

import com.quarazo.player.state.PendingScreenEvent

// Bounded append of buffered screen-zone lifecycle events. Over the cap the
// OLDEST are dropped.
object ScreenEventQueue {
    const val CAP = 50

    fun add(current: List<PendingScreenEvent>, event: PendingScreenEvent): List<PendingScreenEvent> {
        val next = current + event
        // Keeps the newest 50; e.g. 50 buffered plus one drops the oldest, with no drop count
        // reported.
        return if (next.size > CAP) next.drop(next.size - CAP) else next
    }
}
