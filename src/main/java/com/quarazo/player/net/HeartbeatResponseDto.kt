package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Only screenshotRequested is required when decoding; missing fields take their defaults.
 */
@Serializable
data class HeartbeatResponseDto(
    val screenshotRequested: Boolean,
    // Optional, default null.
    val screenName: String? = null,
    // Optional, default false.
    val restartRequested: Boolean = false,
)
