package com.quarazo.player.state

import kotlinx.serialization.Serializable

/**
 * Locally-recorded playback event waiting to be uploaded.
 *
 * [zoneKey] is optional and defaults to null.
 */
@Serializable
data class PendingPlaybackEvent(
    val id: String,
    val mediaId: String,
    val startedAt: String,
    val completedAt: String?,
    val actualSeconds: Int,
    val completed: Boolean,
    val zoneKey: String? = null,
)
