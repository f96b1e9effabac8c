/*
 * Serializable manifest entry; offlineCapable defaults to false when the serialized data omits it.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

@Serializable
data class ManifestItemDto(
    val mediaId: String,
    val type: String,
    val url: String,
    val sha256: String,
    val durationSec: Int,
    val offlineCapable: Boolean = false,
)
