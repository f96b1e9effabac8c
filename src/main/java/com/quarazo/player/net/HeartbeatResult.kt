package com.quarazo.player.net

/**
 * Outcome of a heartbeat.
 *
 *  - [Ok] → heartbeat succeeded, with any requests it received
 *  - [Unauthorized] → device not authorized
 */
sealed interface HeartbeatResult {
    data class Ok(
        val screenshotRequested: Boolean,
        val screenName: String? = null,
        val restartRequested: Boolean = false,
    ) : HeartbeatResult
    /**
     * A singleton without fields: an unauthorized heartbeat carries none of Ok's requests.
     */
    object Unauthorized : HeartbeatResult
}
