package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Only screenshotRequested is required when decoding; missing fields take their defaults.
 */
@Serializable
data class HeartbeatResponseDto(
    val screenshotRequested: Boolean,
    // Opzionale, default null.
    val screenName: String? = null,
    // Opzionale, default false.
    val restartRequested: Boolean = false,
)
