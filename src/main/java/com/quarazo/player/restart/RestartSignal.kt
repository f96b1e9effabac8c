package com.quarazo.player.restart

/**
 * Process-wide flag recording that a player restart has been requested.
 */
object RestartSignal {
    /**
     * Volatile makes a write visible to other threads, but a read followed by a write is still not
     * atomic.
     */
    @Volatile
    var requested: Boolean = false
}
