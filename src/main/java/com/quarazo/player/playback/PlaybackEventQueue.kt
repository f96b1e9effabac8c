package com.quarazo.player.playback

import com.quarazo.player.state.PendingPlaybackEvent

// Bounded append of buffered media-playback events. Over the cap, the
// OLDEST events are dropped and the result reports a dropped increment of 1.
object PlaybackEventQueue {
    data class Result(val events: List<PendingPlaybackEvent>, val droppedIncrement: Int)

    fun add(current: List<PendingPlaybackEvent>, event: PendingPlaybackEvent, cap: Int = 500): Result {
        val next = current + event
        /**
         * Keeps the newest cap events; e.g. cap 500 with 500 buffered plus one drops the first and
         * reports 1.
         */
        return if (next.size > cap) Result(next.drop(next.size - cap), 1)
        else Result(next, 0)
    }
}
