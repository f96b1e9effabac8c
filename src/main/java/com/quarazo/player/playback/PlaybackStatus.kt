package com.quarazo.player.playback

// Process-wide holder for the MediaId of the item currently playing.
object PlaybackStatus {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile var currentMediaId: String? = null
}
