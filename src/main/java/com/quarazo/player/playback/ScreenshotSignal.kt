package com.quarazo.player.playback

// Process-local flag signaling that a screenshot has been requested.
object ScreenshotSignal {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile var requested: Boolean = false
}
