package com.quarazo.player.state

import kotlinx.serialization.Serializable

/**
 * Locally-recorded media-health event waiting to be uploaded.
 *
 * [type] is a numeric event code, such as [ZONE_VIDEO_UNAVAILABLE] or [ZONE_RECOVERED].
 * [zoneKey] tells which zone the event belongs to and may be null.
 */
@Serializable
data class PendingScreenEvent(
    val id: String,
    val type: Int,
    val zoneKey: String?,
    val occurredAt: String,
) {
    companion object {
        /**
         * Codes are serialized as plain Int in [type], so renumbering one misreads events already
         * stored locally.
         */
        const val ZONE_VIDEO_UNAVAILABLE = 14
        const val ZONE_RECOVERED = 15
    }
}
