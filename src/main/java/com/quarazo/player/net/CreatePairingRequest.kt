package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Body of the pairing request. Every field is optional (default null).
 */
@Serializable
data class CreatePairingRequest(
    val deviceModel: String? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val osVersion: String? = null,
)
